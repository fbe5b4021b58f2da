/*
 * Bridges the sink device's command channel, the local service handler and file receiving through
 * one background handler thread. The channel listener installs a fresh SinkMessageHandler whenever
 * a command channel becomes ready and releases it when that channel drops. SourceHandler uses
 * whichever sinkHandler is current when it answers or forwards messages by their numeric code.
 * Depending on pairing state, code 7 sets up the VelteLioFileTransfer singleton for a socket or a
 * session transfer and starts receiving; its callbacks then deliver file paths to serviceHandler.
 */
package com.huawei.pcassistant.adapter.veltelio;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff2.TextHelper;
import app.handoff12.HandoffConnMgr;
import handoff.filetransfer.FileTransferBase;
import handoff11.HicomApi;
import app.handoff.message.MessageFactoryB;
import handoff4.PadCommonUtils;
import stream.ByteChannel;
import util.LogUtils;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class VelteLioSourceManager {
    public static final String TAG = TextHelper.appendSimpleName(VelteLioSourceManager.class, TextHelper.startBuilder("Handoff-mw-"));
    public static VelteLioSourceManager instance;
    /**
     * Keeps sinkHandler bound to the current command channel: a ready channel replaces it, and
     * losing the matching channel releases it.
     */
    public HandoffConnMgr.ConnListener channelListener = new HandoffConnMgr.ConnListener() {
        @Override
        public final void onCmdChannelDisconnected(HandoffChannel handoffChannel) {
            LogUtils.logInfo(VelteLioSourceManager.TAG, "magic window source manager on dis connect channel  enter");
            SinkMessageHandler currentSinkHandler = VelteLioSourceManager.this.sinkHandler;
            if (currentSinkHandler != null && handoffChannel != null) {
                ByteChannel byteChannel = handoffChannel.channel;
                ModelChannel modelChannel = currentSinkHandler.channel;
                // Only tear down when the lost channel is the one carrying the sink messages
                if (modelChannel != null && modelChannel.hasChannel(byteChannel)) {
                    // Marks the connection as down, then releases and drops the handler. The
                    // SourceHandler's null checks then skip sink sends until a new channel is
                    // ready.
                    VelteLioConnector.getInstance().setConnectionState(false, false);
                    VelteLioSourceManager.this.sinkHandler.release();
                    VelteLioSourceManager.this.sinkHandler = null;
                }
            }
        }

        @Override
        public final void onCmdChannelReady(HandoffChannel handoffChannel) {
            LogUtils.logInfo(VelteLioSourceManager.TAG, "magic window source manager on build channel enter");
            // The earlier handler is released first, so it is not left running alongside the new
            // one.
            if (VelteLioSourceManager.this.sinkHandler != null) {
                VelteLioSourceManager.this.sinkHandler.release();
                VelteLioSourceManager.this.sinkHandler = null;
            }
            ModelChannel modelChannelBuildChannelTransport = HandoffConnMgr.buildChannelTransport(handoffChannel, MessageFactoryB.getInstance(), HicomApi.closeFrame.clone());
            VelteLioSourceManager.this.sinkHandler = new SinkMessageHandler(modelChannelBuildChannelTransport);
            SinkMessageHandler newSinkHandler = VelteLioSourceManager.this.sinkHandler;
            ModelChannel modelChannel = newSinkHandler.channel;
            // Registering the handler as receiver routes incoming sink messages to it. Without a
            // transport nothing is received, though sinkHandler is still set.
            if (modelChannel != null) {
                modelChannel.setReceiver(newSinkHandler);
            }
        }

        @Override
        public final void onPairAddrChanged(String address) {
            LogUtils.logInfo(VelteLioSourceManager.TAG, "magic window source manager on connect channel enter");
        }
    };
    public SinkMessageHandler sinkHandler;
    /**
     * Set from outside. While it is null, code 4 strings are dropped and received-file lists are
     * only logged.
     */
    public VelteLioService.VelteLioHandler serviceHandler;
    public SourceHandler handler = null;

    /**
     * Dispatches by message.what on the manager's own HandlerThread, so the cases run one at a
     * time in queue order.
     */
    public final class SourceHandler extends Handler {
        @Override
        public final void handleMessage(Message message) {
            if (message == null) {
                Log.e(VelteLioSourceManager.TAG, "current msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("VelteLioSourceManager msg.what:"), message.what, VelteLioSourceManager.TAG);
            switch (message.what) {
                case 1: {
                    VelteLioSourceManager manager = VelteLioSourceManager.this;
                    LogUtils.logInfo(VelteLioSourceManager.TAG, "source receive sink support veltelio msg");
                    // The reply is scheduled only when setConnectionState reports success. Any
                    // pending code 6 is removed and one is queued 2000 ms later, so repeated code
                    // 1 messages restart the delay instead of stacking replies.
                    if (VelteLioConnector.getInstance().setConnectionState(false, true)) {
                        manager.handler.removeMessages(6);
                        Handler sourceHandler = manager.handler;
                        sourceHandler.sendMessageDelayed(sourceHandler.obtainMessage(6), 2000L);
                    }
                    break;
                }
                case 2:
                case 3: {
                    VelteLioSourceManager manager = VelteLioSourceManager.this;
                    Object obj = message.obj;
                    SinkMessageHandler currentSinkHandler = manager.sinkHandler;
                    // Codes 2 and 3 carry a string for the sink, which is sent as type 1003. A
                    // non-string or a missing sink handler means the message is dropped silently.
                    if (obj instanceof String && currentSinkHandler != null) {
                        currentSinkHandler.sendToSink(1003, (String) obj);
                    }
                    break;
                }
                case 4: {
                    VelteLioSourceManager manager = VelteLioSourceManager.this;
                    Object obj = message.obj;
                    // Code 4 forwards a string to the service handler as
                    // MESSAGE_MW_RECEIVE_STRING. Anything else, or a null service handler, is
                    // dropped.
                    if (obj instanceof String) {
                        Handler velteLioHandler = manager.serviceHandler;
                        if (velteLioHandler != null) {
                            velteLioHandler.sendMessage(velteLioHandler.obtainMessage(VelteLioService.VelteLioServiceMessage.MESSAGE_MW_RECEIVE_STRING.getMsgCode(), (String) obj));
                        }
                    }
                    break;
                }
                case 5:
                case 6: {
                    VelteLioSourceManager manager = VelteLioSourceManager.this;
                    if (manager.handler != null && manager.sinkHandler != null) {
                        LogUtils.logInfo(VelteLioSourceManager.TAG, "send source magic window register callback result");
                        // Because code 6 is removed first, a code 5 arriving within the 2000 ms
                        // window sends the 1002 reply once and cancels the delayed repeat.
                        manager.handler.removeMessages(6);
                        manager.sinkHandler.sendToSink(1002, "");
                    }
                    break;
                }
                case 7: {
                    Object obj = message.obj;
                    if (!(obj instanceof String)) {
                        Log.e(VelteLioSourceManager.TAG, "receiveFileConnection, but msg not String Obj.");
                        break;
                    }
                    String content = (String) obj;
                    HandoffPairConnManager handoffPairConnManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
                    // While pairing, the transfer uses a session (channel type 2) with the paired
                    // device under a fixed session name. Otherwise it uses a socket (channel type
                    // 1) on the data path address.
                    if (handoffPairConnManager.isPairing) {
                        FileTransferBase fileTransfer = VelteLioFileTransfer.getInstance();
                        String pairedDeviceId = handoffPairConnManager.pairedDeviceId;
                        fileTransfer.sessionName = "com.huawei.pcassistant.file-transfer-session-business-type-8";
                        fileTransfer.clientDeviceId = pairedDeviceId;
                        fileTransfer.channelType = 2;
                    } else {
                        FileTransferBase fileTransfer = VelteLioFileTransfer.getInstance();
                        fileTransfer.localIp = HandoffConnMgr.getInstance().mDataPathAddr;
                        fileTransfer.channelType = 1;
                    }
                    VelteLioFileTransfer velteLioFileTransfer = VelteLioFileTransfer.getInstance();
                    LogUtils.logInfo(VelteLioFileTransfer.TAG, "prepareAndReceiveFiles ... ");
                    try {
                        // msg_type becomes the key of the received-path map. If the JSON lacks it
                        // or cannot be parsed, msgType keeps its previous value.
                        velteLioFileTransfer.msgType = new JSONObject(content).getInt("msg_type");
                    } catch (JSONException e) {
                        Log.e(VelteLioFileTransfer.TAG, "get send file names json error");
                    }
                    int channelType = velteLioFileTransfer.channelType;
                    if (channelType == 1) {
                        // A socket transfer needs a local address. Without one, nothing is started
                        // and no reply is sent.
                        if (TextUtils.isEmpty(velteLioFileTransfer.localIp)) {
                            LogUtils.logInfo(VelteLioFileTransfer.TAG, "sDeviceLocalIp is null");
                            break;
                        }
                        // Starts listening on localIp with a ServerSocketCallback built around
                        // this transfer.
                        velteLioFileTransfer.startReceiveThread(velteLioFileTransfer.localIp, new ServerSocketCallback(velteLioFileTransfer));
                        break;
                    }
                    if (channelType == 2) {
                        VelteLioSourceManager manager = VelteLioSourceManager.getInstance();
                        String sessionName = velteLioFileTransfer.sessionName;
                        String clientDeviceId = velteLioFileTransfer.clientDeviceId;
                        if (manager.handler == null) {
                            Log.e(VelteLioSourceManager.TAG, "sendConnectionMsg, get mHandler null error.");
                        } else {
                            JSONObject jSONObject = new JSONObject();
                            try {
                                jSONObject.put("session_name", sessionName);
                                jSONObject.put("client_device_id", clientDeviceId);
                                // storage_value reports the free space on external storage along
                                // with the session details.
                                jSONObject.put("storage_value", PadCommonUtils.getAvailableStorageSpace(Environment.getExternalStorageDirectory().toString()));
                                Handler sourceHandler = manager.handler;
                                // Code 3 is posted to this same handler, so the JSON reaches the
                                // sink as a 1003 message only after this case returns, which is
                                // after receiveFileBySession below has been called.
                                sourceHandler.sendMessage(sourceHandler.obtainMessage(3, jSONObject.toString()));
                            } catch (JSONException e) {
                                Log.e(VelteLioSourceManager.TAG, "sendConnectionMsg, get JSONException");
                            }
                        }
                        // The session receive starts even when the connection message could not be
                        // queued. Results arrive in a new ReceiveFileCallback bound to this
                        // transfer.
                        velteLioFileTransfer.receiveFileBySession(velteLioFileTransfer.sessionName, velteLioFileTransfer.clientDeviceId, velteLioFileTransfer.buildFileParams(velteLioFileTransfer.new ReceiveFileCallback()));
                        break;
                    }
                    Log.e(VelteLioFileTransfer.TAG, "not support channel type for transfer file.");
                    break;
                }
                default: {
                    Log.w(VelteLioSourceManager.TAG, "unknow msg type");
                    break;
                }
            }
        }

        /**
         * The looper decides which thread handleMessage runs on, and the manager passes its own
         * HandlerThread's looper.
         */
        public SourceHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * The source handler runs on its own thread; the channel listener follows the command channel
     * to the sink from creation on.
     */
    private VelteLioSourceManager() {
        HandlerThread handlerThread = new HandlerThread("VelteLioSourceManager");
        handlerThread.start();
        handler = new SourceHandler(handlerThread.getLooper());
        HandoffConnMgr.getInstance().registerConnListener(channelListener);
    }

    /**
     * Lazily builds the single manager. Only the first call starts the handler thread and
     * registers the channel listener, and synchronized keeps concurrent first calls from doing
     * this twice.
     */
    public static synchronized VelteLioSourceManager getInstance() {
        if (instance == null) {
            instance = new VelteLioSourceManager();
        }
        return instance;
    }
}
