/*
 * Drives a device-authentication session through HichainAuthManager and relays its outcome. After
 * init stores the two callbacks and obtains the manager, processTramitAuthData feeds each peer
 * message into the library together with a fresh AuthCallback. The library then calls back to ask
 * for local parameters (onRequest), to send data to the peer (onTransmit, wrapped as
 * TrustCircleAuthCmd and passed to SendCallback) and to report results (onFinish, onError,
 * onSessionKeyReturned) to ManagerCallback. requestSignature follows the same pattern with
 * SignCallback, whose result goes out as a TrustCircleSignCmd. Every AuthCallback method ignores
 * events whose id differs from the shared requestId field.
 */
package handoff.trustcircle2;

import android.content.Context;
import android.os.BadParcelableException;
import android.os.BaseBundle;
import android.trustcircle.TrustCircleManager;
import android.util.Log;

import com.huawei.security.deviceauth.HichainAuthManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.handoff12.HandoffConnMgr;
import app.handoff2.TextHelper;
import app.brarilia.BrariLia;
import util.CommUtils;
import util.HandoffSecurity;
import util.LogUtils;

public final class TrustCircleManager2 {

    /**
     * Null until init runs with a non-null context; while null, processTramitAuthData returns
     * false and requestSignature returns 1.
     */
    public HichainAuthManager authManager = null;

    public SendCallback sendCallback = null;

    public ManagerCallback callback = null;

    /**
     * -1 means no request has been adopted yet. processTramitAuthData only takes over an incoming
     * id in that state, and checkRequestId compares every AuthCallback event against this value.
     */
    public long requestId = -1L;

    /**
     * Set true only after onFinish installs a bound session key; init and a matching onError reset
     * it to false.
     */
    public boolean sessionReady = false;

    /**
     * When true, onFinish hands the returned key to onSessionKeyDerived instead of installing it,
     * and the pairing-mode and bind branches are skipped.
     */
    public boolean pakeDone = false;

    /**
     * Every method has an empty default body, so an implementer overrides only the events it cares
     * about.
     */
    public interface ManagerCallback {
        default void onAuthDone() {}

        default void onDoubleKey(byte[] sessionKey) {}

        default void onError(long requestId, String errorMsg, int errorCode) {}

        default void onSessionKeyDerived(byte[] sessionKey) {}

        default void onSameAccount() {}
    }

    /**
     * Static helper that takes the manager explicitly so the inner callbacks can pass the outer
     * instance. A false result means the event belongs to another request and should be dropped.
     */
    public static boolean checkRequestId(TrustCircleManager2 manager, long paramLong) {
        if (paramLong != manager.requestId) {
            Log.e("Handoff-TrustCircleManager", "check requestId is invalid");
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string when no bundle is available or reading it fails. If the bundle
     * exists but lacks the key, Bundle.getString yields null instead.
     */
    public final String getCurUserId() {
        String hwUserId = "";
        try {
            BaseBundle tcisInfo = TrustCircleManager.getInstance().getTcisInfo();
            if (tcisInfo != null) {
                hwUserId = tcisInfo.getString("hwUserId");
            }
        } catch (BadParcelableException e) {
            Log.e("Handoff-TrustCircleManager", "getCurUserId bundle get BadParcelableException");
        }
        return hwUserId;
    }

    /**
     * A null context returns early without touching the callbacks, the manager or sessionReady, so
     * any earlier initialisation stays in effect.
     */
    public final void init(Context context, SendCallback sendCallback, ManagerCallback callback) {
        LogUtils.checkModuleLoggable("Handoff-TrustCircleManager");
        if (context == null) {
            Log.e("Handoff-TrustCircleManager", "HandoffTrustCircleManager init context is null");
            return;
        }
        this.sendCallback = sendCallback;
        this.callback = callback;
        authManager = HichainAuthManager.getInstance(context);
        sessionReady = false;
    }

    public final boolean processTramitAuthData(long requestId, byte[] data, String peerDeviceId) {
        LogUtils.logInfo("Handoff-TrustCircleManager", "processTramitAuthData authReqId : " + requestId);
        HichainAuthManager hichainAuthManager = authManager;
        if (hichainAuthManager != null) {
            // Only the first request is adopted here. If another id is already stored, the data is
            // still forwarded, but that request's callbacks will fail checkRequestId unless a
            // caller updates requestId first, as the PC adapter does.
            if (this.requestId == -1L) {
                this.requestId = requestId;
            }
            // Each call creates a new AuthCallback bound to this peer id, which onRequest later
            // hashes into its response.
            return hichainAuthManager.processAuthData(new AuthCallback(peerDeviceId), requestId, data);
        }
        Log.e("Handoff-TrustCircleManager", "processTramitAuthDatab mHichainAuthManager is null");
        return false;
    }

    public final int requestSignature(long requestId, byte[] data) {
        LogUtils.logInfo("Handoff-TrustCircleManager", "requestSignature authReqId : " + requestId);
        HichainAuthManager hichainAuthManager = authManager;
        if (hichainAuthManager != null) {
            return hichainAuthManager.requestSignature(new SignCallback(), requestId, data);
        }
        Log.e("Handoff-TrustCircleManager", "requestSignature mHichainAuthManager is null");
        // 1 signals that no manager is available; any other value comes from the library call.
        return 1;
    }

    /**
     * The no-argument constructor leaves peerId empty, so onRequest then hashes an empty string.
     */
    public final class AuthCallback implements HichainAuthManager.HichainAuthCallback {
        public String peerId;

        public AuthCallback() {
            peerId = "";
        }

        public AuthCallback(String peerId) {
            this.peerId = peerId;
        }

        @Override // com.huawei.security.deviceauth.HichainAuthManager.HichainAuthCallback
        public void onError(long requestId, int operationCode, int errorCode, String errorMsg) {
            StringBuilder sb = new StringBuilder();
            sb.append("onError authReqId : ");
            sb.append(requestId);
            sb.append(", authForm : ");
            sb.append(operationCode);
            sb.append(", errorCode : ");
            sb.append(errorCode);
            Log.e("Handoff-TrustCircleManager", sb.toString());
            if (!checkRequestId(TrustCircleManager2.this, requestId)) {
                return;
            }
            // Any error for the current request invalidates the session before the caller is told.
            sessionReady = false;
            ManagerCallback managerCallback = callback;
            if (managerCallback != null) {
                managerCallback.onError(requestId, errorMsg, errorCode);
            }
        }

        @Override // com.huawei.security.deviceauth.HichainAuthManager.HichainAuthCallback
        public void onFinish(long requestId, int operationCode, String authReturn) {
            StringBuilder sb = new StringBuilder();
            sb.append("onFinish authReqId: ");
            sb.append(requestId);
            sb.append(", authForm: ");
            sb.append(operationCode);
            sb.append(", pake process:");
            TextHelper.logDebugBuilderBoolean(sb, TrustCirclePcAdapter.getInstance().pairingMode, "Handoff-TrustCircleManager");
            if (!checkRequestId(TrustCircleManager2.this, requestId)) {
                Log.e("Handoff-TrustCircleManager", "onFinish: authReqId not match");
                return;
            }
            if (authReturn == null) {
                Log.e("Handoff-TrustCircleManager", "authReturn null");
                return;
            }
            // Three exclusive outcomes follow, checked in order: pakeDone, then pairing mode, then
            // the normal bind path. Each of them ends the method.
            if (pakeDone) {

                try {
                    String pakeSessionKey = new JSONObject(authReturn).getString("sessionKey");
                    if (pakeSessionKey != null) {
                        // The hex key is concatenated with itself before conversion; for example,
                        // "ab12" becomes "ab12ab12" and is passed with length 8.
                        String sessionkeyStr = pakeSessionKey + pakeSessionKey;
                        callback.onSessionKeyDerived(HandoffSecurity.hexToBytes(sessionkeyStr, sessionkeyStr.length()));
                        LogUtils.logInfo("Handoff-TrustCircleManager", "onFinish authReqId");
                    } else {
                        Log.e("Handoff-TrustCircleManager", "sessionKeyStr is null");
                    }
                } catch (JSONException e) {
                    Log.e("Handoff-TrustCircleManager", "onFinish JSONException");
                }
                return;
            }
            if (TrustCirclePcAdapter.getInstance().pairingMode) {
                ManagerCallback managerCallback = callback;
                if (managerCallback != null) {
                    managerCallback.onSameAccount();
                }
                // Clearing the shared flag here means the next matching onFinish takes the bind
                // path, unless pakeDone is set.
                TrustCirclePcAdapter.getInstance().pairingMode = false;
                return;
            }
            try {
                String bindSessionKey = new JSONObject(authReturn).getString("sessionKey");
                if (bindSessionKey != null) {
                    // The installed key is also the hex string doubled. updateEncryption then
                    // re-keys the secure connector server if one exists.
                    HandoffSecurity.setSessionKey(bindSessionKey + bindSessionKey);
                    if (HandoffConnMgr.getInstance().mSecConnectorServer != null) {
                        HandoffConnMgr.getInstance().mSecConnectorServer.updateEncryption();
                    } else {
                        Log.e("Handoff-TrustCircleManager", "HandoffConnManager.getInstance().mSecAccepterServer is null");
                    }
                    sessionReady = true;
                } else {
                    Log.e("Handoff-TrustCircleManager", "sessionKeyStr is null");
                }
                // onAuthDone fires whenever JSON parsing succeeds, even in the branch where no key
                // was found. A JSONException skips it and leaves sessionReady unchanged.
                ManagerCallback managerCallback = callback;
                if (managerCallback != null) {
                    managerCallback.onAuthDone();
                }
            } catch (JSONException e2) {
                Log.e("Handoff-TrustCircleManager", "onFinish JSONException");
            }
        }

        @Override // com.huawei.security.deviceauth.HichainAuthManager.HichainAuthCallback
        public String onRequest(long requestId, int operationCode, String authParams) {
            LogUtils.logInfo("Handoff-TrustCircleManager", "onRequest authReqId : " + requestId + ", authForm : " + operationCode);
            JSONObject jSONObject = new JSONObject();
            // The peer hash is computed before the id check, but on a mismatch only an empty
            // object "{}" is returned.
            boolean checkRequestId = checkRequestId(TrustCircleManager2.this, requestId);
            String peerIdHash = BrariLia.sha256Hex(BrariLia.stripColons(peerId));
            if (!checkRequestId) {
                Log.e("Handoff-TrustCircleManager", "onRequest: authReqId not match");
                return jSONObject.toString();
            }
            try {
                // A JSONException from these puts is caught and logged, and whatever was added so
                // far is still returned.
                jSONObject.put("deviceId", CommUtils.getUdid());
                jSONObject.put("peerConnDeviceId", peerIdHash);
            } catch (JSONException e) {
                Log.e("Handoff-TrustCircleManager", "onRequest respData JSONException");
            }
            return jSONObject.toString();
        }

        @Override // com.huawei.security.deviceauth.HichainAuthManager.HichainAuthCallback
        public void onSessionKeyReturned(long requestId, byte[] sessionKey) {
            if (!checkRequestId(TrustCircleManager2.this, requestId)) {
                return;
            }
            // Builds the key followed by itself: a 16-byte key becomes 32 bytes, with bytes 0-15
            // and 16-31 identical.
            int length = sessionKey.length;
            byte[] doubleKey = new byte[length + length];
            try {
                System.arraycopy(sessionKey, 0, doubleKey, 0, sessionKey.length);
                System.arraycopy(sessionKey, 0, doubleKey, sessionKey.length, sessionKey.length);
                callback.onDoubleKey(doubleKey);
            } catch (ArrayStoreException | IndexOutOfBoundsException | NullPointerException e) {
                Log.e("Handoff-TrustCircleManager", "onSessionKeyReturned data copy exception");
            }
        }

        @Override // com.huawei.security.deviceauth.HichainAuthManager.HichainAuthCallback
        public boolean onTransmit(long requestId, byte[] data) {
            LogUtils.logInfo("Handoff-TrustCircleManager", "onTransmit authReqId : " + requestId);
            boolean checkRequestId = checkRequestId(TrustCircleManager2.this, requestId);
            // Returns false both on a request mismatch and when no sender is registered; true
            // means the command was handed to SendCallback.
            if (!checkRequestId) {
                Log.e("Handoff-TrustCircleManager", "onTransmit: authReqId not match");
                return checkRequestId;
            }
            if (TrustCircleManager2.this.sendCallback == null) {
                Log.e("Handoff-TrustCircleManager", "onTransmit: mSendCallback is null");
                return false;
            }
            // The command keeps resultCode 0 and gets a copy of the payload through setData.
            TrustCircleAuthCmd trustCircleAuthCmd = new TrustCircleAuthCmd();
            trustCircleAuthCmd.requestId = requestId;
            trustCircleAuthCmd.setData(data);
            TrustCircleManager2.this.sendCallback.onTransmit(trustCircleAuthCmd);
            return true;
        }
    }

    /**
     * Unlike AuthCallback, signature results are not checked against requestId before being sent.
     */
    public final class SignCallback implements HichainAuthManager.HichainReqSignCallback {

        public SignCallback() {
        }

        @Override // com.huawei.security.deviceauth.HichainAuthManager.HichainReqSignCallback
        public void onSignFinish(long requestId, int operationCode, byte[] signData) {
            LogUtils.logInfo("Handoff-TrustCircleManager", "onSignFinish signReqId : " + requestId + ", authForm : " + operationCode);
            TrustCircleSignCmd trustCircleSignCmd = new TrustCircleSignCmd();
            trustCircleSignCmd.requestId = requestId;
            // A null signature leaves data null, which the command's getData later reports as an
            // empty array.
            if (signData != null) {
                trustCircleSignCmd.data = signData.clone();
            }
            SendCallback sendCallback = TrustCircleManager2.this.sendCallback;
            if (sendCallback != null) {
                sendCallback.onSignResult(trustCircleSignCmd);
            }
        }
    }
}
