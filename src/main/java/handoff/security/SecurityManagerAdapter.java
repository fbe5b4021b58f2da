/*
 * Coordinates pairing and authentication sessions with one peer. Public methods post work as
 * messages to a SecurityHandler on the caller's Looper, and asynchronous results from the session
 * managers come back through the inner callback classes, which forward them to a single
 * HiChainCallback listener. A pending timeout message (what 20) gates the exchange: startTimeout
 * arms it for 10 seconds, and the pair, auth and key result callbacks report only while it is
 * still queued and a listener is set. Those callbacks remove it after reporting, so later results
 * are dropped. The radar table opened in startPair is closed, and radarSessionId reset to -1, by
 * onSessionKeyDerived, onBindFinished or onAuthFinished.
 */
package handoff.security;

import android.content.Context;
import android.os.BadParcelableException;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.trustcircle.TrustCircleManager;
import android.util.Log;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.radar.FormId;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;
import com.huawei.security.deviceauth.UserInfo;
import app.handoff11.AppLogger;
import app.handoff.message2.NearbyDeviceManager;
import store.BaseStore;
import org.json.JSONException;
import org.json.JSONObject;
import app.brarilia.BrariLia;
import handoff.protocol.ChipCapabilities;
import app.handoff.dfx.HandoffBdReport;
import app.handoff2.TextHelper;
import app.tlv.TlvItem;
import handoff.trustcircle2.SendCallback;
import handoff.trustcircle2.TrustCircleAuthCmd;
import handoff.trustcircle2.TrustCircleManager2;
import handoff.trustcircle2.TrustCircleSignCmd;
import util.CommUtils;
import util.LogUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;

public final class SecurityManagerAdapter {

    private static final int MSG_HICHAIN_TIMEOUT = 20;

    private static final int MSG_HICHAIN_TRANSMIT = 18;

    private static final int MSG_PAIR_START = 1;

    private static final int NO_ERROR = 0;

    public int type = NO_ERROR;

    /**
     * Selects which listener method handErrorResult calls; values 1 to 7 are handled and anything
     * else is only logged.
     */
    public int lastErrorType = NO_ERROR;

    /**
     * Its tag and type become the HiChain session's serviceType and peerType in
     * processHichainReceive, so it must be set before that method runs.
     */
    public PairInfo pairInfo = null;

    /**
     * Created lazily by processHichainReceive and nulled by clearSecurity; its initialized flag is
     * kept in step by HiChainCallbackAdapter.onConnectionState.
     */
    public HiChainManager hichainSession = null;

    public TrustCircleManager2 authSession = null;

    public HiChainConfig hichainSessionKeyHolder = null;

    public ConnectionParams oldPairSession = null;

    public SecretParams oldPairPlusSession = null;

    public GroupParams oldStsSession = null;

    /**
     * Source of the bytes fed to the HiChain session; processHichainReceive passes them on only
     * when this item is an AuthDataMessage.
     */
    public TlvItem oldStsPlusSession = null;

    public Context appContext = null;

    /**
     * Listener for every result and outgoing message; once clearSecurity nulls it, each guarded
     * callback becomes a no-op.
     */
    public HiChainCallback callback = null;

    public SecurityHandler handler = null;

    public String deviceId = "";

    public String remoteDeviceId = "";

    public String pairToken = "";

    public BaseStore currentAccountPair = null;

    public int radarRequestId = 0;

    public String sessionSecret = "";

    public UserInfo localUserInfo = null;

    public UserInfo remoteUserInfo = null;

    /**
     * True until processHichainReceive first copies pairInfo into an already connected session;
     * later rounds skip that copy.
     */
    public boolean firstRound = true;

    /**
     * processHichainReceive queues the value 8 here before starting a HiChain connection.
     */
    public LinkedList pendingMessages;

    public HiChainCallbackAdapter hiChainCallbackAdapter;

    /**
     * Volatile so a write from processReceive's calling thread is seen by other threads; this
     * class only ever sets it to true.
     */
    public volatile boolean receiving = false;

    /**
     * Holds the id of the open radar table, or -1 when none is open.
     */
    public int radarSessionId = -1;

    /**
     * Both collections are built before the handler, and the application theme context is captured
     * for later HiChain connections.
     */
    public SecurityManagerAdapter(HiChainCallback listener, Looper looper) {
        pendingMessages = new LinkedList();
        hiChainCallbackAdapter = new HiChainCallbackAdapter();
        callback = listener;
        handler = new SecurityHandler(looper);
        appContext = OneHopApplication.themeContext;
    }

    /**
     * Reads the "hwUserId" entry of the trust circle info bundle. A null bundle or a
     * BadParcelableException yields an empty string; a bundle without the key yields the null
     * Bundle returns for a missing mapping.
     */
    public static String getCurUserId() {
        try {
            TrustCircleManager instance = TrustCircleManager.getInstance();
            BaseBundle tcisInfo = instance.getTcisInfo();
            return tcisInfo != null ? tcisInfo.getString("hwUserId") : "";
        } catch (BadParcelableException unused) {
            Log.e("Handoff-TrustCircleManager", "getCurUserId bundle get BadParcelableException");
            return "";
        }
    }

    public static boolean isSupportHichain(Context context, byte[] deviceType) {
        // byte 13 of the capability arrays marks HiChain support
        if (ChipCapabilities.getCapabilities(context)[13] == 1) {
            boolean pcSupported = BrariLia.pcSupported;
            // deviceType must hold at least 14 bytes: a 13-byte array, for example, gives length -
            // 1 = 12, fails the check, and falls through to the feature check below.
            if (deviceType != null && deviceType.length - 1 >= 13 && deviceType[13] == 1) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "isSupportHichain, deviceType 1");
                return true;
            }
        }

        // Reached whenever the capability bytes do not both mark support, so support can still be
        // granted by this feature check alone.
        boolean supported = AppLogger.isFeatureEnabled(0, 131072L, 1);
        if (!supported) {
            Log.e("Handoff-SecurityManagerAdapter", "is NOT SupportHichain, deviceType 1");
            return false;
        }
        LogUtils.logInfo("Handoff-SecurityManagerAdapter", "isSupportHichain, deviceType 1");
        return true;
    }

    /**
     * Requires currentAccountPair and hichainSession to be set; the pair's token is cast to String
     * and its target id has its colons stripped before being passed as the MAC address.
     */
    public final void addTrustedDevice() {
        String hexToken = (String) currentAccountPair.token;
        String macAddr = CollaborationUtils.stripMacColons(currentAccountPair.targetDeviceId);
        int result = hichainSession.addTrustedDevice(remoteDeviceId, hexToken, macAddr);
        // Only a zero result counts as success and announces the device as online; any other code
        // is just logged.
        if (result == 0) {
            LogUtils.logInfo("Handoff-SecurityManagerAdapter", "addTrustedDevice success");
            NearbyDeviceManager.getInstance().notifyDeviceOnline(currentAccountPair);
            return;
        }
        String message = TextHelper.concatStringInt("addTrustedDevice fail ", result);
        Log.e("Handoff-SecurityManagerAdapter", message);
    }

    /**
     * The HiChain session is disconnected only when it reports itself initialized, since
     * disconnecting a session that never connected is skipped. The handler, pendingMessages and
     * the id strings are left as they are.
     */
    public final void clearSecurity() {
        LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into clearSecurity");
        pairInfo = null;

        HiChainManager hiChainSession = hichainSession;
        if (hiChainSession != null) {
            boolean initialized = hiChainSession.initialized;
            if (initialized) {
                hiChainSession.disconnectHiChain(hiChainCallbackAdapter);
            }
        }

        hichainSession = null;
        authSession = null;
        hichainSessionKeyHolder = null;
        oldPairSession = null;
        oldPairPlusSession = null;
        oldStsSession = null;
        oldStsPlusSession = null;
        // With the context and listener gone, a later HiChain connect gets a null context and no
        // guarded callback reaches a listener.
        appContext = null;
        callback = null;
        localUserInfo = null;
        remoteUserInfo = null;
    }

    /**
     * Cancels the timeout before reporting, which also closes the gate for any late result
     * callback from the same exchange.
     */
    public final void handErrorResult(int errorCode) {
        StringBuilder strErrorCode = TextHelper.buildStringIntString("handErrorResult errorCode ", errorCode, " mType ");
        TextHelper.logDebugBuilderInt(strErrorCode, lastErrorType, "Handoff-SecurityManagerAdapter");

        if (callback == null) {
            Log.e("Handoff-SecurityManagerAdapter", "handErrorResult: mHiChianCallback is null");
        } else {
            // Removing the timeout first means no session callback can report a second result
            // after this error.
            this.cancelTimeout();
            int mType = this.lastErrorType;
            // Types 1, 2, 3, 5 and 7 call their listener method with a null key; types 4 and 6
            // only check that the listener is non-null.
            if (mType == 1) {
                callback.onPairResult(errorCode, null);
            } else if (mType == 2) {
                callback.onOldStsResult(errorCode, null);
            } else if (mType == 3) {
                callback.onAuthResult(errorCode, null);
            } else if (mType == 4) {
                Objects.requireNonNull(callback);
            } else if (mType == 5) {
                callback.onSessionKeyResult(errorCode, null);
            } else if (mType == 6) {
                Objects.requireNonNull(callback);
            } else if (mType == 7) {
                callback.onOldPairResult(errorCode, null);
            } else {
                Log.e("Handoff-SecurityManagerAdapter", "handErrorResult Unknown mType");
            }
        }
    }

    public final void prepareAccountServerData() {
        LogUtils.logInfo("Handoff-SecurityManagerAdapter", "prepareAccountServerData");
        // Arms the timeout with code -308, which the timeout message carries in arg1, then posts
        // what 16 with no payload.
        this.startTimeout(-308);
        Message msg = this.handler.obtainMessage(16);
        msg.obj = null;
        this.handler.sendMessage(msg);
    }

    /**
     * Two paths. If a connected session exists, pairInfo is copied into it on the first round only
     * and the received AuthDataMessage bytes are processed. Otherwise a session is created if
     * needed, configured from pairInfo, 8 is queued and a connection is started; a successful
     * connect later posts what 21 through onConnectionState.
     */
    public final void processHichainReceive() {
        HiChainManager hiChainSession = hichainSession;
        if (hiChainSession != null) {
            boolean initialized = hiChainSession.initialized;
            if (initialized) {
                if (firstRound) {
                    hiChainSession.serviceType = pairInfo.tag;
                    hiChainSession.selfType = 0;
                    hiChainSession.peerType = pairInfo.type;
                    firstRound = false;
                }

                TlvItem messageData = oldStsPlusSession;
                if (messageData instanceof AuthDataMessage) {
                    byte[] receivedData = ((AuthDataMessage) messageData).getData();
                    hichainSession.processReceivedData(receivedData);
                }
                return;
            }
        }

        // A session that exists but is not yet initialized is reused and simply reconnected here.
        if (hiChainSession == null) {
            hichainSession = new HiChainManager();
        }

        HiChainManager session = hichainSession;
        session.serviceType = pairInfo.tag;
        session.selfType = 0;
        session.peerType = pairInfo.type;
        boolean offerResult = pendingMessages.offer(8);
        if (offerResult) {
            hichainSession.connectHiChain(appContext, hiChainCallbackAdapter);
        } else {
            Log.e("Handoff-SecurityManagerAdapter", "processHichainReceive offer error");
        }
    }

    /**
     * Hands the message to the looper thread as what 18, with the sender id stored in the bundle
     * under "remoteDeviceId"; processing happens there, not on the caller's thread.
     */
    public final void processReceive(TlvItem message, String deviceId) {
        LogUtils.logInfo("Handoff-SecurityManagerAdapter", "processReceive data");
        receiving = true;
        Bundle bundle = new Bundle();
        bundle.putString("remoteDeviceId", deviceId);
        Message handMsg = handler.obtainMessage(MSG_HICHAIN_TRANSMIT);
        handMsg.obj = message;
        handMsg.setData(bundle);
        handler.sendMessage(handMsg);
    }

    /**
     * Safe to call before the handler exists or when no timeout is pending.
     */
    public final void cancelTimeout() {
        Handler hiChainHandler = handler;
        if (hiChainHandler != null) {
            boolean pending = hiChainHandler.hasMessages(MSG_HICHAIN_TIMEOUT);
            if (pending) {
                handler.removeMessages(MSG_HICHAIN_TIMEOUT);
            }
        }
    }

    /**
     * Only one timeout is pending at a time, because any earlier one is cancelled first. Example:
     * startPair calls this with -301, so after 10000 ms a what 20 message with arg1 -301 is
     * handled unless a result callback removes it first.
     */
    public final void startTimeout(int messageCode) {
        this.cancelTimeout();
        Message msg = this.handler.obtainMessage(MSG_HICHAIN_TIMEOUT);
        msg.arg1 = messageCode;
        this.handler.sendMessageDelayed(msg, 10000L);
    }

    public final void startPair(PairInfo obj) {
        LogUtils.logInfo("Handoff-SecurityManagerAdapter", "startPair");
        this.startTimeout(-301);

        // A new radar table is opened per pair attempt; its id is kept in radarSessionId so the
        // result callbacks can close it.
        RadarTableManager instance = RadarTableManager.InstanceHolder.INSTANCE;
        radarSessionId = instance.createTable(FormId.SECURITY_COMMON_TABLE_ID);
        instance.setBizStage(radarSessionId, 1);

        instance.setField(radarSessionId, "isFirst", HandoffBdReport.getConnectionEntry().isFirst);
        instance.reportStartStage(radarSessionId, 1);

        Message handMsg = handler.obtainMessage(MSG_PAIR_START);
        handMsg.obj = obj;
        handler.sendMessage(handMsg);
    }

    /**
     * Only null checks are made, so a PairInfo built from two empty strings still passes.
     */
    public final boolean isPairInfoValid(PairInfo pairInfo) {
        boolean valid = true;
        if (pairInfo == null || pairInfo.deviceId == null || pairInfo.userId == null) {
            valid = false;
        }

        return valid;
    }

    public static final class PairInfo {
        public String deviceId;
        public String userId;
        public int pinLength;
        public String extraInfo;
        public String tag;
        public int type;

        public PairInfo() {
        }

        /**
         * Sets the defaults used for pairing: tag "oneHop", type 0, pin length 32 and no extra
         * info. The no-argument constructor leaves every field null or zero.
         */
        public PairInfo(String deviceId, String userId) {
            this.tag = "oneHop";
            this.type = 0;
            this.deviceId = deviceId;
            this.userId = userId;
            this.pinLength = 32;
            this.extraInfo = null;
        }
    }

    /**
     * Every method defaults to doing nothing, so a listener overrides only the results it needs;
     * error paths pass a null key.
     */
    public interface HiChainCallback {

        default void onAuthResult(int errorCode, byte[] sessionKey) {
        }

        default void onDataTransmit(TlvItem message) {
        }

        default void onOldPairResult(int errorCode, byte[] sessionKey) {
        }

        default void onOldStsResult(int errorCode, byte[] sessionKey) {
        }

        default void onPairResult(int errorCode, byte[] sessionKey) {
        }

        default void onSessionKeyResult(int errorCode, byte[] sessionKey) {
        }

    }

    public static final class StringPair {

        public String first;

        public String second;
    }

    public static final class ReceiveData {
        public String deviceId;
        public byte[] data;
        public int type;
        public String token;
    }

    public static final class HandshakeHeader {
        public String peerId;
        public int version;
        public String token;
    }

    public static final class AccountPairData {
        public String accountId;
        public BaseStore pairStore;
    }

    /**
     * Listener for the trust circle auth session. Each method reports only while the timeout is
     * pending and a listener is set.
     */
    public final class AuthCallback implements TrustCircleManager2.ManagerCallback {

        @Override
        public final void onSessionKeyDerived(byte[] data) {
            // The radar table is closed and radarSessionId reset before the key is handed to the
            // listener.
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "onFinish authReqId");
                RadarTableManager instance = RadarTableManager.InstanceHolder.INSTANCE;
                instance.setBizStage(radarSessionId, 2);
                instance.reportEndStage(radarSessionId, 3, 1);
                instance.removeTable(radarSessionId);
                radarSessionId = -1;

                callback.onAuthResult(NO_ERROR, data);
                // Removed after the report, so any later result from this exchange finds no
                // pending timeout and is ignored.
                handler.removeMessages(MSG_HICHAIN_TIMEOUT);
            }
        }

        @Override
        public final void onDoubleKey(byte[] data) {
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into TrustCircleManagerHandler onSessionKeyReturned");
                Objects.requireNonNull(callback);
            }
        }

        /**
         * Reports the error locally first, then forwards it to the peer as a TrustCircleAuthCmd
         * carrying the UTF-8 error message, the request id and the error code.
         */
        @Override
        public final void onError(long reqId, String errorMsg, int errorCode) {
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into TrustCircleManagerHandler onError");
                callback.onAuthResult(errorCode, null);
                handler.removeMessages(MSG_HICHAIN_TIMEOUT);

                TrustCircleAuthCmd transmitCmd = new TrustCircleAuthCmd();
                transmitCmd.setData(CommUtils.stringToUtf8Bytes(errorMsg));
                transmitCmd.requestId = reqId;
                transmitCmd.resultCode = errorCode;

                // callback is read again after onAuthResult has run, so a listener cleared during
                // that call is not given the outgoing error command.
                if (callback != null) {
                    LogUtils.logInfo("Handoff-SecurityManagerAdapter", "start onAuthDataTransmit");
                    callback.onDataTransmit(transmitCmd);
                }
            }
        }
    }

    /**
     * Listener for the HiChain session. It keeps the last session key so onBindFinished and
     * onAuthFinished can pass it on; that key is null until onSessionKeyReturned delivers one.
     */
    public final class HiChainCallbackAdapter implements HiChainManager.HiChainListener {
        public byte[] sessionKey;

        /**
         * Mirrors the connection state into the session's initialized flag, which
         * processHichainReceive and clearSecurity read. Only a successful connect posts what 21; a
         * disconnect just clears the flag.
         */
        @Override
        public final void onConnectionState(boolean state) {
            HiChainManager session = hichainSession;
            if (session != null) {
                session.initialized = state;
            }

            LogUtils.checkModuleLoggable("Handoff-SecurityManagerAdapter");
            if (state) {
                Message handMsg = handler.obtainMessage(21);
                handler.sendMessage(handMsg);
            }
        }

        @Override
        public final void onBindFinished(int result, byte[] params) {
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into onPairResult");
                RadarTableManager instance = RadarTableManager.InstanceHolder.INSTANCE;
                instance.setBizStage(radarSessionId, 2);
                // A result of 0 is recorded as 1 and any other result as 2 when the radar stage is
                // closed.
                instance.reportEndStage(radarSessionId, 1, result == NO_ERROR ? 1 : 2);

                instance.removeTable(radarSessionId);
                radarSessionId = -1;

                callback.onPairResult(result, sessionKey);
                handler.removeMessages(MSG_HICHAIN_TIMEOUT);
            }
        }

        @Override
        public final void onSessionKeyReturned(String message, byte[] sessionKey) {
            // A null key is ignored and leaves any earlier key in place; a non-null key is cloned,
            // so later changes to the caller's array do not reach the stored copy.
            if (sessionKey == null) {
                return;
            }

            this.sessionKey = sessionKey.clone();
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into onSessionKeyReturned");
                Objects.requireNonNull(callback);
            }
        }

        @Override
        public final void onDataReceived(AuthDataMessage transmitData) {
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into onDataTransmit");
                callback.onDataTransmit(transmitData);
            }
        }

        /**
         * Same pattern as onBindFinished, but it closes a different radar stage and reports
         * through onOldStsResult. The 0 to 1, other to 2 result mapping is the same.
         */
        @Override
        public final void onAuthFinished(int result) {
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into onAuthenticationResult");

                RadarTableManager instance = RadarTableManager.InstanceHolder.INSTANCE;
                instance.setBizStage(radarSessionId, 4);
                instance.reportEndStage(radarSessionId, 2, result == NO_ERROR ? 1 : 2);

                instance.removeTable(radarSessionId);
                radarSessionId = -1;

                callback.onOldStsResult(result, sessionKey);
                handler.removeMessages(MSG_HICHAIN_TIMEOUT);
            }
        }
    }

    /**
     * Wraps one handler action so the table can hold it.
     */
    public static final class HandlerEntry {
        public HandlerAction action;

        public HandlerEntry(HandlerAction action) {
            this.action = action;
        }
    }

    /**
     * The handler's action table; its actions reach the handler and the adapter through outer.
     */
    public static class HandlerHolder extends HashMap<Integer, HandlerEntry> {
        public final SecurityHandler outer;

        public HandlerHolder(SecurityHandler outer) {
            this.outer = outer;
        }
    }

    /**
     * One action per message type, run on the handler's looper thread.
     */
    @FunctionalInterface
    public interface HandlerAction {
        void onMessage(Message message);
    }

    /**
     * The four Old* callbacks share one pattern: they store a key, forward outgoing data while the
     * exchange is live, and report and remove the timeout on a result. Unlike
     * HiChainCallbackAdapter, they keep the key array as given, without copying it.
     */
    public final class OldPairCallback implements HiChainConfig.ResultListener {
        public byte[] sessionKey;

        /**
         * Keeps the key the exchange derived until the result is reported.
         */
        public final void onSessionKeyReturned(byte[] key) {
            sessionKey = key;
        }


        public final void onPairResult() {
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into OldPairManagerHandler onPairResult");
                Objects.requireNonNull(callback);
                handler.removeMessages(MSG_HICHAIN_TIMEOUT);
            }
        }

        public final void onDataTransmit(TlvItem data) {
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into OldPairManagerHandler onDataTransmit");
                callback.onDataTransmit(data);
            }
        }
    }

    public final class OldPairPlusCallback implements ConnectionParams.ParamsListener {
        public byte[] sessionKey;

        /**
         * Keeps the key the exchange derived until the result is reported.
         */
        public final void onSessionKeyReturned(byte[] key) {
            sessionKey = key;
        }


        /**
         * Reports through onSessionKeyResult, the same method handErrorResult uses for type 5. The
         * key is null if none was returned first.
         */
        public final void onPairResult(int errorCode) {
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into OldPairPlusManagerHandler onPairResult");
                callback.onSessionKeyResult(errorCode, sessionKey);
                handler.removeMessages(MSG_HICHAIN_TIMEOUT);
            }
        }

        public final void onDataTransmit(TlvItem data) {
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into OldPairPlusManagerHandler onDataTransmit");
                callback.onDataTransmit(data);
            }
        }
    }

    public final class OldStsCallback implements SecretParams.SecretListener {
        public byte[] sessionKey;

        /**
         * Keeps the key the exchange derived until the result is reported.
         */
        public final void onSessionKeyReturned(byte[] key) {
            sessionKey = key;
        }

        public final void onPairResult() {
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into OldStsManagerHandler onPairResult");
                Objects.requireNonNull(callback);
                handler.removeMessages(MSG_HICHAIN_TIMEOUT);
            }
        }

        public final void onDataTransmit(TlvItem data) {
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into OldStsManagerHandler onDataTransmit");
                callback.onDataTransmit(data);
            }
        }
    }

    public final class OldStsPlusCallback implements GroupParams.GroupListener {
        public byte[] sessionKey;

        /**
         * Keeps the key the exchange derived until the result is reported.
         */
        public final void onSessionKeyReturned(byte[] key) {
            sessionKey = key;
        }


        /**
         * Reports through onOldPairResult, the same method handErrorResult uses for type 7.
         */
        public final void onPairResult(int errorCode) {
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into OldStsPlusManagerHandler onPairResult");
                callback.onOldPairResult(errorCode, sessionKey);
                handler.removeMessages(MSG_HICHAIN_TIMEOUT);
            }
        }

        public final void onDataTransmit(TlvItem data) {
            if (handler.hasMessages(MSG_HICHAIN_TIMEOUT) && callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "into OldStsPlusManagerHandler onDataTransmit");
                callback.onDataTransmit(data);
            }
        }
    }

    /**
     * Runs all posted work on the Looper given to the adapter. Each message type is looked up in a
     * fixed table of actions.
     */
    public final class SecurityHandler extends Handler {
        public final SecurityManagerAdapter adapter = SecurityManagerAdapter.this;

        /**
         * In this double-brace initializer, this refers to the HandlerHolder, so each
         * SecurityMessageHandler gets the holder and reaches the handler through its outer field.
         * There are 19 keys, each with a distinct second argument from 0 to 18; 14 is not among
         * the keys.
         */
        public final HashMap<Integer, HandlerEntry> handlerActions = new HandlerHolder(this) {{

                put(20, new HandlerEntry(new SecurityMessageHandler(this, 0)));

                put(21, new HandlerEntry(new SecurityMessageHandler(this, 10)));

                put(9, new HandlerEntry(new SecurityMessageHandler(this, 11)));

                put(10, new HandlerEntry(new SecurityMessageHandler(this, 12)));

                put(11, new HandlerEntry(new SecurityMessageHandler(this, 13)));

                put(12, new HandlerEntry(new SecurityMessageHandler(this, 14)));

                put(13, new HandlerEntry(new SecurityMessageHandler(this, 15)));

                put(1, new HandlerEntry(new SecurityMessageHandler(this, 16)));

                put(2, new HandlerEntry(new SecurityMessageHandler(this, 17)));

                put(8, new HandlerEntry(new SecurityMessageHandler(this, 18)));

                put(4, new HandlerEntry(new SecurityMessageHandler(this, 1)));

                put(5, new HandlerEntry(new SecurityMessageHandler(this, 2)));

                put(6, new HandlerEntry(new SecurityMessageHandler(this, 3)));

                put(7, new HandlerEntry(new SecurityMessageHandler(this, 4)));

                put(3, new HandlerEntry(new SecurityMessageHandler(this, 5)));

                put(15, new HandlerEntry(new SecurityMessageHandler(this, 6)));

                put(16, new HandlerEntry(new SecurityMessageHandler(this, 7)));

                put(17, new HandlerEntry(new SecurityMessageHandler(this, 8)));

                put(18, new HandlerEntry(new SecurityMessageHandler(this, 9)));
            }
        };

        public SecurityHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e("Handoff-SecurityManagerAdapter", "SecurityMangerHandler msg is illegal");
                return;
            }

            StringBuilder message = TextHelper.startBuilder("SecurityMangerHandler msg.what: ");
            TextHelper.logDebugBuilderInt(message, msg.what, "Handoff-SecurityManagerAdapter");

            // A what with no table entry, 14 for example, makes requireNonNull throw a
            // NullPointerException on the looper thread instead of being skipped.
            HandlerEntry entry = this.handlerActions.get(msg.what);
            Objects.requireNonNull(entry);
            entry.action.onMessage(msg);
        }
    }

    public final class SignParamsCallback implements SendCallback {

        @Override
        public final void onSignResult(TrustCircleSignCmd transmitCmd) {
            if (callback != null) {
                byte[] sign = transmitCmd.getData();
                String signData = CommUtils.bytesToUtf8String(sign);
                int resultCode = NO_ERROR;
                try {
                    JSONObject resultData = new JSONObject(signData);
                    resultCode = resultData.getInt("retCode");
                } catch (JSONException e) {
                    Log.e("Handoff-SecurityManagerAdapter", "onSignParamsTransmit JSONException");
                }

                TextHelper.logDebugStringInt("start onSignParamsTransmit retCode:", resultCode, "Handoff-SecurityManagerAdapter");

                // The command is always forwarded with its code before any local error handling,
                // so the peer learns the result even on failure.
                transmitCmd.resultCode = resultCode;
                HiChainCallback sessionCallback = callback;
                sessionCallback.onDataTransmit(transmitCmd);

                if (resultCode != 0) {
                    handErrorResult(resultCode);
                }
            }
        }

        /**
         * Forwards outgoing auth data to the listener without checking the timeout.
         */
        @Override
        public final void onTransmit(TrustCircleAuthCmd transmitCmd) {
            if (callback != null) {
                LogUtils.logInfo("Handoff-SecurityManagerAdapter", "start onAuthDataTransmit");
                callback.onDataTransmit(transmitCmd);
            }
        }
    }
}
