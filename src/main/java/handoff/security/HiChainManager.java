/*
 * Drives pairing and authentication with one peer through the platform device-auth manager.
 * connectHiChain joins the shared adapter's listener set and takes its manager. registerUser or
 * initSession then store the key length, PIN and both ids, register the local user and build
 * operationParameter, which carries a HiChainAuthCallback. startPakeClientRequest (bind with PIN)
 * or startStsClientRequest (authenticate) run on that parameter, and processReceivedData feeds
 * peer bytes into it. Service events return through HiChainAuthCallback to mListener, with
 * outgoing protocol data wrapped in AuthDataMessage.
 */
package handoff.security;

import android.content.Context;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.handoff2.TextHelper;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import com.huawei.security.deviceauth.ConfirmParams;
import com.huawei.security.deviceauth.HwDevAuthCallback;
import com.huawei.security.deviceauth.HwDeviceAuthManager;
import com.huawei.security.deviceauth.OperationCode;
import com.huawei.security.deviceauth.OperationParameter;
import com.huawei.security.deviceauth.UserInfo;
import handoff.auth.BtAccessoryListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtils;

public final class HiChainManager {
    private static final String HANDOFF_HICHAIN_MANAGER = "Handoff-HiChainManager";
    private static final String PAKE_SESSION = "PAKE_SESSION";
    private static final String STS_SESSION = "STS_SESSION";

    /**
     * Receives every event from HiChainAuthCallback. connectHiChain sets it and disconnectHiChain
     * clears it; while it is null, events are dropped and onDataTransmit returns false.
     */
    public HiChainListener mListener;
    /**
     * No method of this class sets this to true; while it is false, most operations log and return
     * early with their failure value.
     */
    public boolean initialized = false;

    /**
     * Manager shared through the adapter in connectHiChain and nulled by disconnectHiChain; each
     * call into the service checks it first.
     */
    public HwDeviceAuthManager authManager;
    public String serviceType;
    /**
     * Only the serviceType constructor sets selfType to 1 and peerType to 0; the no-argument
     * constructor leaves both at 0.
     */
    public int selfType;
    public byte[] selfId;
    public int peerType;
    public byte[] peerId;
    /**
     * Session id of the current operationParameter; startPakeClientRequest cancels the request
     * under this id before binding again.
     */
    public String requestId;
    /**
     * PIN and key length stored by registerUser or initSession, handed to the service in
     * onReceiveRequest and cleared by resetClientState.
     */
    public String pin;
    public int keyLength;

    /**
     * Built by createOperationParameter from the fields at that moment; reassigning selfId or
     * peerId afterwards does not change an existing parameter, so it must be rebuilt.
     */
    public OperationParameter operationParameter = null;
    /**
     * Local user record registered with the service; registerClientGroup rebuilds it when it is
     * null.
     */
    public UserInfo clientInfo = null;
    /**
     * Set true when a bind starts; no method of this class sets it back to false.
     */
    public boolean pairing = false;
    /**
     * One-shot hook consumed by initSession for STS_SESSION; it must be a BtAccessoryListener,
     * because initSession casts it to that type.
     */
    public SessionInitCallback stsInitCallback = null;

    /**
     * Marker type with no methods; its only use here is the cast in initSession.
     */
    public interface SessionInitCallback {
    }

    /**
     * Marks this device as type 1 and the peer as type 0; these types go into every UserInfo and
     * OperationParameter built later.
     */
    public HiChainManager(String serviceType) {
        this.serviceType = serviceType;
        selfType = 1;
        peerType = 0;
    }

    /**
     * Leaves serviceType null and both types 0, so registerClientGroup fails with -1 until
     * serviceType is set.
     */
    public HiChainManager() {
    }

    /**
     * Joins the process-wide adapter so several managers share one service connection; listener is
     * registered with the adapter and also kept as mListener.
     */
    public final void connectHiChain(Context context, HiChainListener listener) {
        LogUtils.logInfo(HANDOFF_HICHAIN_MANAGER, "connHichain...");
        mListener = listener;
        HiChainDeviceAuthAdapter adapter = HiChainDeviceAuthAdapter.getInstance();
        HwDeviceAuthManager manager;

        // The adapter lock makes adding the listener and checking the connection one step,
        // relative to other connect and disconnect calls.
        synchronized (adapter) {
            Set<HiChainListener> callbacks = adapter.callbacks;

            if (callbacks != null) {
                callbacks.add(listener);
            }

            // When a connected manager already exists, this listener is told at once and that
            // manager is reused.
            if (adapter.authManager != null && adapter.connected) {
                LogUtils.logInfo("Handoff-HiChainDeviceAuthAdapter", "HiChain is already connected.");
                listener.onConnectionState(true);
                manager = adapter.authManager;
            } else {
                // Otherwise a manager is obtained with the adapter's connectionCallback and stored
                // in the adapter, so later callers reuse it.
                manager = HwDeviceAuthManager.getInstance(context, adapter.connectionCallback);
                adapter.authManager = manager;
            }
        }

        // Set outside the lock; this instance keeps its own reference until disconnectHiChain.
        authManager = manager;

        LogUtils.logInfo(HANDOFF_HICHAIN_MANAGER, "connect HiChain return");
    }

    /**
     * Reverses connectHiChain: reports disconnected to the listener and drops it from the shared
     * set. Once no listener remains and the service is connected, it disconnects the service for
     * all users.
     */
    public final void disconnectHiChain(HiChainListener listener) {
        LogUtils.logInfo(HANDOFF_HICHAIN_MANAGER, "disconnectHichain");

        HiChainDeviceAuthAdapter adapter = HiChainDeviceAuthAdapter.getInstance();

        synchronized (adapter) {
            if (listener != null && adapter.callbacks != null) {
                listener.onConnectionState(false);
                adapter.callbacks.remove(listener);
                LogUtils.logInfo("Handoff-HiChainDeviceAuthAdapter",
                        "disconnect HiChain, callbacks length is " + adapter.callbacks.size()
                                + ", mIsConnected=" + adapter.connected);

                // Only the last listener to leave tears down the shared connection, so other
                // managers keep theirs.
                if (adapter.callbacks.isEmpty()) {
                    HwDeviceAuthManager manager = adapter.authManager;

                    if (manager != null && adapter.connected) {
                        manager.disconnectDeviceAuthService();
                    }
                }
            }
        }

        // The local reference is cleared even when listener is null, so later calls on this
        // instance fail their authManager checks.
        if (authManager != null) {
            // Release
            authManager = null;
        }

        mListener = null;
    }

    /**
     * Copies the current ids, types and serviceType into a new parameter keyed by sessionId. A new
     * HiChainAuthCallback routes this session's events to mListener. Call it after selfId and
     * peerId are set, as registerUser and initSession do.
     */
    public final void createOperationParameter(String sessionId) {
        requestId = sessionId;
        operationParameter = new OperationParameter(requestId);
        operationParameter.setSelfId(selfId);
        operationParameter.setSelfType(selfType);
        operationParameter.setPeerId(peerId);
        operationParameter.setPeerType(peerType);
        operationParameter.setServiceType(serviceType);
        operationParameter.setCallbackHandler(new HiChainAuthCallback());
    }

    /**
     * Deletes the peer's local auth record in the service, then clears the stored pairing inputs.
     */
    public final void resetClientState() {
        LogUtils.logInfo(HANDOFF_HICHAIN_MANAGER, "deleteLocalAuthInfo ...");
        if (!initialized) {
            Log.e(HANDOFF_HICHAIN_MANAGER,
                    "deleteLocalAuthInfo, do not connect hiChainService");
            return;
        }

        // The record is keyed by peerId, serviceType and peerType, so this must run before peerId
        // is cleared below.
        UserInfo userInfo = new UserInfo();
        userInfo.setAuthId(peerId);
        userInfo.setServiceType(serviceType);
        userInfo.setUserType(peerType);

        if (authManager != null) {
            int result = authManager.deleteLocalAuthInfo(userInfo);
            TextHelper.logDebugStringInt("deleteLocalAuthInfo result = ", result,
                    HANDOFF_HICHAIN_MANAGER);
        } else {
            Log.e(HANDOFF_HICHAIN_MANAGER, "deleteLocalAuthInfo, but mDeviceAuthManager is null");
        }

        // Runs even when authManager is null, so the PIN and ids are dropped whatever the service
        // did.
        keyLength = 0;
        pin = null;
        selfId = null;
        peerId = null;
        clientInfo = null;
    }

    /**
     * Calls deleteTrustedDevice(String, String) on the manager by reflection. getDeclaredMethod
     * looks only at the manager's own class, not at its superclasses. Returns the service's code,
     * or -1 if the method is missing, the call throws, or the result is not an Integer.
     */
    public final int deleteTrustedDevice(String localDevId, String remoteDevId) {
        LogUtils.logInfo(HANDOFF_HICHAIN_MANAGER, "deleteTrustedDevice");
        if (!initialized) {
            Log.e(HANDOFF_HICHAIN_MANAGER,
                    "deleteTrustedDevice, do not connect hiChainService");
            return -1;
        }

        if (authManager == null) {
            Log.e(HANDOFF_HICHAIN_MANAGER, "deleteTrustedDevice mDeviceAuthManager == null");
            return -1;
        }

        int retCode = -1;

        try {
            Method method = authManager.getClass().getDeclaredMethod("deleteTrustedDevice",
                    String.class, String.class);
            Object object = method.invoke(authManager, localDevId, remoteDevId);

            if (object instanceof Integer) {
                retCode = (int) object;
            }
        } catch (NoSuchMethodException | IllegalAccessException |
                IllegalArgumentException | InvocationTargetException | SecurityException e) {
            Log.e(HANDOFF_HICHAIN_MANAGER,
                    "deleteTrustedDevice exception :" + e.getClass().getSimpleName());
        }

        TextHelper.logDebugStringInt("deleteTrustedDevice result:", retCode,
                HANDOFF_HICHAIN_MANAGER);
        return retCode;
    }

    /**
     * Stores the pairing inputs, registers this device as a user of serviceType and builds
     * operationParameter. The parameter is keyed by the decimal text of sessionIdLen, so 5 gives
     * "5".
     */
    public final int registerUser(int sessionIdLen, int keyLen, String pinCode,
                     byte[] peerName, byte[] peerDes) {
        LogUtils.logInfo(HANDOFF_HICHAIN_MANAGER, "init HiChainManager...");

        if (!initialized) {
            Log.e(HANDOFF_HICHAIN_MANAGER,
                    "registerNewUser, do not connect hiChainService");
            // This is the same value that, when returned by registerNewUser below, makes the
            // adapter reconnect.
            return -2147483641;
        }

        if (authManager == null) {
            Log.e(HANDOFF_HICHAIN_MANAGER, "registerNewUser mDeviceAuthManager == null");
            return -2147483641;
        }

        keyLength = keyLen;
        pin = pinCode;
        // The clones keep the stored ids from changing when the caller later changes its arrays;
        // selfId comes from peerName and peerId from peerDes.
        selfId = peerName == null ? null : peerName.clone();
        peerId = peerDes == null ? null : peerDes.clone();

        clientInfo = new UserInfo();
        clientInfo.setAuthId(selfId);
        clientInfo.setServiceType(serviceType);
        clientInfo.setUserType(selfType);

        // A non-zero result is only logged; operationParameter is still built below, and ret goes
        // back to the caller.
        int ret = authManager.registerNewUser(clientInfo, 0, null, null);

        if (ret != 0) {
            SinkLogHelper.logErrorWithCode("error, register fail, ret code is ", ret,
                    HANDOFF_HICHAIN_MANAGER);

            // Only this code asks the shared adapter to reconnect; any other failure is just
            // logged.
            if (ret == -2147483641) {
                HiChainDeviceAuthAdapter.getInstance().reconnectHiChain();
            }
        }

        createOperationParameter(String.valueOf(sessionIdLen));

        return ret;
    }

    /**
     * Does the same setup as registerUser, but sessionId chooses the parameter. PAKE_SESSION and
     * STS_SESSION build it under that name; any other id keeps the previous operationParameter and
     * only logs an error.
     */
    public final int initSession(String sessionId, int keyLen, String pinCode, byte[] peerName, byte[] peerDes) {
        LogUtils.logInfo(HANDOFF_HICHAIN_MANAGER, "init HiChainManager...");
        if (!initialized) {
            Log.e(HANDOFF_HICHAIN_MANAGER,
                    "registerNewUser, do not connect hiChainService");
            return -2147483641;
        }

        if (authManager == null) {
            Log.e(HANDOFF_HICHAIN_MANAGER, "registerNewUser mDeviceAuthManager == null");
            return -2147483641;
        }

        keyLength = keyLen;
        pin = pinCode;
        selfId = peerName == null ? null : peerName.clone();
        peerId = peerDes == null ? null : peerDes.clone();

        clientInfo = new UserInfo();
        clientInfo.setAuthId(selfId);
        clientInfo.setServiceType(serviceType);
        clientInfo.setUserType(selfType);

        int ret = authManager.registerNewUser(clientInfo, 0, null, null);

        if (ret != 0) {
            SinkLogHelper.logErrorWithCode("error, register fail, ret code is ", ret,
                    HANDOFF_HICHAIN_MANAGER);
            if (ret == -2147483641) {
                HiChainDeviceAuthAdapter.getInstance().reconnectHiChain();
            }
        }

        if (PAKE_SESSION.equals(sessionId)) {
            createOperationParameter(PAKE_SESSION);
        } else if (STS_SESSION.equals(sessionId)) {
            createOperationParameter(STS_SESSION);

            // The STS hook runs once: the accessory's pending message is sent on its channel, if
            // the channel exists, and the hook is then cleared so a second init does not resend
            // it.
            if (stsInitCallback != null) {
                BtAccessoryListener accessoryListener = (BtAccessoryListener) stsInitCallback;
                LogUtils.checkModuleLoggable("HandoffBtAcc");
                ModelChannel channel = accessoryListener.accessory.channel;

                if (channel != null) {
                    channel.send(accessoryListener.pendingMessage);
                }

                stsInitCallback = null;
            } else {
                Log.e(HANDOFF_HICHAIN_MANAGER, "mStsInitCallback is null");
            }

        } else {
            Log.e(HANDOFF_HICHAIN_MANAGER, "ERROR, init invalid sessionId");
        }

        return ret;
    }

    /**
     * Registers this device's user record as the group groupName with group type -1. It needs
     * selfId and serviceType, so it returns -1 after resetClientState or when built with the
     * no-argument constructor.
     */
    public final int registerClientGroup(String groupName) {
        if (selfId == null || serviceType == null) {
            Log.e(HANDOFF_HICHAIN_MANAGER, "registerGroup store error");
            return -1;
        }

        // Rebuilds the user record from the current fields when none exists.
        if (clientInfo == null) {
            Log.w(HANDOFF_HICHAIN_MANAGER, "mClientInfo is null");
            clientInfo = new UserInfo();
            clientInfo.setAuthId(selfId);
            clientInfo.setServiceType(serviceType);
            clientInfo.setUserType(selfType);
        }

        return registerGroupInternal(groupName, -1, clientInfo);
    }

    /**
     * Calls registerGroup(String, UserInfo, int) by reflection. Any lookup or invocation failure,
     * or a non-Integer result, yields -1.
     */
    public final int registerGroupInternal(String groupName, int groupType, UserInfo client) {
        if (!initialized) {
            Log.e(HANDOFF_HICHAIN_MANAGER, "addTrustedDevice, do not connect hiChainService");
            return -1;
        }

        if (authManager == null) {
            Log.e(HANDOFF_HICHAIN_MANAGER, "registerGroup mDeviceAuthManager == null");
            return -1;
        }

        if (client == null) {
            Log.e(HANDOFF_HICHAIN_MANAGER, "mClientInfo is null");
            return -1;
        }

        int retCode = -1;

        try {
            Method method = authManager.getClass().getDeclaredMethod("registerGroup",
                    String.class, UserInfo.class, int.class);
            Object object = method.invoke(authManager, groupName, client, groupType);

            if (object instanceof Integer) {
                retCode = (int) object;
            }
        } catch (NoSuchMethodException | IllegalAccessException |
                IllegalArgumentException | InvocationTargetException | SecurityException e) {
            Log.e(HANDOFF_HICHAIN_MANAGER,
                    "registerGroup exception :" + e.getClass().getSimpleName());
        }

        TextHelper.logDebugStringInt("registerGroup result:", retCode, HANDOFF_HICHAIN_MANAGER);
        return retCode;
    }

    /**
     * Starts a PIN bind: the request under requestId is cancelled first so that only one bind
     * runs. bindPeer then uses operationParameter, the stored PIN and the given module. Completion
     * arrives through onOperationFinished with BIND.
     */
    public final void startPakeClientRequest(int module) {
        LogUtils.logInfo(HANDOFF_HICHAIN_MANAGER, "pakeStartClientRequest ...");

        if (!initialized) {
            Log.e(HANDOFF_HICHAIN_MANAGER,
                    "pakeStartClientRequest, do not connect hiChainService");
            return;
        }

        if (authManager == null) {
            Log.e(HANDOFF_HICHAIN_MANAGER,
                    "pakeStartClientRequest mDeviceAuthManager == null");
            return;
        }

        authManager.cancelRequest(requestId);
        pairing = true;

        // Start pair again
        int ret = authManager.bindPeer(operationParameter, pin, module);

        TextHelper.logDebugStringInt("pakeStartClientRequest cancel last pair, "
                        + "start a new pair and bindPeer retCode:", ret,
                HANDOFF_HICHAIN_MANAGER);
    }

    /**
     * Starts authentication on operationParameter with a null create parameter. Unlike the PAKE
     * path it cancels nothing, and it does nothing when authManager is null. Completion arrives
     * through onOperationFinished with AUTHENTICATE.
     */
    public final void startStsClientRequest(int module) {
        LogUtils.logInfo(HANDOFF_HICHAIN_MANAGER, "stsStartClientRequest ...");

        if (!initialized) {
            Log.e(HANDOFF_HICHAIN_MANAGER,
                    "stsStartClientRequest, do not connect hiChainService");
            return;
        }

        if (authManager != null) {
            String createParam = null;
            authManager.authenticatePeer(operationParameter, createParam, module);
        }
    }

    /**
     * Feeds bytes received from the peer into the current session. It is ignored until both the
     * manager and operationParameter exist, and it does not check initialized.
     */
    public final void processReceivedData(byte[] data) {
        if (authManager != null && operationParameter != null) {
            String sessionId = operationParameter.getSessionId();
            LogUtils.checkModuleLoggable(HANDOFF_HICHAIN_MANAGER);
            authManager.processReceivedData(operationParameter, data);
        }
    }

    /**
     * Asks the service whether remoteDevId is trusted as a peer of serviceType. Returns false, not
     * an error, when the manager is not initialized or missing.
     */
    public final boolean isDeviceTrusted(byte[] remoteDevId) {
        UserInfo queryInfo = new UserInfo();
        queryInfo.setAuthId(remoteDevId);
        queryInfo.setServiceType(serviceType);
        queryInfo.setUserType(peerType);
        boolean isTrusted = false;

        LogUtils.logInfo(HANDOFF_HICHAIN_MANAGER, "Check device is trust ...");

        if (!initialized) {
            Log.e(HANDOFF_HICHAIN_MANAGER,
                    "Check device is trust, do not connect hiChainService");
            return false;
        }

        if (authManager == null) {
            Log.w(HANDOFF_HICHAIN_MANAGER, "Device auth manager is null.");
            return false;
        }

        isTrusted = authManager.isTrustPeer(queryInfo, null, true);
        return isTrusted;
    }

    /**
     * Deletes the given record directly, without the initialized check and field clearing that
     * resetClientState does.
     */
    public final void removeLocalAuthInfo(UserInfo localInfo) {
        if (authManager != null) {
            int result = authManager.deleteLocalAuthInfo(localInfo);
            TextHelper.logDebugStringInt("deleteLocalAuthInfo result = ", result,
                    HANDOFF_HICHAIN_MANAGER);
        } else {
            Log.e(HANDOFF_HICHAIN_MANAGER,
                    "deleteLocalAuthInfo, but mDeviceAuthManager is null");
        }
    }

    /**
     * Calls addTrustedDevice(String, String, String) by reflection. It checks the manager before
     * initialized, but either failure returns -1, as does a lookup or invocation error.
     */
    public final int addTrustedDevice(String deviceId, String accountId, String token) {
        if (authManager == null) {
            Log.e(HANDOFF_HICHAIN_MANAGER,
                    "addTrustedDevice mDeviceAuthManager == null");
            return -1;
        }

        if (!initialized) {
            Log.e(HANDOFF_HICHAIN_MANAGER,
                    "addTrustedDevice, do not connect hiChainService");
            return -1;
        }

        int retCode = -1;

        try {
            Method method = authManager.getClass().getDeclaredMethod("addTrustedDevice",
                    String.class, String.class, String.class);
            Object result = method.invoke(authManager, deviceId, accountId, token);

            if (result instanceof Integer) {
                retCode = (int) result;
            }
        } catch (NoSuchMethodException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException | SecurityException e) {
            Log.e(HANDOFF_HICHAIN_MANAGER,
                    "addTrustedDevice exception :" + e.getClass().getSimpleName());
        }

        TextHelper.logDebugStringInt("addTrustedDevice result:", retCode, HANDOFF_HICHAIN_MANAGER);
        return retCode;
    }

    /**
     * HiChain listener
     */
    public interface HiChainListener {
        /**
         * Gets the session key the service produced for requestId, forwarded unchanged.
         */
        void onSessionKeyReturned(String requestId, byte[] sessionKey);

        void onConnectionState(boolean connected);

        /**
         * Called from onDataTransmit with a copy of the bytes the service hands over for the peer.
         */
        void onDataReceived(AuthDataMessage data);

        /**
         * Gets the bind result code and token from onOperationFinished.
         */
        void onBindFinished(int reference, byte[] token);

        /**
         * Gets the authentication result code from onOperationFinished.
         */
        void onAuthFinished(int reference);
    }

    public interface ConnectResultCallback {
        void onResult(boolean result);
    }

    /**
     * As an inner class, each event reads the outer manager's current mListener, pin and keyLength
     * at the time of the call.
     */
    public final class HiChainAuthCallback implements HwDevAuthCallback {
        @Override
        public final boolean onDataTransmit(String requestId, byte[] paraData) {
            LogUtils.logInfo(HANDOFF_HICHAIN_MANAGER, "Hichain onDataTransmit...");
            HiChainListener listener = mListener;
            if (listener == null) {
                return false;
            }

            try {
                JSONObject object = new JSONObject(paraData == null ? null
                        : new String(paraData, StandardCharsets.UTF_8));
                int message = object.getInt("message");
                String displayName = MessageCodes.messageNames.get(message);
                LogUtils.checkModuleLoggable(HANDOFF_HICHAIN_MANAGER);
            } catch (JSONException e) {
                Log.e(HANDOFF_HICHAIN_MANAGER,
                        "onDataTransmit JSONException: " + e.getMessage());
            }

            // The listener gets a clone, so it does not share the service's buffer.
            AuthDataMessage message = new AuthDataMessage();
            message.data = paraData.clone();
            listener.onDataReceived(message);
            return true;
        }

        /**
         * Routes completion by operation: BIND goes to onBindFinished with the token, AUTHENTICATE
         * goes to onAuthFinished, and anything else is only logged.
         */
        @Override
        public final void onOperationFinished(String requestId,
                                        OperationCode operationCode, int result, byte[] token) {
            LogUtils.logInfo(HANDOFF_HICHAIN_MANAGER,
                    "onOperationFinished, operationCode=" + operationCode + ", result=" + result);
            HiChainListener listener = mListener;

            if (listener == null) {
                return;
            }

            if (operationCode == OperationCode.BIND) {
                listener.onBindFinished(result, token);
            } else if (operationCode == OperationCode.AUTHENTICATE) {
                listener.onAuthFinished(result);
            } else {
                Log.e(HANDOFF_HICHAIN_MANAGER,
                        "onOperationFinished, invalid operationCode = " + operationCode);
            }
        }

        /**
         * Answers the service's request for local parameters with a fixed confirmation value. The
         * stored PIN is added only for BIND, and the stored key length for every operation.
         */
        @Override
        public final ConfirmParams onReceiveRequest(String requestId, OperationCode operationCode) {
            LogUtils.logInfo(HANDOFF_HICHAIN_MANAGER,
                    "Hichain onReceiveRequest operationCode = " + operationCode);
            ConfirmParams params = new ConfirmParams();
            params.setConfirmation(-2147483642);

            if (operationCode == OperationCode.BIND) {
                params.setPin(pin);
            }

            params.setKeyLength(keyLength);

            return params;
        }

        @Override
        public final void onSessionKeyReturned(String requestId, byte[] sessionKey) {
            LogUtils.logInfo(HANDOFF_HICHAIN_MANAGER, "hichain, onSessionKeyReturned...");
            HiChainListener listener = mListener;
            if (listener == null) {
                return;
            }
            listener.onSessionKeyReturned(requestId, sessionKey);
        }
    }
}
