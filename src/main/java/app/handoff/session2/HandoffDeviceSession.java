package app.handoff.session2;

import app.handoff2.TextHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Optional;

import handoff.security.AuthDataMessage;
import handoff.security.HiChainManager;
import handoff11.DeviceModuleAdapter;
import belnevex.BelneVexManager;
import belnevex.BelneVexUtils;
import util.CommUtils;
import util.LogUtils;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import org.json.JSONObject;

public final class HandoffDeviceSession {
    public static final String TAG = TextHelper.appendSimpleName(HandoffDeviceSession.class,
            TextHelper.startBuilder("Handoff-"));
    public boolean isConnected = false;
    public HiChainManager hiChainConn;
    public String peerDeviceId = null;

    public HiChainManager.HiChainListener listener = new HiChainManager.HiChainListener() {
        @Override
        public void onBindFinished(int result, byte[] data) {
            TextHelper.logDebugStringInt("onPairResult, result = ", result, TAG);
            BelneVexManager mgr = BelneVexManager.Holder.instance;
            // Pending pair state is cleared on every result, success or failure, before the early
            // return.
            mgr.peerId = null;
            mgr.handler.removeMessages(1);
            if (result != 0) {
                return;
            }
            // peerDeviceId must be set before binding, or a null id is marked paired and stored.
            mgr.setPairStatus(peerDeviceId, true);
            LogUtils.logInfo(BelneVexManager.LOG_TAG,
                    TextHelper.startBuilder("Add device to database : ").append(BelneVexUtils.maskUdid(peerDeviceId)).toString());
            ContentValues contentValues = new ContentValues();
            contentValues.put("device_id", peerDeviceId);
            contentValues.put("device_name", "");
            contentValues.put("device_type", Integer.valueOf(14));
            SQLiteDatabase database = mgr.deviceDb.database;
            // Without a database the pair status is still set and device discovery still restarts,
            // but nothing is stored.
            if (database != null) {
                // A conflicting row is replaced rather than rejected, so pairing again overwrites
                // the stored name and type.
                database.insertWithOnConflict("t_belnevex_device", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
            DeviceModuleAdapter moduleAdapter = mgr.moduleAdapter;
            if (moduleAdapter == null) {
                Log.e(BelneVexManager.LOG_TAG, "moduleAdapter is null.");
            } else {
                moduleAdapter.startDeviceFind();
            }
        }

        @Override
        public void onDataReceived(AuthDataMessage msg) {
            LogUtils.logInfo(TAG, "On data transmit.");
            Optional<String> udid = BelneVexUtils.getUdid();
            JSONObject message = BelneVexUtils.buildResponse("", udid.orElse(""),
                    -1, CommUtils.bytesToUtf8String(msg.getData()));
            // Replies go to peerDeviceId, not to a current-device field.
            BelneVexManager.Holder.instance.sendByHiCom(peerDeviceId,
                    "requestFromServer", "", message);
        }

        @Override
        public void onConnectionState(boolean isConnect) {
            SinkLogHelper.logStringAndFlag("HiChain status changed. isConnect : ", isConnect, TAG);
            isConnected = isConnect;
            if (hiChainConn != null) {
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
        // Assigned before connectHiChain so that onConnectionState can update it.
        hiChainConn = new HiChainManager("OneHopBelneVex");
        hiChainConn.connectHiChain(context, listener);
    }

    /**
     * Lazy inst.
     */
    public static final class InstanceHolder {
        public static HandoffDeviceSession instance = new HandoffDeviceSession();
    }
}
