/*
 * Runs this device's side of a PAKE pairing through HiChainManager and relays its traffic to the
 * peer. connect creates the manager and registers listener. initSession then records the peer id
 * and starts a client request, and processPakeResponseData feeds the peer's replies back in. When
 * binding succeeds, the listener marks the peer paired in BelneVexManager, stores it in the
 * t_belnevex_device table and restarts device discovery, and it sends any auth data the manager
 * emits to the peer as JSON. peerDeviceId is the state these calls and callbacks share.
 */
package app.handoff.session2;

import app.handoff2.TextHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import handoff.security.AuthDataMessage;
import handoff.security.HiChainManager;
import handoff11.OnehopChannelAdapter;
import belnevex.BelneVexManager;
import belnevex.BelneVexUtils;
import util.CommUtils;
import util.LogUtils;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import org.json.JSONObject;

public final class HandoffDeviceSession {
    public static final String TAG = TextHelper.appendSimpleName(HandoffDeviceSession.class,
            TextHelper.startBuilder("Handoff-"));
    /**
     * Mirrors the latest onConnectionState value and stays false until the listener reports a
     * connection.
     */
    public boolean isConnected = false;
    public HiChainManager hiChainConn;
    /**
     * Set by initSession and read by the callbacks that address the peer, so it is null until a
     * session has been started.
     */
    public String peerDeviceId = null;

    public HiChainManager.HiChainListener listener = new HiChainManager.HiChainListener() {
        @Override
        public void onBindFinished(int result, byte[] data) {
            TextHelper.logDebugStringInt("onPairResult, result = ", result, TAG);
            BelneVexManager mgr = BelneVexManager.Holder.instance;
            // These are cleared, and queued messages with what 1 are removed, before the result is
            // checked, so a failed bind resets them just as a successful one does.
            mgr.connectedPhoneId = null;
            mgr.timeoutHandler.removeMessages(1);
            if (result != 0) {
                return;
            }
            // Reached only on result 0; the pair flag is set even when the database below is
            // unavailable.
            mgr.setPairStatus(peerDeviceId, true);
            LogUtils.logInfo(BelneVexManager.LOG_TAG,
                    TextHelper.startBuilder("Add device to database : ").append(BelneVexUtils.maskUdid(peerDeviceId)).toString());
            ContentValues contentValues = new ContentValues();
            contentValues.put("device_id", peerDeviceId);
            contentValues.put("device_name", "");
            contentValues.put("device_type", Integer.valueOf(14));
            SQLiteDatabase database = mgr.dbHelper.database;
            if (database != null) {
                // CONFLICT_REPLACE replaces a row that clashes on a unique constraint instead of
                // failing the insert; with a null database the row is skipped without a log.
                database.insertWithOnConflict("t_belnevex_device", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
            OnehopChannelAdapter moduleAdapter = mgr.moduleAdapter;
            if (moduleAdapter == null) {
                Log.e(BelneVexManager.LOG_TAG, "moduleAdapter is null.");
            } else {
                // Discovery restarts only after a successful bind; a missing adapter is logged,
                // and the pairing still counts as done.
                moduleAdapter.startDeviceFind();
            }
        }

        @Override
        public void onDataReceived(AuthDataMessage msg) {
            LogUtils.logInfo(TAG, "On data transmit.");
            Optional<String> udid = BelneVexUtils.getUdid();
            // The auth bytes are decoded as UTF-8 and wrapped by buildResponse with an empty first
            // argument, this device's udid (or "" if unknown) and -1, then sent to peerDeviceId.
            JSONObject message = BelneVexUtils.buildResponse("", udid.orElse(""),
                    -1, CommUtils.bytesToUtf8String(msg.getData()));
            BelneVexManager.Holder.instance.sendByHiCom(peerDeviceId,
                    "requestFromServer", "", message);
        }

        @Override
        public void onConnectionState(boolean isConnect) {
            SinkLogHelper.logStringAndFlag("HiChain status changed. isConnect : ", isConnect, TAG);
            isConnected = isConnect;
            if (hiChainConn != null) {
                // Keeps the manager's initialized flag in step with isConnected; the check guards
                // against hiChainConn being unset.
                hiChainConn.initialized = isConnect;
            }
        }

        @Override
        public void onAuthFinished(int result) {
            TextHelper.logDebugStringInt("onAuthenticationResult,  result = ", result, TAG);
        }

        @Override
        public void onSessionKeyReturned(String group, byte[] sessionKey) {
            if (sessionKey == null) {
                return;
            }
            if ("PAKE_SESSION".equals(group)) {
                // pake
            }
        }
    };

    public final void connect(final Context context) {
        LogUtils.logInfo(TAG, "Connect HiChain.");
        // Each call replaces hiChainConn with a new manager, so this object no longer refers to
        // the earlier one.
        hiChainConn = new HiChainManager("OneHopBelneVex");
        hiChainConn.connectHiChain(context, listener);
    }

    /**
     * Starts PAKE pairing as the client with the shown pin, once the peer has accepted the request.
     *
     * @param pin pin code shown on this device
     * @param selfId this device's udid
     * @param peerId the phone's udid
     */
    public final void initSession(String pin, String selfId, String peerId) {
        // connect must run first; without it, or with a missing id, nothing is started and
        // peerDeviceId keeps its old value.
        if (hiChainConn == null || selfId == null || peerId == null) {
            Log.e(TAG, "initSession failed, HiChain not connected or id is null.");
            return;
        }
        // Stored before the session starts because onBindFinished and onDataReceived read it to
        // address the peer.
        peerDeviceId = peerId;
        // Both ids are sent as UTF-8 bytes under the group "PAKE_SESSION"; initSession must come
        // before startPakeClientRequest, which receives the same value 16.
        hiChainConn.initSession("PAKE_SESSION", 16, pin, selfId.getBytes(StandardCharsets.UTF_8),
                peerId.getBytes(StandardCharsets.UTF_8));
        hiChainConn.startPakeClientRequest(16);
    }

    /**
     * Feeds the phone's PAKE response data into the running pairing.
     *
     * @param data response data
     */
    public final void processPakeResponseData(byte[] data) {
        if (hiChainConn == null) {
            Log.e(TAG, "processPakeResponseData, HiChain not connected.");
            return;
        }
        // Without a prior connect, the data is dropped after logging.
        hiChainConn.processReceivedData(data);
    }

    /**
     * Whether HiChain trusts the device.
     *
     * @param remoteDevId device id bytes
     * @return true if trusted
     */
    public final boolean isDeviceTrusted(byte[] remoteDevId) {
        // Returns false when connect has not been called, without asking the manager.
        return hiChainConn != null && hiChainConn.isDeviceTrusted(remoteDevId);
    }

    /**
     * Lazy inst.
     */
    public static final class InstanceHolder {
        /**
         * Created once, when the JVM first initializes InstanceHolder; every caller shares this
         * object and its peerDeviceId.
         */
        public static HandoffDeviceSession instance = new HandoffDeviceSession();
    }
}
