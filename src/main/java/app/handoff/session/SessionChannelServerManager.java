/*
 * Runs one session server for the connect channel and keeps one SessionChannel per peer device id.
 * The listener registered by createServer gets session events from SessionService and hands them
 * to post, which queues them on the manager's Handler or runs them inline when none is set. Opened
 * sessions get a SessionChannel that is reported to the one-hop callback. Incoming bytes are
 * routed to that channel's sink, and closed sessions close and drop their channel. Per-device
 * ConnectCallbacks, kept under callbackLock, learn of channel errors through
 * handleChannelDisconnected, while SessionServerTask uses these fields to tear the server down or
 * recreate it.
 */
package app.handoff.session;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.handoff.dfx.HandoffBdReport;

import app.handoff2.TextHelper;

import app.handoff5.PhoneConnStateMachine;

import app.onehop.handoff.ChannelManager;
import app.onehop.handoff.ChannelManagerCallback;
import app.onehop.handoff.ConnectCallback;

import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff.callbacks.CallbackDispatcher;

import handoff.dfs2.DispatchTask;

import handoff5.PcLogic;

import handoff8.MessageHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import stream.ByteChannel;

import util.CommUtils;
import util.LogUtils;

public final class SessionChannelServerManager {
    /**
     * These names go to createSessionServer. SessionServerTask repeats them literally when
     * removing the server, so both places must match.
     */
    private static final String BID = "com.huawei.pcassistant";
    private static final String CHANNEL_NAME = "com.huawei.pcassistant.pc-connect-channel";
    public Handler handler;
    public final Object lock;
    /**
     * -1 means no server, 0 means created, and any other value is the failed return of
     * createSessionServer.
     */
    public int serverStatus;
    public ChannelManagerCallback onehopCallback;
    /**
     * Keyed by device id, this plain HashMap is read and written only under callbackLock.
     */
    public HashMap<String, ConnectCallback> channelCallbacks;
    /**
     * Keyed by peer device id, this map is a synchronizedMap, so single calls lock the map itself.
     */
    public final Map<String, SessionChannel> sessions;
    public final Object callbackLock;
    public final CallbackDispatcher restartTask;
    public final SessionListener sessionListener;

    /**
     * The holder class creates the singleton on first access to INSTANCE.
     */
    public static final class InstanceHolder {
        public static final SessionChannelServerManager INSTANCE = new SessionChannelServerManager();
    }

    public final class SessionListener implements ISessionListener {

        @Override
        public final int onSessionOpened(Session session) {
            // Returns 0 at once; the open is processed later through post.
            post(new SessionEventTask(this, session, 1));
            return 0;
        }

        @Override
        public final void onMessageReceived(Session session, byte[] bArr) {
            Log.w("handoff-SessionChannelServerManager", "onMessageReceived, business use onBytesReceived");
        }

        @Override
        public final boolean onDataAvailable(Session session, int i) {
            // Always reports the event as unhandled, since payloads are taken in onBytesReceived.
            return false;
        }

        @Override
        public final void onBytesReceived(Session session, byte[] bArr) {
            LogUtils.logInfo("handoff-SessionChannelServerManager", "onBytesReceived");
            post(() -> {
                SessionChannel sessionChannel;
                String peerDeviceId;
                // Synchronizing on the synchronized map uses its own mutex. Only the lookup is
                // held under it, and the sink write runs outside.
                synchronized (sessions) {
                    peerDeviceId = session.getPeerDeviceId();
                    if (peerDeviceId == null) {
                        Log.e("handoff-SessionChannelServerManager", "custom session has no peer deviceId");
                        return;
                    }
                    sessionChannel = sessions.get(peerDeviceId);
                }
                if (sessionChannel == null) {
                    Log.e("handoff-SessionChannelServerManager", "custom session has no such channel");
                    return;
                }
                ByteChannel.DataSink dataSink = sessionChannel.stateListener;
                if (dataSink == null) {
                    Log.w("handoff-SessionChannelServerManager", "session channel listener null");
                    return;
                }
                // The whole array is written from offset 0.
                dataSink.write(bArr, 0, bArr.length);
            });
        }

        @Override
        public final void onSessionClosed(Session session) {
            if (session == null) {
                Log.e("handoff-SessionChannelServerManager", "handleSessionClose, session is null");
                return;
            }
            // A null session is rejected before posting, because the queued work needs its peer
            // id.
            SessionChannelServerManager.this.post(new SessionEventTask(this, session, 0));
        }

        final void handleSessionClose(Session session) {
            String peerDeviceId = session.getPeerDeviceId();
            LogUtils.logInfo("handoff-SessionChannelServerManager",
                    TextHelper.startBuilder("handleSessionClose, peerDeviceId:").append(CommUtils.maskNetworkId(peerDeviceId))
                    .append(", channelId:").append(session.getChannelId()).toString());
            if (peerDeviceId == null) {
                // without a peer id every channel is dropped
                Log.e("handoff-SessionChannelServerManager", "handleSessionClose, peer deviceId is null");
                sessions.forEach((deviceId, channel) -> channel.close());
                sessions.clear();
            } else {
                // Closing the channel also fires its closeCallback, which for channels made in
                // handleSessionOpened is restartTask.
                SessionChannel sessionChannel = sessions.get(peerDeviceId);
                if (sessionChannel != null) {
                    sessionChannel.close();
                    sessions.remove(peerDeviceId);
                }
            }
        }

        final void handleSessionOpened(Session session) {
            if (session == null) {
                Log.e("handoff-SessionChannelServerManager", "handleSessionOpened, session is null");
                return;
            }
            String peerDeviceId = session.getPeerDeviceId();
            if (peerDeviceId == null) {
                Log.e("handoff-SessionChannelServerManager", "handleSessionOpened, peer deviceId is null");
                return;
            }
            LogUtils.logInfo("handoff-SessionChannelServerManager",
                    TextHelper.startBuilder("handleSessionOpened, peerDeviceId:").append(CommUtils.maskNetworkId(peerDeviceId))
                    .append(", channelId:").append(session.getChannelId()).toString());
            // The session and with it the channel count as connected from now on.
            HandoffBdReport.getConnectionEntry().sessionEndTime = System.currentTimeMillis();
            HandoffBdReport.getConnectionEntry().channelConnectedTime = System.currentTimeMillis();
            RadarTableManager radarTableManager = RadarTableManager.InstanceHolder.INSTANCE;
            // The local and peer session names are stored under the radar id current at open time.
            radarTableManager.setField(PcLogic.getInstance().radarId, "localSessName", session.getMySessionName());
            radarTableManager.setField(PcLogic.getInstance().radarId, "peerSessName", session.getPeerSessionName());
            PhoneConnStateMachine stateMachine = PhoneConnStateMachine.instance;
            if (stateMachine != null) {
                Handler machineHandler = stateMachine.smHandler;
                // while message 36 is pending, replace it with a delayed message 41
                if (machineHandler != null && machineHandler.hasMessages(36)) {
                    stateMachine.smHandler.removeMessages(36);
                    // Any earlier 41 is removed first, so only one delayed 41 is pending. It fires
                    // after 15000 ms and carries pendingStatus as read now.
                    stateMachine.smHandler.removeMessages(41);
                    Handler delayedHandler = stateMachine.smHandler;
                    delayedHandler.sendMessageDelayed(
                            delayedHandler.obtainMessage(41, Integer.valueOf(stateMachine.pendingStatus)), 15000L);
                }
            }
            // A peer already in the map keeps its existing channel. Otherwise a new channel is
            // built whose close triggers restartTask.
            SessionChannel sessionChannel = sessions.get(peerDeviceId);
            if (sessionChannel == null) {
                sessionChannel = new SessionChannel(session);
                sessionChannel.closeCallback = restartTask;
                sessions.put(peerDeviceId, sessionChannel);
            }
            ChannelManagerCallback callback = onehopCallback;
            if (callback != null) {
                OnehopChannelConstants.OnehopChannelType type = OnehopChannelConstants.OnehopChannelType.CHANNEL_TYPE_SOFT_BUS;
                // This call also resolves and caches the channel's MAC address from the peer id.
                String macAddress = sessionChannel.getMacAddress();
                callback.onNewDeviceConnected(type, macAddress, sessionChannel);
            }
        }
    }

    public final void closeSessionByPeerDeviceId(String peerDeviceId) {
        LogUtils.logInfo("handoff-SessionChannelServerManager", TextHelper.startBuilder("closeSessionByPeerDeviceId, peer DeviceId:").append(CommUtils.maskNetworkId(peerDeviceId)).toString());
        // A null or empty id is only logged. Any other id is posted as a DispatchTask of kind 3.
        if (peerDeviceId == null || peerDeviceId.isEmpty()) {
            LogUtils.logInfo("handoff-SessionChannelServerManager", "session of current peerDeviceId already close");
        } else {
            post(new DispatchTask(this, peerDeviceId, 3));
        }
    }

    /**
     * logLabel serves only as a log label. After a successful create the status is 0, so later calls do
     * nothing until teardown sets -1.
     */
    public final void createServer(String logLabel) {
        if (this.serverStatus != 0) {
            LogUtils.logInfo("handoff-SessionChannelServerManager", logLabel);
            // A failed create stores its nonzero code, so the next call tries again.
            this.serverStatus = SessionService.createSessionServer(BID, CHANNEL_NAME, this.sessionListener);
            TextHelper.logDebugBuilderInt(SinkLogHelper.newBuilderWith(logLabel, ", ret = "), this.serverStatus, "handoff-SessionChannelServerManager");
        }
    }

    public final void handleChannelDisconnected(String deviceId, int status) {
        // The status is passed unchanged to the callback registered for this device.
        LogUtils.logInfo("handoff-SessionChannelServerManager", TextHelper.buildStringIntString("handleChannelDisconnected:", status, ",deviceId:").append(CommUtils.maskBtAddress(deviceId)).toString());
        if (TextUtils.isEmpty(deviceId)) {
            Log.e("handoff-SessionChannelServerManager", "handleChannelDisconnected, deviceId isEmpty.");
            return;
        }
        synchronized (this.callbackLock) {
            // Lookup and call both happen inside callbackLock, so setChannelCallback cannot swap
            // the callback mid-call.
            ConnectCallback connectCallback = this.channelCallbacks.get(deviceId);
            if (connectCallback != null) {
                connectCallback.onChannelError(OnehopChannelConstants.OnehopChannelType.CHANNEL_TYPE_SOFT_BUS, status);
            } else {
                Log.e("handoff-SessionChannelServerManager", "handleChannelDisconnected: mChannelCallback is null, status " + status);
            }
        }
    }

    public final void post(Runnable runnable) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(runnable);
            return;
        }
        Log.w("handoff-SessionChannelServerManager", "mHandler is null");
        // With no handler, the task runs on the calling thread before post returns.
        runnable.run();
    }

    public final void setChannelCallback(ConnectCallback connectCallback, String deviceId) {
        LogUtils.logInfo("handoff-SessionChannelServerManager", "setChannelCallback, cb:" + connectCallback + ", deviceId:" + CommUtils.maskBtAddress(deviceId));
        if (TextUtils.isEmpty(deviceId)) {
            Log.e("handoff-SessionChannelServerManager", "setChannelCallback, deviceId isEmpty.");
            return;
        }
        synchronized (this.callbackLock) {
            // Passing a null callback unregisters the device.
            if (connectCallback == null) {
                channelCallbacks.remove(deviceId);
            } else {
                channelCallbacks.put(deviceId, connectCallback);
            }
        }
    }

    public SessionChannelServerManager() {
        // The handler starts null, so post runs tasks inline until one is assigned. serverStatus
        // starts at -1, so the first createServer really creates.
        this.handler = null;
        this.lock = new Object();
        this.serverStatus = -1;
        this.onehopCallback = null;
        this.channelCallbacks = new HashMap<>();
        // The initial capacity is 16, wrapped so single map calls are synchronized.
        this.sessions = Collections.synchronizedMap(new HashMap<>(16));
        this.callbackLock = new Object();
        this.restartTask = new CallbackDispatcher(this, 21);
        this.sessionListener = new SessionListener();
    }

    public final void setOnehopCallback(ChannelManagerCallback channelManagerCallback) {
        Objects.toString(channelManagerCallback);
        LogUtils.checkModuleLoggable("handoff-SessionChannelServerManager");
        this.onehopCallback = channelManagerCallback;
    }
}
