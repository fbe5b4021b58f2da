/*
 * Keeps sink-side co-authentication in step with the command channel. When the channel state
 * changes and the feature check passes, channelListener creates and starts a command receiver
 * session. It connects the co-auth service once the business channel is up, and tears everything
 * down when the owning channel disconnects. Init results go back to the peer as IntMessage1793
 * replies through that session. CoAuthHandler routes messages by what to MessageConsumer actions,
 * which read and update this object's flags and retryCount.
 */
package handoff.cauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff11.AppLogger;

import handoff.base.HandoffBase;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;

import com.huawei.coauth.auth.CoAuth;
import com.huawei.pcassistant.adapter.sinkadapter.connection.CmdChannelReceiver;

import app.crash.CoAuthCommandReceiver;

import logging.Logger;

import app.handoff12.HandoffConnMgr;

import handoff11.HicomApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import app.handoff.message.IntMessage1793;
import app.handoff.message.MessageFactoryC;

import app.projection.device.OneHopDeviceStatus;

import app.handoff2.TextHelper;
public final class SinkCoAuthManager {
    /**
     * Null whenever no session is active; sendInitResult and the disconnect path then do nothing.
     */
    public CoAuthCommandReceiver sinkSession;

    /**
     * Passed to connectService; the disconnect path skips disconnectService while it is null.
     */
    public Context context;

    /**
     * May be null; sendMessage and the retry path in MessageConsumer then log an error and drop
     * the message.
     */
    public CoAuthHandler handler;

    /**
     * Recomputed on each channel state change; gates session creation, service connection and
     * disconnect handling.
     */
    public boolean coAuthSupported = false;

    public boolean serviceConnected = false;

    /**
     * Connect retries since the last disconnect; MessageConsumer stops rescheduling once it
     * exceeds 3.
     */
    public int retryCount = 0;

    public final CmdChannelReceiver channelListener = new CmdChannelReceiver() {

        /**
         * onCmdChannelDisconnected
         *
         * @param channel channel
         */
        @Override
        public final void onCmdChannelDisconnected(HandoffChannel channel) {
            Logger.info("Handoff-SinkCoAuthManager", "onCmdChannelDisconnected.");
            if (!coAuthSupported) {
                return;
            }

            // Acts only when the live session claims this channel through dispatch, so a
            // disconnect of another channel leaves the session and service untouched.
            HandoffBase session = sinkSession;
            if (session == null || channel == null
                    || !session.dispatch(channel)) {
                return;
            }

            Logger.info("Handoff-SinkCoAuthManager", "onCmdChannelDisconnected Call disconnectDev");
            sinkSession.stop();
            sinkSession = null;

            /**
             * Reset states.
             */
            coAuthSupported = false;
            serviceConnected = false;
            // Resetting the count gives the next connection its full three retries.
            retryCount = 0;
            if (context != null) {
                CoAuth.getInstance().disconnectService(context);
            }
        }

        /**
         * onHandoffConnected
         */
        @Override
        public final void onBusinessChannelConnected() {
            Logger.info("Handoff-SinkCoAuthManager", "onHandoffConnected.");
            if (coAuthSupported) {
                connectCoAuthService(SinkCoAuthManager.this);
            }
        }

        /**
         * onBuildBusinessChannel
         *
         * @param channel channel
         */
        @Override
        public final void onCmdChannelStateChanged(HandoffChannel channel, String info) {
            Logger.info("Handoff-SinkCoAuthManager", "onBuildBusinessChannel.");
            // The previous session is stopped first, so a state change never leaves two receivers
            // on the channel.
            HandoffBase session = sinkSession;
            if (session != null) {
                session.stop();
                sinkSession = null;
            }
            // Support is re-evaluated on every state change. When the check fails, no session is
            // created and later connectCoAuthService calls return early.
            coAuthSupported = AppLogger.isFeatureEnabled(1, 549755813888L,
                    OneHopDeviceStatus.getRunningDeviceType());
            TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("isSinkSupportCoAuth: "), coAuthSupported,
                    "Handoff-SinkCoAuthManager");
            if (coAuthSupported && channel != null) {
                // 转接模型通道
                ModelChannel channelTransport = HandoffConnMgr.buildChannelTransport(
                        channel, MessageFactoryC.getInstance(), (byte []) HicomApi.pauseFrame.clone());
                // 创建指令接收客户端
                sinkSession = new CoAuthCommandReceiver(channelTransport, 1);

                // 启动会话开始收发消息
                sinkSession.start();
            }
        }
    };

    public static void connectCoAuthService(SinkCoAuthManager manager) {
        if (!manager.coAuthSupported) {
            Logger.info("Handoff-SinkCoAuthManager", "sink not SupportCoAuth.");
            return;
        }
        Logger.info("Handoff-SinkCoAuthManager", "connectCoAuthService");
        CoAuth.getInstance().connectService(manager.context, new ConnectServiceCallback(manager));
    }

    /**
     * Posts msgId with obj to the manager's handler for processing on its looper; without a
     * handler the message is only logged.
     */
    public static void sendMessage(SinkCoAuthManager manager, int msgId, Object obj) {
        Handler currentHandler = manager.handler;
        if (currentHandler != null) {
            Message message = currentHandler.obtainMessage();
            message.what = msgId;
            message.obj = obj;
            manager.handler.sendMessage(message);
        } else {
            String errorMessage = TextHelper.concatStringInt("sendMessageToHandler: obtainMessage get null: msgId ", msgId);
            Log.e("Handoff-SinkCoAuthManager", errorMessage);
        }
    }

    /**
     * Sends errorCode to the peer as an IntMessage1793 over the current session. With no session,
     * nothing is sent or logged.
     */
    public final void sendInitResult(int errorCode) {
        HandoffBase session = sinkSession;
        if (session != null) {
            Logger.info("HANDoff-SinkCoAuthServer", "sendCoAuthServiceInitResult. errorCode: " + errorCode);
            IntMessage1793 resultMessage = new IntMessage1793();
            resultMessage.value = errorCode;
            session.sendResponse(resultMessage);
        }
    }

    /**
     * The singleton is created when this holder class is first initialized, on first access to
     * INSTANCE.
     */
    public static final class SinkCoAuthManagerHolder {
        public static final SinkCoAuthManager INSTANCE = new SinkCoAuthManager();
    }

    public final class CoAuthHandler extends Handler {
        /**
         * Unmodifiable lookup from message what to action. Each consumer is bound to the enclosing
         * manager.
         */
        public final Map<Integer, Consumer<Message>> table =
                Collections.unmodifiableMap(new HashMap<Integer, Consumer<Message>>() {
                    {
                        put(1, new MessageConsumer(SinkCoAuthManager.this, 0));
                        put(2, new MessageConsumer(SinkCoAuthManager.this, 1));
                        put(3, new MessageConsumer(SinkCoAuthManager.this, 2));
                        put(4, new MessageConsumer(SinkCoAuthManager.this, 3));
                    }
                });

        public CoAuthHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e("Handoff-SinkCoAuthManager", "CoAuthHandler get msg null error.");
                return;
            }
            TextHelper.logInfoStringInt("CoAuthHandler handleMessage: ", msg.what, "Handoff-SinkCoAuthManager");

            // A what value with no table entry only logs a warning.
            Consumer<Message> consumer = table.get(msg.what);
            if (consumer != null) {
                consumer.accept(msg);
            } else {
                TextHelper.logWarnBuilderInt(TextHelper.startBuilder("CoAuthHandler Unknown Message "), msg.what,
                        "Handoff-SinkCoAuthManager");
            }
        }
    }
}
