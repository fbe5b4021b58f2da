/*
 * Manages the sink side of a command channel, keeping one SinkMessageHandler over the current
 * channel and pushing outgoing work onto a private handler thread. Callbacks registered with
 * HandoffSinkConnManager drive the lifecycle. A state change rebuilds the wrapper, and a business
 * connection subscribes to data-path events. A completed data path checks reflectively for
 * platform sink support and, if present, queues message 1. A disconnect of the held channel
 * releases the wrapper and unsubscribes. SinkHandler then sends support notices, file-transfer
 * setup, typed messages and raw JSON over the current channel.
 */
package handoff.sink2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.continuity.SinkContinuityManager;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.message.MessageFactoryB;
import app.handoff.message.TypedIntStringMessage260;
import app.handoff.message.TypedMessage;
import app.handoff2.TextHelper;
import app.handoff12.HandoffConnMgr;

import com.huawei.pcassistant.adapter.veltelio.VelteLioConnector;
import com.huawei.pcassistant.adapter.veltelio.VelteLioFileTransfer;
import com.huawei.pcassistant.adapter.veltelio.SinkMessageHandler;
import com.huawei.pcassistant.adapter.sinkadapter.connection.CmdChannelReceiver;
import com.huawei.pcassistant.adapter.sinkadapter.connection.CompletionCallback;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;

import handoff11.HicomApi;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

import stream.ByteChannel;

import util.LogUtils;

public final class HandoffSinkManager {
    public static final String logTag = TextHelper.appendSimpleName(HandoffSinkManager.class,
            TextHelper.startBuilder("Handoff-mw-"));
    /**
     * Lazily created singleton; getInstance is synchronized on the class, so concurrent first
     * calls create only one instance.
     */
    public static HandoffSinkManager instance;
    /**
     * Current channel wrapper. It is replaced on each channel state change and is null between a
     * disconnect and the next build, so every user checks it for null.
     */
    public SinkMessageHandler velteLioChannel;
    /**
     * Handler bound to the dedicated thread started in the constructor.
     */
    public SinkHandler handler;
    /**
     * The business-connected callback registers for data-path events, the state-change callback
     * builds the channel, and the disconnected callback tears it down.
     */
    public CmdChannelReceiver channelCallback = new CmdChannelReceiver() {
        @Override
        public final void onBusinessChannelConnected() {
            LogUtils.logInfo(logTag, "magic window sink manager on connect channel enter");
            // dataPathCallback is registered here and only removed again when the held channel
            // disconnects.
            HandoffSinkConnManager.getInstance().registerDataPathStateReceiver(dataPathCallback);
        }

        @Override
        public final void onCmdChannelStateChanged(HandoffChannel data, String deviceId) {
            LogUtils.logInfo(logTag, "magic window sink manager on build channel enter ");
            // Any previous wrapper is released first, so only one channel wrapper stays live.
            if (velteLioChannel != null) {
                velteLioChannel.release();
                velteLioChannel = null;
            }

            // The close frame array is cloned, so the transport gets its own copy of the shared
            // static bytes.
            ModelChannel tlvTransport = HandoffConnMgr.buildChannelTransport(
                    data, MessageFactoryB.getInstance(), HicomApi.closeFrame.clone());
            velteLioChannel = new SinkMessageHandler(tlvTransport);
            // The wrapper registers itself as the receiver of its own channel, so inbound messages
            // reach it; a wrapper built without a channel gets no receiver.
            if (velteLioChannel.channel != null) {
                velteLioChannel.channel.setReceiver(velteLioChannel);
            }
        }

        @Override
        public final void onCmdChannelDisconnected(HandoffChannel data) {
            LogUtils.logInfo(logTag, "magic window sink manager on channel disconncet enter");
            // Only a disconnect of the channel this wrapper holds tears it down; events for other
            // channels, or with null data, are ignored.
            if (velteLioChannel != null && data != null) {
                boolean flag = false;
                ByteChannel myChannel = data.channel;
                if (velteLioChannel.channel != null
                        && velteLioChannel.channel.hasChannel(myChannel)) {
                    flag = true;
                }
                if (flag) {
                    velteLioChannel.release();
                    velteLioChannel = null;
                    // The connector's second state flag goes false here, and handler message 3
                    // sets it back to true.
                    VelteLioConnector.getInstance().setConnectionState(true, false);
                    HandoffSinkConnManager connManager = HandoffSinkConnManager.getInstance();
                    LogUtils.logInfo("handoff Sink BtConnMgr", "unregisterDataPathStateReceiver");
                    // After this removal, data-path completions are not seen again until a later
                    // business connection re-registers the callback.
                    synchronized (connManager.dataPathStateReceivers) {
                        connManager.dataPathStateReceivers.remove(dataPathCallback);
                    }
                }
            }
        }
    };
    public CompletionCallback dataPathCallback = new CompletionCallback() {
        @Override
        public final void onComplete() {
            LogUtils.logInfo(logTag, "magic window sink manager on onDataPathConnected");
            VelteLioConnector.getInstance();
            // The platform class is looked up reflectively through this class loader, so devices
            // without it simply report no support.
            ClassLoader classLoader = VelteLioConnector.class.getClassLoader();
            boolean isSupportVelteLioSink = false;
            if (classLoader != null) {
                try {
                    Object result = classLoader.loadClass("com.huawei.android.magicwin.HwVelteLioManagerEx")
                            .getMethod("isSupportVelteLioSink").invoke(null);
                    // A non-Boolean result, like each caught exception below, leaves support at
                    // false.
                    if (result instanceof Boolean) {
                        isSupportVelteLioSink = (Boolean) result;
                    }
                    LogUtils.logInfo(VelteLioConnector.TAG,
                            "the method isSupportVelteLio return is :" + isSupportVelteLioSink);
                } catch (ClassNotFoundException e) {
                    Log.e(VelteLioConnector.TAG,
                            TextHelper.startBuilder("HwVelteLioManager ClassNotFoundException ")
                                    .append(e.getMessage()).toString());
                } catch (NoSuchMethodException e) {
                    Log.e(VelteLioConnector.TAG,
                            TextHelper.startBuilder("isSupportVelteLioSink NoSuchMethodException ")
                                    .append(e.getMessage()).toString());
                } catch (IllegalAccessException e) {
                    Log.e(VelteLioConnector.TAG,
                            TextHelper.startBuilder("isSupportVelteLio IllegalAccessException ")
                                    .append(e.getMessage()).toString());
                } catch (InvocationTargetException e) {
                    // InvocationTargetException wraps the exception thrown by the invoked method,
                    // so the message of that target exception is logged.
                    Log.e(VelteLioConnector.TAG,
                            TextHelper.startBuilder("isSupportVelteLio InvocationTargetException ")
                                    .append(e.getTargetException().getMessage()).toString());
                }
            }
            // Message 1 is queued only when the sink is supported and business continuity is not
            // active, and the send itself happens on the handler thread.
            if (isSupportVelteLioSink && !SinkContinuityManager.getInstance().businessContinue) {
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }
        }
    };

    public final class SinkHandler extends Handler {
        public SinkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(logTag, "current msg is null");
                return;
            }

            TextHelper.logDebugBuilderInt(TextHelper.startBuilder(
                    "VelteLioSourceManager msg.what:"), msg.what, logTag);

            // Code 1 sends the support notice, 2 a typed message, 3 updates connector state, 4
            // starts a file transfer and 5 forwards raw JSON; other codes are logged.
            switch (msg.what) {
                case 4:
                    handleCreateSendFileConnection(msg);
                    break;

                case 1:
                    if (velteLioChannel != null) {
                        velteLioChannel.sendToSink(1001, "device_support");
                    }
                    break;

                case 2:
                    handleSendVelteLioData(msg);
                    break;

                case 5:
                    handleSendAllMessage(msg);
                    break;

                case 3:
                    LogUtils.logInfo(logTag, "sink notify magic window communication");
                    VelteLioConnector.getInstance().setConnectionState(true, true);
                    break;

                default:
                    Log.w(logTag, "unknow msg type");
                    break;
            }
        }

        private void handleCreateSendFileConnection(Message msg) {
            // msg.obj must be a non-empty JSON string; anything else is logged and dropped.
            if (!(msg.obj instanceof String)) {
                Log.e(logTag, "createSendFileConnection, but msg obj not String.");
                return;
            }
            String data = (String) msg.obj;
            if (TextUtils.isEmpty(data)) {
                Log.e(logTag, "createSendFileConnection, but msg string null.");
                return;
            }
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(data);
            } catch (JSONException e) {
                Log.e(logTag, "createSendFileConnection parse json error");
                return;
            }
            long sourceStorage = jsonObject.optLong("storage_value", -1);
            // -1 means the source did not report its storage.
            if (sourceStorage != -1
                    && sourceStorage < VelteLioFileTransfer.getInstance().getTotalLength()) {
                Log.e(logTag, "source device has not enough storage.");
            } else {
                // In session mode the transfer uses session_name and the connection manager's
                // remote device id. Otherwise it connects to socket_ip and socket_port, which
                // default to an empty string and 0 when absent.
                if (HandoffSinkConnManager.getInstance().pcPadSessionMode) { // session transfer
                    VelteLioFileTransfer.getInstance().sendFileBySession(
                            jsonObject.optString("session_name"),
                            HandoffSinkConnManager.getInstance().remoteDeviceId);
                } else {
                    VelteLioFileTransfer.getInstance().sendFileBySocket(
                            jsonObject.optInt("socket_port"), jsonObject.optString("socket_ip"));
                }
            }
        }

        private void handleSendVelteLioData(Message msg) {
            if (!(msg.obj instanceof String)) {
                return;
            }
            String jsonStr = (String) msg.obj;
            // getInt and getString throw when msg_type or msg_content is missing, so both keys are
            // required, and a parse failure is only logged.
            try {
                JSONObject object = new JSONObject(jsonStr);
                int messageType = object.getInt("msg_type");
                String messageStr = object.getString("msg_content");

                if (velteLioChannel != null) {
                    // The JSON's type and content become the extra int and the text of the typed
                    // message sent on the channel.
                    TypedMessage serviceNotify = new TypedIntStringMessage260();
                    serviceNotify.extraInt = messageType;
                    serviceNotify.text = messageStr;
                    if (velteLioChannel.channel != null) {
                        velteLioChannel.channel.send(serviceNotify);
                    }
                }
            } catch (JSONException e) {
                Log.e(logTag, "get json content error");
            }
        }

        private void handleSendAllMessage(Message msg) {
            if (!(msg.obj instanceof String)) {
                return;
            }
            String jsonStr = (String) msg.obj;
            // The JSON string is forwarded unparsed, and it is dropped if no channel wrapper
            // exists yet.
            if (velteLioChannel != null) {
                velteLioChannel.sendToSink(1004, jsonStr);
            }
        }
    }

    private HandoffSinkManager() {
        // Field initialisers have already created both callbacks, so channelCallback is complete
        // before it is registered below.
        HandlerThread handlerThread = new HandlerThread("HandoffSinkManager");
        handlerThread.start();
        // getLooper waits until the started thread has prepared its looper, so all SinkHandler
        // work runs on that thread rather than the caller's.
        handler = new SinkHandler(handlerThread.getLooper());
        HandoffSinkConnManager.getInstance().registerCmdChannelStateReceiver(channelCallback);
    }

    public static synchronized HandoffSinkManager getInstance() {
        if (instance == null) {
            instance = new HandoffSinkManager();
        }
        return instance;
    }
}
