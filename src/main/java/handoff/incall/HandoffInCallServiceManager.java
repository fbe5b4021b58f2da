/*
 * Keeps one shared manager that links the PC command channel to a call server and forwards call
 * states to it. After init registers channelListener, each ready command channel stops any
 * previous server and reads two feature flags for the last connected device type. When in-call is
 * supported, it starts a new HandoffCallServer over a ModelChannel built with the shared
 * MessageFactory. A disconnect resets the in-call service component and stops the server that
 * handles that channel. Call states posted to InCallHandler are sent on the current server's
 * channel, on the handoff thread's looper.
 */
package handoff.incall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff11.AppLogger;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;

import com.huawei.pcassistant.adapter.call.HandoffInCallService;
import com.huawei.pcassistant.common.OneHopApplication;

import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffThread;

import app.handoff15.HandoffManager;

import handoff11.HicomApi;

import java.util.List;

import app.handoff.message.CallInfo;
import handoff.security.MessageFactory;

import handoff4.PadCommonUtils;

import handoff.auth.ParcelReceiver;

import app.handoff2.TextHelper;

import util.LogUtils;

public final class HandoffInCallServiceManager {
    public Context context;
    public InCallHandler handler;
    /**
     * Replaced on every ready command channel and set to null on a matching disconnect; while it
     * is null, InCallHandler drops call states with an error log.
     */
    public HandoffCallServer callServer;

    /**
     * Volatile so a thread reading the field outside the lock sees a fully built instance once
     * getInstance has published it.
     */
    public static volatile HandoffInCallServiceManager instance;

    public List<CallInfo> pendingCalls = TextHelper.synchronizedArrayList();
    /**
     * Both flags stay false until the first ready command channel, then are recomputed on every
     * later one.
     */
    public boolean inCallSupported = false;
    public boolean relaySupported = false;

    // Drops the calls still waiting to be handed to the PC.
    public Runnable timeoutTask = () -> pendingCalls.clear();

    /**
     * Registered once by init, so it only starts hearing channel events after init has set context
     * and handler.
     */
    public final HandoffConnMgr.ConnListener channelListener = new HandoffConnMgr.ConnListener() {
        @Override
        public final void onPairAddrChanged(String pairAddress) {
            LogUtils.logInfo("HandoffInCallServiceManager", "onHandoffConnected Call channel.");
        }

        @Override
        public final void onCmdChannelReady(HandoffChannel channel) {
            LogUtils.logInfo("HandoffInCallServiceManager", "onBuildBusinessChannel.");
            // Works on a local copy so the null check and stop() act on the same server even if
            // the field is replaced meanwhile.
            ParcelReceiver server = callServer;
            if (server != null) {
                server.stop();
                StringBuilder sb = new StringBuilder();
                sb.append("onBuildBusinessChannel mInCallServiceCallServer is ");
                sb.append(callServer);
                LogUtils.logInfo("HandoffInCallServiceManager", sb.toString());
                // Cleared before the feature check, so when in-call is unsupported or the channel
                // is null no server from an earlier channel stays active.
                callServer = null;
            }
            LogUtils.logInfo("HandoffInCallServiceManager", "Make Call channel.");
            int deviceType = HandoffManager.getInstance().getLastConnectDeviceType(OneHopApplication.themeContext);
            // The same device type is checked against two different masks; only inCallSupported
            // decides whether a server starts, while relaySupported is just stored here.
            inCallSupported = AppLogger.isFeatureEnabled(0, 67108864L, deviceType);
            relaySupported = AppLogger.isFeatureEnabled(0, 8589934592L, deviceType);
            TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("isSupportInCallService: "), inCallSupported, "HandoffInCallServiceManager");
            if (inCallSupported && channel != null) {
                // Telecom may bind the in-call service again while this channel is up.
                PadCommonUtils.setComponentEnabled(context, HandoffInCallService.class, 1);
                MessageFactory factory = MessageFactory.instance;
                // Creates the shared MessageFactory lazily under its class lock, so concurrent
                // callers end up with one instance.
                synchronized (MessageFactory.class) {
                    if (MessageFactory.instance == null) {
                        MessageFactory.instance = new MessageFactory();
                    }
                    factory = MessageFactory.instance;
                }
                // The transport pairs the raw channel with the message factory and the disconnect
                // frame, and the call server owns it from here on.
                ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(channel, factory, HicomApi.getDisconnectFrame());
                callServer = new HandoffCallServer(context, modelChannel, 0);
                callServer.start();
            }
        }

        @Override
        public final void onCmdChannelDisconnected(HandoffChannel channel) {
            StringBuilder sb = new StringBuilder();
            sb.append("onCmdChannelDisconnected ....");
            LogUtils.logInfo("HandoffInCallServiceManager", sb.toString());
            // Puts the component into state 2, opposite to the state 1 set when a channel becomes
            // ready, on every disconnect, even when no server matches.
            PadCommonUtils.setComponentEnabled(context, HandoffInCallService.class, 2);
            ParcelReceiver server = callServer;
            // Only a server whose channel matches the disconnected one is stopped, so losing some
            // other channel leaves the current server running.
            if ((server != null && channel != null) && server.canHandle(channel.channel)) {
                LogUtils.logInfo("HandoffInCallServiceManager", "onCmdChannelDisconnected Call disconnectDev");
                callServer.stop();
                callServer = null;
            }
        }
    };

    /**
     * Lazily creates the single instance on first call; every later call returns that same object.
     */
    public static synchronized HandoffInCallServiceManager getInstance() {
        HandoffInCallServiceManager handoffInCallServiceManager;
        synchronized (HandoffInCallServiceManager.class) {
            if (instance == null) {
                instance = new HandoffInCallServiceManager();
            }
            handoffInCallServiceManager = instance;
        }
        return handoffInCallServiceManager;
    }

    /**
     * Sets the context and the handler that sends call states to the PC (on the handoff thread), and
     * follows the command channel from then on. Does nothing while a handler is set.
     */
    public final synchronized void init(Context appContext) {
        // A null context is ignored without setting the handler, so a later call with a real
        // context can still initialize.
        if (handler != null || appContext == null) {
            return;
        }
        LogUtils.logInfo("HandoffInCallServiceManager", "init");
        // The long-lived singleton keeps the application context rather than whatever context the
        // caller passed.
        context = appContext.getApplicationContext();
        handler = new InCallHandler(HandoffThread.ensureLooper());
        // Registration comes last because the listener's callbacks use context, which must already
        // be set.
        HandoffConnMgr.getInstance().registerConnListener(channelListener);
    }

    public final class InCallHandler extends Handler {
        public InCallHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e("HandoffInCallServiceManager", "HandoffInCallServiceManagerHandler: msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("HandoffInCallServiceManagerHandler msg.what: "), msg.what, "HandoffInCallServiceManager");
            int what = msg.what;
            // Codes 51, 52 and 53 are handled in the same way; any other code is only logged.
            if (what != 51 && what != 52 && what != 53) {
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("undefined message: "), msg.what, "HandoffInCallServiceManager");
            } else if (msg.obj instanceof CallInfo) {
                CallInfo callInfoFromHandoffMsg = (CallInfo) msg.obj;
                // The server is read when the message is handled, not when it was posted, so a
                // state posted before a channel switch goes out on the newer channel.
                ParcelReceiver server = callServer;
                if (server == null) {
                    Log.e("HandoffInCallServiceManager", "sendCallInfoNotify mHandoffCallServer is null");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("send cmd sendHandoffCallInfoNotify. channel is ");
                sb.append(server.channel);
                LogUtils.logInfo("HandoffInCallServiceCallServer", sb.toString());
                if (callInfoFromHandoffMsg != null) {
                    ModelChannel modelChannel = server.channel;
                    if (modelChannel != null) {
                        modelChannel.send(callInfoFromHandoffMsg);
                        return;
                    }
                    Log.e("HandoffInCallServiceCallServer", "sendHandoffCallInfoNotify mModelChannel is null !");
                }
            } else {
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handle message error, msg.what: "), msg.what, "HandoffInCallServiceManager");
            }
        }
    }
}
