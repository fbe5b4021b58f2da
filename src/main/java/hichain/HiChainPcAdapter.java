/*
 * Keeps one process-wide HiChain session for pairing the phone with a PC. connect() starts the
 * HiChainManager client, and PcHiChainListener.onConnectionState marks it initialized.
 * startSession then builds a TrustCircleServer on the channel, opens a HiChain session with this
 * device's UDID and the peer's id, and for a client STS session sends EVENT_START so
 * AuthStateMachine issues the client request. Handshake bytes from the peer go into
 * processReceivedData, and HiChain's outgoing messages return through onDataReceived to the
 * server. Bind and auth results end in reportPairResult, which clears sessionStarted, returns the
 * state machine to idle and tells the callback.
 */
package hichain;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.model.PairDevice;
import app.handoff12.HandoffConnMgr;
import app.handoff2.TextHelper;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.security.deviceauth.UserInfo;
import handoff.security.AuthDataMessage;
import handoff.security.DataListener;
import handoff.security.HiChainManager;
import handoff.security.MessageFactory;
import handoff.trustcircle2.TrustCircleServer;
import handoff11.HicomApi;
import statemachine.State;
import statemachine.StateMachine;
import util.CommUtils;
import util.HandoffSecurity;
import util.LogUtils;

import java.nio.charset.StandardCharsets;

/**
 * Process-wide HiChain session for pairing the phone with a PC: keeps one HiChain client, runs the
 * PAKE (PIN binding) and STS (authentication) sessions over the pairing channel, and reports the
 * result to the pairing callback.
 */
public final class HiChainPcAdapter {
    private static final String TAG = "Handoff-HiChainPcAdapter";
    private static final String SERVICE_TYPE = "oneHop";
    private static final String GROUP_NAME = "PHONE_HICHAIN_GROUP";
    private static final String PAKE_SESSION = "PAKE_SESSION";
    private static final String STS_SESSION = "STS_SESSION";
    /**
     * Passed as the key length to initSession and to both the STS and PAKE client requests.
     */
    private static final int KEY_LENGTH = 32;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built adapter to
     * other threads.
     */
    public static volatile HiChainPcAdapter instance;

    public Context context;
    /**
     * The HiChain client; null until connect() first runs.
     */
    public HiChainManager hiChainManager;
    /**
     * One listener serves the connection and every session; startSession attaches it again as the
     * manager's mListener.
     */
    public HiChainManager.HiChainListener listener = new PcHiChainListener();
    /**
     * Gets the PAKE/STS outcome of the running session.
     */
    public PairResultCallback callback;
    /**
     * Told once about the next HiChain service connection result, then cleared.
     */
    public HiChainManager.ConnectResultCallback reconnectCallback;
    /**
     * Set by connect and cleared by onConnectionState whatever the result; initHichain checks it
     * so no second connect starts while one is pending.
     */
    public volatile boolean connecting = false;
    public AuthStateMachine authStateMachine = new AuthStateMachine();

    public TrustCircleServer server;
    public ModelChannel modelChannel;
    /**
     * Holds the session type string; IdleState compares it with STS_SESSION and PAKE_SESSION to
     * pick the client request.
     */
    public String sessionId;
    /**
     * Kept so onAuthFinished can hand the address to HandoffConnMgr along with the result.
     */
    public String sessionAddr;
    /**
     * True only when initSession returned 0; reportPairResult clears it and calls the callback
     * only if it was set.
     */
    public volatile boolean sessionStarted = false;
    public boolean isServer;

    public PairDevice peer;
    public PairDevice pairedDevice;
    public String peerDeviceId;
    public String peerBtAddr;
    public String peerDeviceInfo;
    public String peerAuthId;
    public String peerAuthData;
    public String pinCode;
    /**
     * IdleState starts a PAKE client request only while this is true.
     */
    public boolean pinReady = false;

    public boolean authFinished = false;
    public boolean isAuthenticated = false;
    public byte[] sessionKey;
    public byte[] authInfo;
    public AuthDataMessage pendingRequest;
    /**
     * The latest outgoing HiChain message that arrived while no server existed; each such message
     * replaces the one before.
     */
    public AuthDataMessage pendingResponse;
    public String authCode;

    /**
     * Pairing result: 0 on success, else the HiChain error code (-1 when the channel dropped).
     */
    public interface PairResultCallback {
        void onPinVerifyResult(int result);
    }

    public static HiChainPcAdapter getInstance() {
        if (instance == null) {
            synchronized (HiChainPcAdapter.class) {
                if (instance == null) {
                    instance = new HiChainPcAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * Connects the HiChain client; reconnectCallback hears the outcome.
     */
    public final synchronized void connect(Context ctx) {
        LogUtils.logInfo(TAG, "connect hichain");
        context = ctx;
        connecting = true;
        // The manager is built once and reused; later calls only redo the connection.
        if (hiChainManager == null) {
            hiChainManager = new HiChainManager(SERVICE_TYPE);
        }
        hiChainManager.connectHiChain(ctx, listener);
    }

    public final boolean isSessionAvailable(PairDevice device) {
        // True only for a non-null device once onConnectionState has reported connected.
        return device != null && hiChainManager != null && hiChainManager.initialized;
    }

    public final boolean needReconnect(PairDevice device) {
        // Not the plain negation of isSessionAvailable: a null device makes both false.
        return device != null && (hiChainManager == null || !hiChainManager.initialized);
    }

    /**
     * Readies HiChain for the STS session with this device. False when the client is not connected
     * yet; a connection is then started.
     */
    public final boolean initHichain(PairDevice device) {
        if (isSessionAvailable(device)) {
            peer = device;
            peerDeviceId = device.deviceId;
            return true;
        }
        Log.e(TAG, "initHichain: hichain not connected");
        // Without a context from an earlier connect, the application's themeContext is used; with
        // neither, no connection is started.
        Context ctx = context != null ? context : OneHopApplication.themeContext;
        // A pending connection is not started again; the caller has to retry after
        // reconnectCallback reports.
        if (!connecting && ctx != null) {
            connect(ctx);
        }
        return false;
    }

    public final void setPeerAuthInfo(String authId, String authData) {
        peerAuthId = authId;
        peerAuthData = authData;
    }

    public final void savePairInfo(PairDevice device, String deviceInfo) {
        LogUtils.logInfo(TAG, "savePairInfo");
        pairedDevice = device;
        peer = device;
        peerDeviceId = device.deviceId;
        peerBtAddr = device.brMac;
        peerDeviceInfo = deviceInfo;
    }

    public final boolean isPairedWith(PairDevice device) {
        // Identity is compared by Bluetooth address, which startSession also overwrites with the
        // session address.
        return device != null && peerBtAddr != null && peerBtAddr.equals(device.brMac);
    }

    public final void openSession(PairResultCallback resultCallback, String addr, String type, boolean server) {
        callback = resultCallback;
        // the session runs on the channel the last session used
        startSession(null, addr, type, server);
    }

    public final void startPakeSession(HandoffChannel channel, String addr, String type, boolean server) {
        startSession(channel, addr, type, server);
    }

    public final void startAuthSession(HandoffChannel channel, String addr, String type, boolean server) {
        startSession(channel, addr, type, server);
    }

    /**
     * Opens a PAKE or STS session on the channel (a null channel keeps the current one). A client
     * STS session starts authenticating at once; PAKE waits for the PIN (startPakeClientRequest).
     */
    public final synchronized void startSession(HandoffChannel channel, String addr, String type, boolean server) {
        LogUtils.logInfo(TAG, "startSession " + type + " server " + server);
        // Returns without touching the session fields; reportPairResult reaches the callback only
        // if an earlier session is still marked started.
        if (hiChainManager == null || !hiChainManager.initialized) {
            Log.e(TAG, "startSession: hichain not connected");
            reportPairResult(peer, -1);
            return;
        }
        // A null channel keeps the current server and modelChannel.
        if (channel != null) {
            buildServer(channel);
        }
        sessionId = type;
        isServer = server;
        // A null addr keeps the previous address; a given one also becomes peerBtAddr, so
        // isPairedWith then compares against it.
        if (addr != null) {
            sessionAddr = addr;
            peerBtAddr = addr;
        }
        authFinished = false;
        byte[] selfId = CommUtils.getUdid().getBytes(StandardCharsets.UTF_8);
        // Peer id order: peerAuthId from setPeerAuthInfo, then peerDeviceId, then peer.deviceId;
        // if all are null, initSession gets a null peer id.
        String peerName = peerAuthId != null ? peerAuthId : peerDeviceId;
        if (peerName == null && peer != null) {
            peerName = peer.deviceId;
        }
        byte[] peerId = peerName == null ? null : peerName.getBytes(StandardCharsets.UTF_8);
        // Attached before initSession so the new session's callbacks reach this adapter.
        hiChainManager.mListener = listener;
        int ret = hiChainManager.initSession(type, KEY_LENGTH, pinCode, selfId, peerId);
        hiChainManager.registerClientGroup(GROUP_NAME);
        // Any non-zero ret is passed on unchanged as the pairing result.
        sessionStarted = ret == 0;
        if (!sessionStarted) {
            TextHelper.logDebugStringInt("startSession init failed ", ret, TAG);
            reportPairResult(peer, ret);
            return;
        }
        // PAKE sessions and server-side STS sessions do not send EVENT_START here.
        if (STS_SESSION.equals(type) && !server) {
            authStateMachine.sendEvent(AuthStateMachine.EVENT_START);
        }
    }

    /**
     * Detaches the previous server's session before a new transport and server are built, so the
     * old server no longer holds it when the new one starts.
     */
    private void buildServer(HandoffChannel channel) {
        TrustCircleServer old = server;
        if (old != null && old.session != null) {
            old.session.detach();
            old.session = null;
        }
        modelChannel = HandoffConnMgr.buildChannelTransport(channel, MessageFactory.instance,
                HicomApi.getConnectFrame());
        // Incoming peer bytes are passed to onPeerData, which hands them to the HiChain client.
        server = new TrustCircleServer(modelChannel, (DataListener) this::onPeerData, 1);
        server.start();
    }

    private void onPeerData(byte[] data) {
        // Read once into a local so the null check and the call use the same manager.
        HiChainManager manager = hiChainManager;
        if (manager == null) {
            Log.e(TAG, "onPeerData, but hiChainManager is null");
            return;
        }
        manager.processReceivedData(data);
    }

    /**
     * Ends the running session with this result and tells the pairing callback.
     */
    public final void reportPairResult(PairDevice device, int result) {
        TextHelper.logDebugStringInt("reportPairResult ", result, TAG);
        // Read and cleared together, so a second result in the same session finds it false and is
        // not reported.
        boolean active = sessionStarted;
        sessionStarted = false;
        // Handled in both states: AuthState returns to idle, and IdleState consumes it with no
        // change.
        authStateMachine.sendEvent(AuthStateMachine.EVENT_FINISHED);
        // A failure clears authentication and the session key; a success with a device records it
        // as paired, and a success with a null device leaves pairedDevice as it was.
        if (result != 0) {
            isAuthenticated = false;
            sessionKey = null;
        } else if (device != null) {
            pairedDevice = device;
        }
        PairResultCallback cb = callback;
        // E.g. initSession returns 0, then onBindFinished(0) reports 0 once; a later
        // onAuthFinished in that session finds active false and calls nothing.
        if (active && cb != null) {
            cb.onPinVerifyResult(result);
        }
    }

    /**
     * Removes the local auth info with this auth id.
     */
    public final void deleteAuthInfo(byte[] authId) {
        LogUtils.logInfo(TAG, "deleteAuthInfo");
        if (hiChainManager == null) {
            Log.e(TAG, "mHichainManager is null");
            return;
        }
        // The entry is addressed by auth id, the service type "oneHop" and user type 0.
        UserInfo userInfo = new UserInfo();
        userInfo.setAuthId(authId);
        userInfo.setServiceType(SERVICE_TYPE);
        userInfo.setUserType(0);
        hiChainManager.removeLocalAuthInfo(userInfo);
    }

    public final void deleteTrustDevice(String deviceId) {
        if (hiChainManager == null || deviceId == null) {
            Log.e(TAG, "deleteTrustDevice: no hichain or device id");
            return;
        }
        hiChainManager.deleteTrustedDevice(GROUP_NAME, deviceId);
    }

    /**
     * Forgets a device: its local auth info and its trust entry.
     */
    public final void deleteDevice(String deviceId) {
        if (deviceId == null) {
            Log.e(TAG, "deleteDevice: device id is null");
            return;
        }
        // The auth id is the device id's UTF-8 bytes, so deleteAuthInfo and deleteTrustDevice
        // address the same device.
        deleteAuthInfo(deviceId.getBytes(StandardCharsets.UTF_8));
        deleteTrustDevice(deviceId);
        // The paired state is cleared only when the deleted id matches the paired device.
        if (pairedDevice != null && deviceId.equals(pairedDevice.deviceId)) {
            pairedDevice = null;
            isAuthenticated = false;
        }
    }

    /**
     * Idle until a session starts (event 32), then authenticating until its result (event 33).
     */
    public final class AuthStateMachine extends StateMachine {
        public static final int EVENT_START = 32;
        public static final int EVENT_FINISHED = 33;

        public final State idleState = new IdleState();
        public final State authState = new AuthState();

        /**
         * Starts in idleState, and start() runs here as the adapter's field initializer builds the
         * machine.
         */
        public AuthStateMachine() {
            super("HiChainAuthStateMachine");
            addState(idleState);
            addState(authState);
            smHandler.initialState = idleState;
            start();
        }

        public final void sendEvent(int event) {
            sendMessage(event);
        }

        final class IdleState extends State {
            @Override
            public boolean processMessage(Message msg) {
                // In idle, EVENT_FINISHED is consumed without change, and any other event is left
                // unhandled.
                if (msg.what != EVENT_START) {
                    return msg.what == EVENT_FINISHED;
                }
                HiChainManager manager = hiChainManager;
                // A start with no started session is consumed, and the machine stays idle.
                if (manager == null || !sessionStarted) {
                    Log.e(TAG, "auth start without session");
                    return true;
                }
                // An STS session always sends its request, while PAKE sends one only when
                // pinReady; the machine enters authState either way.
                if (STS_SESSION.equals(sessionId)) {
                    manager.startStsClientRequest(KEY_LENGTH);
                } else if (PAKE_SESSION.equals(sessionId) && pinReady) {
                    manager.startPakeClientRequest(KEY_LENGTH);
                }
                transitionTo(authState);
                return true;
            }
        }

        final class AuthState extends State {
            @Override
            public boolean processMessage(Message msg) {
                // Every event is consumed here, and only EVENT_FINISHED changes state, so a second
                // EVENT_START is ignored.
                if (msg.what == EVENT_FINISHED) {
                    transitionTo(idleState);
                }
                return true;
            }
        }
    }

    /**
     * Relays the HiChain client's events: handshake data goes to the peer, results end the session.
     */
    public final class PcHiChainListener implements HiChainManager.HiChainListener {
        @Override
        public void onConnectionState(boolean connected) {
            LogUtils.logInfo(TAG, "onConnectionState " + connected);
            connecting = false;
            if (hiChainManager != null) {
                // A false result marks the client not initialized, so isSessionAvailable fails and
                // needReconnect holds until a later connect succeeds.
                hiChainManager.initialized = connected;
            }
            HiChainManager.ConnectResultCallback cb = reconnectCallback;
            if (cb != null) {
                cb.onResult(connected);
            }
        }

        @Override
        public void onDataReceived(AuthDataMessage data) {
            // A copy of the field is used so the null check and the send act on the same server.
            TrustCircleServer srv = server;
            if (srv == null) {
                Log.e(TAG, "onDataReceived, but no channel to the peer");
                pendingResponse = data;
                return;
            }
            srv.sendMessage(data);
        }

        @Override
        public void onSessionKeyReturned(String requestId, byte[] key) {
            if (key == null) {
                Log.e(TAG, "onSessionKeyReturned, but sessionKey is null");
                return;
            }
            // A copy is kept, and publishSessionKey later hands it on when a bind or auth
            // succeeds.
            sessionKey = key.clone();
        }

        @Override
        public void onBindFinished(int result, byte[] token) {
            TextHelper.logDebugStringInt("onBindFinished ", result, TAG);
            // On success the token copy and the session key are stored and published before
            // reportPairResult ends the session.
            authFinished = true;
            if (result == 0) {
                isAuthenticated = true;
                authInfo = token == null ? null : token.clone();
                publishSessionKey();
            }
            reportPairResult(peer, result);
        }

        @Override
        public void onAuthFinished(int result) {
            TextHelper.logDebugStringInt("onAuthFinished ", result, TAG);
            authFinished = true;
            // The address is taken before reporting, and HandoffConnMgr then receives the same
            // result as the pairing callback.
            isAuthenticated = result == 0;
            if (result == 0) {
                publishSessionKey();
            }
            String addr = sessionAddr;
            reportPairResult(peer, result);
            HandoffConnMgr.getInstance().onAuthenResult(addr, result);
        }

        /**
         * Publishes the whole key as a hex string to HandoffSecurity, then unpauses the model
         * channel; without a key only the unpause runs.
         */
        private void publishSessionKey() {
            byte[] key = sessionKey;
            if (key != null) {
                HandoffSecurity.setSessionKey(HandoffSecurity.toHex(key, key.length));
            }
            if (modelChannel != null) {
                modelChannel.setPaused(false);
            }
        }
    }
}
