/*
 * Runs trust-circle authentication between this device and a peer over a handoff channel, and
 * reports each outcome to the sink connection handler as a MSG_TRUST_CIRCLE_RESULT message with a
 * Boolean. initAdapter creates a TrustCircleManager2, which does the local signing and
 * authentication steps, and a TrustCircleServer, which carries commands over the channel.
 * mTransmitCallback takes the manager's output and sends it to the peer through the server.
 * mAuthCallback takes the peer's commands from the server and feeds them back into the manager.
 * startAuth calls initAdapter and then starts authDevice, and isAuthDevice reads the manager's
 * sessionReady flag.
 */
package handoff.trustcircle;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Handler;
import android.trustcircle.TrustCircleManager;
import android.util.Log;

import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import handoff.security.AuthSessionCallbackProxy;
import handoff.trustcircle2.MessageListener;
import handoff.trustcircle2.SendCallback;
import handoff.trustcircle2.TrustCircleAuthCmd;
import handoff.trustcircle2.TrustCircleCmdFactory;
import handoff.trustcircle2.TrustCircleManager2;
import handoff.trustcircle2.TrustCircleServer;
import handoff.trustcircle2.TrustCircleSignCmd;

import app.handoff15.HandoffManager;
import app.handoff12.HandoffConnMgr;
import handoff11.HicomApi;

import org.json.JSONException;
import org.json.JSONObject;

import util.CommUtils;
import util.LogUtils;

public final class TrustCirclePadAdapter {

    private static final String TAG = "Handoff-TrustCirclePadAdapter";

    /**
     * Message code sent to the sink connection handler. Every failure path here sends it with
     * false, and TrustCircleResultListener sends the same code with true when authentication is
     * done.
     */
    private static final int MSG_TRUST_CIRCLE_RESULT = 15;

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to an
     * object that is only partly built.
     */
    public volatile static TrustCirclePadAdapter sInstance;

    public TrustCircleManager2 mTrustCircleManager = null;

    public TrustCircleServer mTrustCircleServer = null;

    public Context mContext = null;

    /**
     * Handles commands that arrive from the peer through mTrustCircleServer, which receives this
     * listener in initAdapter. A non-zero resultCode from the peer ends the flow with a false
     * result.
     */
    public MessageListener mAuthCallback = new MessageListener(){

        @Override
        public void onSignResult(TrustCircleSignCmd cmd) {
            if (mTrustCircleManager == null) {
                Log.e(TAG, "onReceiveSignatureRequest mTrustCircleManager is null");
                return;
            }
            // The request id is stored on the manager before requestSignature runs, so that the
            // manager's later steps for this exchange use the peer's id.
            mTrustCircleManager.requestId = cmd.requestId;
            byte[] signParams = cmd.getData();
            int resultCode = cmd.resultCode;
            LogUtils.logInfo(TAG, "requestId : " + mTrustCircleManager.requestId);
            LogUtils.logInfo(TAG, "signParams : " + CommUtils.bytesToUtf8String(signParams));
            if (resultCode == 0) {
                mTrustCircleManager.requestSignature(mTrustCircleManager.requestId, signParams);
            } else {
                // The failure is only reported when a connection handler exists; if getConnHandler
                // returns null, nothing is sent and only the log records it.
                Handler connHandler = HandoffSinkConnManager.getConnHandler();
                if (connHandler != null) {
                    SinkLogHelper.logErrorWithCode("onReceiveSignatureRequest resultCode is ",
                        resultCode, TAG);
                    connHandler.sendMessage(connHandler.obtainMessage(MSG_TRUST_CIRCLE_RESULT, false));
                }
            }
        }

        @Override
        public void onTransmit(TrustCircleAuthCmd cmd) {
            long requestId = cmd.requestId;
            byte[] authData = cmd.getData();
            int resultCode = cmd.resultCode;
            LogUtils.logInfo(TAG, "onReceiveTrustCircleData requestId : " + requestId);
            LogUtils.logInfo(TAG, "onReceiveTrustCircleData authData : " + CommUtils.bytesToUtf8String(authData));
            if (resultCode == 0) {
                if (mTrustCircleManager != null) {
                    // The peer's authentication data goes back into the manager under the same
                    // request id, with an empty string as the third argument.
                    mTrustCircleManager.processTramitAuthData(requestId, authData, "");
                } else {
                    Log.e(TAG, "mTrustCircleManager is null");
                }
            } else {
                Handler connHandler = HandoffSinkConnManager.getConnHandler();
                if (connHandler != null) {
                    LogUtils.logInfo(TAG, "trust circle failed");
                    connHandler.sendMessage(connHandler.obtainMessage(MSG_TRUST_CIRCLE_RESULT, false));
                }
            }
        }
    };

    /**
     * Passed to TrustCircleManager2.init, so the manager calls it whenever it has sign or auth
     * data for the peer. Each command is relayed to the peer through mTrustCircleServer.
     */
    public SendCallback mTransmitCallback = new SendCallback() {
        @Override
        public void onSignResult(TrustCircleSignCmd cmd) {
            LogUtils.logInfo(TAG, "start onSignParamsTransmit mTrustCircleServer : " + mTrustCircleServer);
            byte[] data = cmd.getData();
            String jsonStr = CommUtils.bytesToUtf8String(data);
            // Stays 0 when the payload is not valid JSON or has no int "retCode", so such a
            // payload counts as success. For example, {"retCode":3} gives 3, but text that fails
            // to parse leaves 0.
            int retCode = 0;
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                retCode = jsonObject.getInt("retCode");
                LogUtils.logInfo(TAG, "onSignParamsTransmit retCode : " + retCode);
            } catch (JSONException e) {
                Log.e(TAG, "onSignParamsTransmit JSONException");
            }
            cmd.resultCode = retCode;
            // The field is read once into a local, so the null check and the send act on the same
            // server even if initAdapter replaces it meanwhile.
            AuthSessionCallbackProxy server = mTrustCircleServer;
            if (server != null) {
                server.sendMessage(cmd);
            } else {
                Log.e(TAG, "onSignParamsTransmit mTrustCircleServer is null");
            }
            // The command, with its non-zero code, has already been sent to the peer at this
            // point, so both sides learn of the failure before the local false result is posted.
            if (retCode != 0) {
                Handler connHandler = HandoffSinkConnManager.getConnHandler();
                if (connHandler != null) {
                    LogUtils.logInfo(TAG, "trust circle failed");
                    connHandler.sendMessage(connHandler.obtainMessage(MSG_TRUST_CIRCLE_RESULT, false));
                }
            }
        }

        @Override
        public void onTransmit(TrustCircleAuthCmd cmd) {
            LogUtils.logInfo(TAG, "start onAuthDataTransmit mTrustCircleServer : " + mTrustCircleServer);
            AuthSessionCallbackProxy server = mTrustCircleServer;
            if (server != null) {
                server.sendMessage(cmd);
            } else {
                Log.e(TAG, "onAuthDataTransmit mTrustCircleServer is null");
            }
        }
    };

    public TrustCircleResultListener resultListener = new TrustCircleResultListener();


    /**
     * Returns the SHA-256 of the account id from the platform trust-circle info. When getTcisInfo
     * returns null, the hash is taken over an empty string instead.
     */
    public static byte[] getHwUserIdBytes() {
        byte[] hwUserIdByte;
        BaseBundle tcisInfo = TrustCircleManager.getInstance().getTcisInfo();
        String hwUserId = "";
        if (tcisInfo != null) {
            hwUserId = tcisInfo.getString("hwUserId");
        }
        hwUserIdByte = CommUtils.getSha256(hwUserId);
        return hwUserIdByte;
    }

    public static TrustCirclePadAdapter getInstance() {
        if (sInstance == null) {
            synchronized (TrustCirclePadAdapter.class) {
                if (sInstance == null) {
                    sInstance = new TrustCirclePadAdapter();

                }
            }
        }
        return sInstance;
    }

    /**
     * On a device of type PHONE, a paired remote of type 1 always gives false. In every other case
     * the result is the manager's sessionReady flag, or false when initAdapter has not run yet.
     */
    public boolean isAuthDevice() {
        if ("PHONE".equals(CommUtils.getDeviceType())) {
            int type = HandoffManager.getInstance().getRemotePairedDevicesType(mContext);
            if (type == 1) {
                return false;
            }
        }

        if (mTrustCircleManager != null) {
            boolean result = mTrustCircleManager.sessionReady;
            SinkLogHelper.logStringAndFlag("getAuthDeviceResult : ", result, TAG);
            return result;
        }

        LogUtils.logInfo(TAG, "mTrustCircleManager is null");
        return false;
    }


    /**
     * Works like isAuthDevice, except that the remote device type is passed in by the caller
     * rather than looked up from the paired devices.
     */
    public boolean isSourceAuthDevice(int type) {
        if ("PHONE".equals(CommUtils.getDeviceType()) && type == 1) {
            LogUtils.logInfo(TAG, "getSourceAuthDeviceResult cur device type is not pad");
            return false;
        }
        if (mTrustCircleManager != null) {
            boolean result = mTrustCircleManager.sessionReady;
            SinkLogHelper.logStringAndFlag("getSourceAuthDeviceResult : ", result, TAG);
            return result;
        }

        LogUtils.logInfo(TAG, "mTrustCircleManager is null");
        return false;
    }

    public void initAdapter(Context context, HandoffChannel modelChannel) {
        LogUtils.logInfo(TAG, "TrustCirclePadAdapter init....");

        mContext = context;

        // Each call builds a new manager and a new server and replaces the fields. The manager is
        // initialised before the server starts, so commands from the peer find mTrustCircleManager
        // already set.
        mTrustCircleManager = new TrustCircleManager2();

        mTrustCircleManager.init(context, mTransmitCallback, resultListener);

        final TrustCircleCmdFactory cmdFactory;
        synchronized (TrustCircleCmdFactory.class) {
            cmdFactory = TrustCircleCmdFactory.INSTANCE;
        }

        ModelChannel channel = HandoffConnMgr.buildChannelTransport(modelChannel, cmdFactory,
            HicomApi.getConnectFrame());

        // The last argument is passed to the server as 0.
        mTrustCircleServer = new TrustCircleServer(channel, mAuthCallback, 0);

        mTrustCircleServer.start();
    }


    /**
     * Starts the trust-circle authentication of the peer on the given command channel, as the sink
     * connection's trust-circle request does (TaskRunnable, privacy agreed). Only -1 from
     * authDevice is reported, as a false trust-circle result.
     */
    public void startAuth(Context context, HandoffChannel cmdChannel) {
        initAdapter(context, cmdChannel);
        // Starts at 1 so that a missing manager or authManager skips authDevice and sends no
        // failure message; only -1 is reported below.
        int result = 1;
        TrustCircleManager2 trustCircleManager = mTrustCircleManager;
        if (trustCircleManager != null && trustCircleManager.authManager != null) {
            LogUtils.logInfo(TAG, "authDevice");
            // Cleared before authentication starts, so isAuthDevice and isSourceAuthDevice return
            // false until something sets the flag again.
            trustCircleManager.sessionReady = false;
            JSONObject object = new JSONObject();
            try {
                object.put("servicePkgName", "com.huawei.pcassistant");
                object.put("deviceId", CommUtils.getHarmonyUdidOptional());
                object.put("authForm", 1);
            } catch (JSONException e) {
                Log.w(TAG, "build json object failed");
            }
            long requestId;
            try {
                // A random int widened to long, so the request id may be negative. If no strong
                // SecureRandom algorithm exists, the fixed value below is used instead.
                requestId = java.security.SecureRandom.getInstanceStrong().nextInt();
            } catch (java.security.NoSuchAlgorithmException e) {
                Log.e(TAG, "getRandomInt : Exception");
                requestId = 1582178072;
            }
            trustCircleManager.requestId = requestId;
            result = trustCircleManager.authManager.authDevice(trustCircleManager.new AuthCallback(), requestId,
                    object.toString());
        }
        LogUtils.logInfo(TAG, "startAuth authDevice rel:" + result);
        // This failure goes through sendSinkConnMessage on the connection manager instance, not
        // through getConnHandler as the callbacks do.
        if (result == -1) {
            HandoffSinkConnManager.getInstance().sendSinkConnMessage(MSG_TRUST_CIRCLE_RESULT, Boolean.FALSE);
        }
    }
}
