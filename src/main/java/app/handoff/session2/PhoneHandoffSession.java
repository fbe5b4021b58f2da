/*
 * Runs the phone's side of authentication through HiChainManager and relays its traffic through
 * the shared BelneVexChannel. connect creates the manager with listener. authenticate then opens a
 * session as responder, and disconnect resets the client state. When binding succeeds while
 * isInitiator is true, the listener sends this phone's id, name and type to the channel's current
 * device and then shows the pairing dialog. It forwards any auth data the manager emits to that
 * same device. The channel's currentDeviceId, not a field here, decides where messages go.
 */
package app.handoff.session2;

import app.handoff2.TextHelper;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import handoff.security.AuthDataMessage;
import handoff.security.HiChainManager;
import handoff11.DeviceModuleAdapter;
import belnevex.BelneVexChannel;
import belnevex.BelneVexUtils;
import util.CommUtils;
import util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneHandoffSession {
    public static final String TAG = TextHelper.appendSimpleName(PhoneHandoffSession.class,
            TextHelper.startBuilder("Handoff-"));
    /**
     * Mirrors the latest onConnectionState value.
     */
    public boolean isConnected = false;
    public HiChainManager hiChainConn;

    // Phone as Initiator or Responser
    public boolean isInitiator;

    public HiChainManager.HiChainListener listener = new HiChainManager.HiChainListener() {
        @Override
        public void onBindFinished(int result, byte[] data) {
            TextHelper.logDebugStringInt("onPairResult, result = ", result, TAG);
            // Any other result, or a session where isInitiator is false, does nothing here beyond
            // logging.
            if (isInitiator && result == 0) {
                BelneVexChannel chan = BelneVexChannel.InstanceHolder.instance;
                Optional<String> udid = BelneVexUtils.getUdid();
                try {
                    JSONObject body = new JSONObject();
                    body.put("deviceId", udid.orElse(""));
                    body.put("deviceName", BelneVexUtils.getDeviceName());
                    // Example: type "PHONE" sends deviceType 14 and "PAD" sends 17; any other type
                    // leaves deviceType out of the body, but the message is still built.
                    if ("PHONE".equals(CommUtils.getDeviceType())) {
                        body.put("deviceType", 14);
                    } else if ("PAD".equals(CommUtils.getDeviceType())) {
                        body.put("deviceType", 17);
                    } else {
                        LogUtils.logInfo(BelneVexChannel.TAG, "UnSupport device type.");
                    }
                    JSONObject message = BelneVexUtils.buildResponse("", udid.orElse(""), 8,
                            body);
                    // The current device's adapter is disconnected and marked paired before the
                    // reply goes out; if no adapter is registered for that id, no reply is sent.
                    DeviceModuleAdapter notifySuccess = chan.deviceModules.get(chan.currentDeviceId);
                    if (notifySuccess != null) {
                        notifySuccess.disconnect();
                        notifySuccess.setDevicePaired();
                        chan.sendMessageByHiCom(chan.currentDeviceId, "responseFromPhone",
                                "", message);
                    }
                } catch (JSONException e) {
                    Log.e(BelneVexChannel.TAG, "Occur json error when notify bind success.");
                }
                // This call sits outside the try, so the dialog with code 7 is shown even after a
                // JSON error or a missing adapter.
                chan.showPairingDialog(chan.pendingPairRequest, 7);
            }
        }

        @Override
        public void onDataReceived(AuthDataMessage msg) {
            Optional<String> udid = BelneVexUtils.getUdid();
            JSONObject message = BelneVexUtils.buildResponse("", udid.orElse(""),
                    -1, CommUtils.bytesToUtf8String(msg.getData()));
            BelneVexChannel chan = BelneVexChannel.InstanceHolder.instance;
            // The target here is the channel's currentDeviceId, and the second argument is
            // "requestFromClient".
            chan.sendMessageByHiCom(chan.currentDeviceId, "requestFromClient", "", message);
        }

        @Override
        public void onConnectionState(boolean isConnect) {
            isConnected = isConnect;
            if (hiChainConn != null) {
                hiChainConn.initialized = isConnect;
            }
        }

        @Override
        public void onAuthFinished(int result) {
            TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("onAuthenticationResult, mIsInitiator = "), isInitiator, TAG);
        }

        @Override
        public void onSessionKeyReturned(String group, byte[] sessionKey) {
            LogUtils.checkModuleLoggable(TAG);
            if (sessionKey == null) {
                return;
            }
            if ("STS_SESSION".equals(group)) {
                LogUtils.checkModuleLoggable(TAG);
            }
            if ("PAKE_SESSION".equals(group)) {
                // do nothing.
            }
        }
    };

    public final void connect(final Context context) {
        LogUtils.logInfo(TAG, "Connect HiChain.");
        hiChainConn = new HiChainManager("OneHopBelneVex");
        hiChainConn.connectHiChain(context, listener);
    }

    /**
     * authenticate.
     *
     * @param connInfo connInfo
     * @param udid this device info
     * @param deviceId target device info
     * @param options1 param
     */
    public void authenticate(String connInfo, String udid, String deviceId, String options1) {
        // Marks this side as responder before the session starts; hiChainConn must exist and udid
        // and deviceId must be non-null, or a NullPointerException is thrown.
        isInitiator = false;
        // connInfo is used as the session group, and options1 takes the slot that
        // HandoffDeviceSession fills with the pin; no client request is started here.
        hiChainConn.initSession(connInfo, 16, options1, udid.getBytes(StandardCharsets.UTF_8),
                deviceId.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * destroy session.
     */
    public void disconnect() {
        // Requires a prior connect; after the reset the flag is false, so a later bind result is
        // treated as a responder's.
        hiChainConn.resetClientState();
        isInitiator = false;
    }

    /**
     * Lazy inst.
     */
    public static final class InstanceHolder {
        /**
         * Created once, on first initialization of InstanceHolder, and shared by every caller.
         */
        public static PhoneHandoffSession instance = new PhoneHandoffSession();
    }

}
