/*
 * Runs file transfers to a peer device over a data path, in two ways: queued requests and direct
 * transfers. Upload and download requests wait in static queues, and a looper-bound handler
 * processes them. Data path and remote server callbacks set state and post messages to that
 * handler. The handler then either requests a server, rebuilds the Wi-Fi P2P link, or releases the
 * data path once both queues are empty. Direct transfers from sockets or channel sessions claim
 * the data path and register in transportMap, one per business type, under the instance lock.
 * Transfer workers report back through the notify methods, which relay to each file's own
 * callback.
 */
package app.handoff2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import channel.Channel;
import channel.ChannelBase;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import handoff4.ChannelConfig;
import app.handoff12.HandoffConnMgr;
import device.DeviceManager2;
import handoff.filetransfer.ConnectionCloser;
import handoff.filetransfer.FileDataTransportUtil;
import handoff.filetransfer.TransferListener;
import app.session.SessionServerManager;
import stream.ByteChannel;
import util.LogUtils;
import util.ServerInfo;

import java.net.Socket;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;

public final class HandoffFileTransport implements FileTransportNotifier {

    /**
     * Looper-bound handler for all queue and server-state work; postMessage drops messages while
     * this is null, so it must be set before any listener fires.
     */
    public FileTransportHandler handler;

    /**
     * Data path callbacks set dataPathConnected on the caller's thread and defer the rest to
     * handler.
     */
    public DataPathListener dataPathListener;

    public RemoteServerListener remoteServerListener;

    /**
     * True from onDataPathReady until the next failure or stop; handlePendingRequests uses it to
     * choose between asking for a server and rebuilding the P2P link.
     */
    public boolean dataPathConnected;

    /**
     * Closer for the latest channel opened by receiveFile or sendFile; each new session overwrites
     * it, and invoking it calls close on that channel.
     */
    public ConnectionCloser sessionInfo;

    /**
     * Active transfer per business type; launch checks and inserts under the instance lock, so a
     * type has at most one entry at a time.
     */
    public ConcurrentHashMap<Integer, TransferListener> transportMap;
    /**
     * Remote server address and port; reset after each finished upload or download and on data
     * path loss, and isConfigured decides whether a server request is resent.
     */
    public ServerInfo shareManager;

    public Context context = null;

    public HandoffConnMgr connectionManager;

    public boolean initialized = false;

    /**
     * Whether the peer takes drag files in batches of 10 per call (feature bit of the drag cast
     * mode), set before each cast-mode send.
     */
    public volatile boolean supportBatchSend = false;

    /**
     * Byte limit of the drag transfer: the free space of the data partition, clamped to 0..16 GiB,
     * set when the peer answers with its transfer port.
     */
    public volatile long transferLimit;

    /**
     * Static, so every instance shares it; the head is removed when an upload result message
     * arrives, and both queues are touched from the handler thread here.
     */
    public static final ArrayDeque<FileInput[]> uploadQueue = new ArrayDeque<>();

    public static final ArrayDeque<FileInput[]> downloadQueue = new ArrayDeque<>();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    public static volatile HandoffFileTransport instance;

    /**
     * Static helper taking the target explicitly; the message carries only what, so arg1, arg2 and
     * obj stay at their defaults.
     */
    public static void postMessage(HandoffFileTransport mgr, int what) {
        if (mgr.handler == null) {
            Log.e(LOG_TAG, "mFileTransportHandler is null");
            return;
        }
        // prepare message
        Message msg = mgr.handler.obtainMessage(what);

        // send message
        mgr.handler.sendMessage(msg);
    }

    private static final String LOG_TAG = "HandoffFileTransport";


    /**
     * Message codes shared by postMessage callers and the handler switch; these values identify
     * messages only within this class.
     */
    private static final int MESSAGE_HANDOFF_P2P_START = 6;
    private static final int MESSAGE_HANDOFF_P2P_FAILED = 7;
    private static final int MESSAGE_HANDOFF_P2P_STOP = 8;
    private static final int MESSAGE_HANDOFF_REMOTESERVER_START = 9;
    private static final int MESSAGE_HANDOFF_REMOTESERVER_STOP = 10;

    private static final int MESSAGE_HANDOFF_FILE_UPLOAD_RESULT = 4;
    private static final int MESSAGE_HANDOFF_FILE_DOWNLOAD_RESULT = 5;

    /**
     * Removed from the handler queue whenever the remote server reports a reset or a state event.
     */
    private static final int MESSAGE_START_TIMEOUT = 13;

    /**
     * Locks on fileTransport, the same monitor as the synchronized instance methods, so launch,
     * cancel and remove never interleave. Returns false on bad input, a missing map or a busy
     * type, and in each of those cases no data path is claimed.
     */
    public static boolean startTransportTask(HandoffFileTransport fileTransport,
            FileInput[] fileInputs, int busiType, FileDataTransportUtil fileUtil) {
        synchronized (fileTransport) {
            LogUtils.logInfo(LOG_TAG, "launchFileTransport busiType = " + busiType);
            if (fileInputs == null || fileInputs[0] == null) {
                Log.e(LOG_TAG, "launchFileTransport fileInputs is invalid !!!");
                return false;
            }
            if (null == fileTransport.transportMap) {
                Log.e(LOG_TAG, "launchFileTransport mFileTransportMap is null !!!");
                return false;
            }
            // Example: two sessions of type 3 open together; the second finds 3 in the map, gets
            // false, and its caller drops its fileUtil and releases its session.
            if (fileTransport.transportMap.containsKey(busiType)) {
                Log.e(LOG_TAG, "launchFileTransport but business type already work !!!");
                return false;
            }

            // The data path is claimed before launch so the transfer starts with the path in use;
            // removeTransport releases it.
            fileTransport.connectionManager.startUseDataPath(busiType);
            fileUtil.launch(fileInputs);
            // Under the lock and after the containsKey check, putIfAbsent always inserts here.
            fileTransport.transportMap.putIfAbsent(busiType, fileUtil);

            return true;
        }
    }

    /**
     * Processes messages on the looper passed in; P2P failure, stop and result handling all run
     * here, one message at a time.
     */
    public final class FileTransportHandler extends Handler {
        public FileTransportHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public void handleMessage(Message msg) {
            Object obj = msg.obj;

            switch (msg.what) {
            case MESSAGE_HANDOFF_P2P_START:
                handleP2PConnected(); //on connection established , start file transport if exist
                break;
            case MESSAGE_HANDOFF_P2P_FAILED:
            case MESSAGE_HANDOFF_P2P_STOP:

                // Failure or stop drops every queued request and the server info; no callback is
                // told from here.
                shareManager.reset();
                uploadQueue.clear();
                downloadQueue.clear();
                break;
            case MESSAGE_HANDOFF_REMOTESERVER_START: // 9
                handleRemoteServerStarted(msg.arg1, msg.arg2);
                break;
            case MESSAGE_HANDOFF_FILE_UPLOAD_RESULT:
                handleFileUploadFinished(msg.arg1);
                break;

            case MESSAGE_HANDOFF_FILE_DOWNLOAD_RESULT:
                handleFileDownloadFinished(msg.arg1);
                break;

            default:
                Log.e(LOG_TAG, "Unknown message what for FileTransportHandler: " + msg.what);
                break;
            }
        }


        /**
         * retCode is only logged. Example: two uploads queued; the first result pops one, resets
         * the server, and handlePendingRequests then sees one left and asks for a server again.
         */
        private void handleFileUploadFinished(int retCode) {
            LogUtils.logInfo(LOG_TAG, "handle MESSAGE_HANDOFF_FILE_UPLOAD_RESULT retCode: " + retCode);

            final FileInput[] poll = uploadQueue.pollFirst();
            if (null == poll) {
                Log.w(LOG_TAG, "current element in M_FILE_UPLOAD_REQUESTS_QUEUE is null");
            }

            // Resetting per request means each queued request triggers a fresh server request
            // before it can proceed.
            shareManager.reset();

            handlePendingRequests();
        }

        private void handleFileDownloadFinished(int retCode) {
            LogUtils.logInfo(LOG_TAG, "handle MESSAGE_HANDOFF_FILE_DOWNLOAD_RESULT retCode " + retCode);

            final FileInput[] poll = downloadQueue.pollFirst();

            if (null == poll) {
                Log.w(LOG_TAG, "current element in M_FILE_UPLOAD_REQUESTS_QUEUE is null");
            }

            shareManager.reset();

            handlePendingRequests();
        }

        /**
         * The two ints are the state and reserved values from onRemoteStateEvent, stored here as
         * the server address and port.
         */
        private void handleRemoteServerStarted(int serverAddress, int serverPort) {
            LogUtils.logInfo(LOG_TAG, "handle MESSAGE_HANDOFF_REMOTESERVER_START");

            // set server info,
            shareManager.setServer(serverAddress, serverPort);

            // With the server now set, this pass takes the configured branch of
            // handlePendingRequests.
            handlePendingRequests();
        }

    }

    /**
     * Lock-free after the first call; the inner null check stops two threads that both saw null
     * from each building an instance.
     */
    public static HandoffFileTransport getInstance() {
        if (instance == null) {
            synchronized (HandoffFileTransport.class) {
                if (instance == null) {
                    instance = new HandoffFileTransport();
                }
            }
        }

        return instance;
    }

    /**
     * While the connection manager is busy, requests stay queued until a later event calls
     * handlePendingRequests.
     */
    private void handleP2PConnected() {
        if (!HandoffConnMgr.getInstance().mIsBusy) {
            handlePendingRequests();
        }
    }

    /**
     * Three outcomes: with both queues empty the data path is released; with the path up, a server
     * is requested unless one is set; with it down, P2P setup restarts.
     */
    public void handlePendingRequests() {
        LogUtils.logInfo(LOG_TAG,
                "handlePendingFileTransferRequest uploadQ " + uploadQueue.size() + " downloadQ " + downloadQueue.size());

        if (!hasPendingRequests()) {
            // Uses the overload keyed by this class rather than by business type, releasing the
            // claim held for queued requests.
            connectionManager.stopUseDataPath(HandoffFileTransport.getInstance().getClass());
            return;
        }

        if (this.dataPathConnected) {

            // When a server is already set, this branch only logs and starts nothing.
            if (shareManager.isConfigured()) {
                LogUtils.logInfo(LOG_TAG, "CyviNorShareManager has delete");
            } else {
                Log.w(LOG_TAG,
                        "handlePendingFileTransferRequest: sendRequestToStartHttpFileServer again");
                // The log labels this a request for the peer to start its file server; the remote
                // server start message then stores the server and runs this method again.
                connectionManager
                        .sendServerControlCommand(3);
            }
        } else {
            Log.w(LOG_TAG, "handlePendingFileTransferRequest: prepareWifiP2pDataPath again");
            // onDataPathReady later posts MESSAGE_HANDOFF_P2P_START, which brings control back
            // here.
            connectionManager.startWifiP2pSetup();
        }
    }

    public boolean hasPendingRequests() {
        return !uploadQueue.isEmpty() || !downloadQueue.isEmpty();
    }


    /**
     * An unknown type is only logged. The map entry and data path are released before cancel is
     * called on the removed listener, all under this lock.
     */
    public synchronized void cancelTransport(int busiType) {
        if (transportMap == null) {
            Log.e(LOG_TAG, "cancelFileTransport but mDmsdpDeviceServiceStateMap is null, businessType = " + busiType);
            return;
        }

        // Only looked up here; removal happens in removeTransport so the path release and map
        // removal stay together.
        final TransferListener remove = transportMap.get(busiType);
        if (remove == null) {
            Log.e(LOG_TAG, "cancelFileTransport but mDmsdpDeviceServiceStateMap don not contain, businessType = " + busiType);
            return;
        }

        removeTransport(busiType);

        // Java monitors are reentrant, so if cancel calls back into removeTransport on this thread
        // it proceeds without blocking.
        remove.cancel();
    }

    @Override
    public synchronized void removeTransport(int businessType) {
        if (transportMap == null) {
            Log.e(LOG_TAG, "removeTransportMap but mDmsdpDeviceServiceStateMap is null, businessType = "
                    + businessType);
            return;
        }

        connectionManager.stopUseDataPath(businessType);
        transportMap.remove(businessType);
    }

    /**
     * Same checks and order as startTransportTask, but it wraps a raw socket in a
     * HandoffFileTransporter and returns nothing, so callers cannot tell a rejected launch.
     */
    public synchronized void launchSocketTransport(FileInput[] fileInputs, int busiType, Socket socket) {
        LogUtils.logInfo(LOG_TAG, "launchFileTransport busiType = " + busiType);
        if (fileInputs == null || fileInputs[0] == null) {
            Log.e(LOG_TAG, "launchFileTransport fileInputs is invalid !!!");
            return;
        }
        if (null == transportMap) {
            Log.e(LOG_TAG, "launchFileTransport mFileTransportMap is null !!!");
            return;
        }
        if (transportMap.containsKey(busiType)) {
            Log.e(LOG_TAG, "launchFileTransport but business type already work !!!");
            return;
        }

        connectionManager.startUseDataPath(busiType);
        HandoffFileTransporter fileTransporter = new HandoffFileTransporter(busiType, socket, context, false);
        fileTransporter.launch(fileInputs);

        transportMap.putIfAbsent(busiType, fileTransporter);
    }

    /**
     * Forwards only codes -1 to -5 and -8; any other code, including 0, is logged and the callback
     * is not called. A null callback returns before any file deletion.
     */
    @Override
    public void notifyResult(int busiType, int retCode, String filePath, FileTransferCallback callback, int action) {
        if (retCode == -1) {
            LogUtils.checkModuleLoggable("HandoffFileTransport");
        }
        if (callback == null) {
            LogUtils.checkModuleLoggable("HandoffFileTransport");
            return;
        }

        switch (retCode) {
        case -1:
        case -2:
        case -3:
        case -4:
        case -5:
        case -8:
            callback.onResult(filePath, retCode, action);
            // Example: retCode -3, action 5, a non-null path: onResult gets (path, -3, 5), then
            // the file at path is deleted.
            if (action == 5) {
                if (filePath == null) {
                    Log.e(LOG_TAG, "deleteFile filePath is null");
                    return;
                }

                final boolean deleted = FileNameUtils.deleteFileSafely(filePath);

                if (deleted) {
                    LogUtils.logInfo(LOG_TAG, "file exists, delete success");
                } else {
                    Log.w(LOG_TAG, "file does not exist, not need to delete");
                }
            }
            break;
        default:
            Log.e(LOG_TAG, "notifyFileTransportResultToCaller. error resultCode : "
                    + retCode);
            break;
        }
    }

    /**
     * 报告文件传输开始
     */
    @Override
    public void notifyStart(FileInput inputFile) {
        // Null input or callback is only logged; the worker gets no error back.
        if (inputFile == null) {
            Log.e(LOG_TAG, "notifyFileTransportStart. inputs[0] is null");
        } else {
            FileTransferCallback callback = inputFile.callback;
            if (callback == null) {
                Log.w(LOG_TAG, "notifyFileTransportStart. callback is null");
            } else {
                callback.onStart(inputFile.path, inputFile.type);
            }
        }
    }

    /**
     * 报告文件传输进度
     */
    @Override
    public void notifyProgress(FileInput inputFile, long totalReadLen, long totalFile, int fileIndex, int fileCount) {

        if (inputFile == null) {
            Log.e(LOG_TAG, "notifyFileTransportProgress. inputs[0] is null");
        } else {
            FileTransferCallback callback = inputFile.callback;
            if (callback == null) {
                Log.w(LOG_TAG, "notifyFileTransportProgress. callback is null");
            } else {
                // Index and count are passed through exactly as the worker reports them.
                callback.onProgress(inputFile.path, totalReadLen, totalFile, fileIndex, fileCount);
            }
        }
    }

    /**
     * 回调传输成功结果
     */
    @Override
    public void notifySuccess(String filePath, int businessType, FileTransferCallback callback, long totalReadLen) {
        if (callback == null) {
            Log.w(LOG_TAG, "notifyFileTransportUtilsSuccess. callback is null");
            return;
        }
        // Arguments keep the order they arrive in.
        callback.onSuccess(filePath, businessType, totalReadLen);
    }

    /**
     * 每成功传输完成单个文件在这里做回调
     */
    @Override
    public void notifySingleSuccess(String filePath, int businessType, FileTransferCallback callback, int fileIndex, long totalReadLen) {
        if (callback == null) {
            Log.w(LOG_TAG, "notifyFileTransportUtilsSingleSuccess. callback is null");
            return;
        }
        // Note the reordering: onSingleSuccess takes fileIndex before businessType.
        callback.onSingleSuccess(filePath, fileIndex, businessType, totalReadLen);
    }


    /**
     * Each callback updates the flag right away and leaves queue handling to the handler thread.
     */
    public final class DataPathListener implements HandoffConnMgr.DataPathListener {

        @Override
        public void onDataPathReady() {
            LogUtils.logInfo(LOG_TAG, "onDataPathConnected ");
            // Set before posting so the handler, when it runs handlePendingRequests, sees the path
            // as connected.
            dataPathConnected = true;

            postMessage(HandoffFileTransport.this, MESSAGE_HANDOFF_P2P_START);
        }

        @Override
        public void onDataPathFailed() {
            LogUtils.logInfo(LOG_TAG, "onDataPathConnectFailed ");
            dataPathConnected = false;
            postMessage(HandoffFileTransport.this, MESSAGE_HANDOFF_P2P_FAILED);
        }

        @Override
        public void onDataPathStopped() {
            LogUtils.logInfo(LOG_TAG, "onDataPathDisconnected ");
            dataPathConnected = false;
            postMessage(HandoffFileTransport.this, MESSAGE_HANDOFF_P2P_STOP);
        }

    }

    /**
     * Remote server events cancel any pending start timeout, then move the work onto the handler
     * thread.
     */
    public final class RemoteServerListener implements HandoffConnMgr.RemoteStateReceiver {

        @Override
        public void onRemoteStateReset() {
            LogUtils.logInfo(LOG_TAG, "onRemoteServerStopped.");
            handler.removeMessages(MESSAGE_START_TIMEOUT);

            postMessage(HandoffFileTransport.this, MESSAGE_HANDOFF_REMOTESERVER_STOP);
        }

        @Override
        public void onRemoteStateEvent(int state, int reserved) {

            LogUtils.logInfo(LOG_TAG, "onRemoteServerStarted.");
            if (handler == null) {
                Log.e(LOG_TAG, "mFileTransportHandler is null");
                return;
            }
            handler.removeMessages(MESSAGE_START_TIMEOUT);

            // prepare message
            Message msg = handler.obtainMessage(MESSAGE_HANDOFF_REMOTESERVER_START);
            // handleRemoteServerStarted passes these on to setServer as address and port.
            msg.arg1 = state;
            msg.arg2 = reserved;

            // send message
            handler.sendMessage(msg);
        }

    }


    /**
     * Opens a server session. On open, the session is recorded in sessionInfo and handed to
     * closeListener, and then the transfer starts. If starting fails, the session manager for
     * hotspotAddress is released. Returns whatever createServerSession returns.
     */
    public boolean receiveFile(ChannelConfig session, final FileInput[] fileInputs, final int busiType,
            final ConnectionCloser.CloseListener closeListener) {
        // Flow: onChannelOpened starts the transfer and installs the data sink; onStatus, onClosed
        // and onReady each end it through releaseTransport.
        return SessionServerManager.createServerSession(session, new ChannelBase.ChannelCallback() {
            // Per session; null means no transfer started here or the session was already
            // released.
            public FileDataTransportUtil fileUtil;

            @Override
            public void onChannelOpened(final Channel channel) {
                LogUtils.logInfo(LOG_TAG, "launchFileReceive onSessionOpened.");
                // Overwrites any earlier session's closer, so only the latest channel can be
                // closed through sessionInfo.
                sessionInfo = channel::close;
                if (null != closeListener) {
                    closeListener.onClosed(sessionInfo);
                }

                fileUtil = new FileDataTransportUtil(busiType, channel, context);
                if (!startTransportTask(HandoffFileTransport.this, fileInputs, busiType, fileUtil)) {
                    // Nulling means releaseTransport skips cancelTransport, so a failed start
                    // cannot cancel another session's running transfer of the same type.
                    fileUtil = null;
                    SessionServerManager.removeManager(session.hotspotAddress);
                    Log.e(LOG_TAG, "receiving file startFileTransport failure.");
                }
                // The sink is installed even after a failed start. Once fileUtil is null,
                // incoming bytes are dropped.
                channel.addSink(new ByteChannel.DataSink() {
                    @Override
                    public void write(byte[] data, int offset, int count) {
                        // 接收数据
                        if (fileUtil != null) {
                            fileUtil.onBytes(data);
                        }
                    }
                });
            }

            @Override
            public void onStatus(int error) {
                // Any status error ends the transfer and files a failure report with fixed codes.
                releaseTransport();
                DftReporter.InstanceHolder.INSTANCE.reportFailInfo(950010001, 9);
            }

            @Override
            public void onClosed() {
                LogUtils.logInfo(LOG_TAG, "launchFileReceive passive close session.");
                releaseTransport();
            }

            @Override
            public void onReady() {
                LogUtils.logInfo(LOG_TAG, "launchFileReceive active close session.");
                releaseTransport();
            }

            // Nulls fileUtil first so the data sink stops forwarding, then, if this session
            // started a transfer, cancelTransport releases the map entry and data path.
            public void releaseTransport() {
                FileDataTransportUtil started = fileUtil;
                fileUtil = null;
                if (started != null) {
                    cancelTransport(busiType);
                }
            }
        });
    }


    /**
     * Mirrors receiveFile with a client session; a null session is logged and nothing is opened.
     * No onStatus override is given here.
     */
    public void sendFile(final ChannelConfig session, final FileInput[] fileInputs, final int busiType,
            final ConnectionCloser.CloseListener closeListener) {
        if (session == null) {
            Log.e(LOG_TAG, "session connect info is null");
            return;
        }
        SessionServerManager.createClientSession(session, new ChannelBase.ChannelCallback() {
            public FileDataTransportUtil fileUtil;

            @Override
            public void onChannelOpened(final Channel channel) {
                sessionInfo = channel::close;
                if (null != closeListener) {
                    closeListener.onClosed(sessionInfo);
                }

                fileUtil = new FileDataTransportUtil(busiType, channel, context);
                if (!startTransportTask(HandoffFileTransport.this, fileInputs, busiType, fileUtil)) {
                    // As in receiveFile, this keeps a busy type's running transfer from being
                    // cancelled when this session closes.
                    fileUtil = null;
                    SessionServerManager.removeManager(session.hotspotAddress);
                    Log.e(LOG_TAG, "sending file startFileTransport failure.");
                }
                // Bytes from the peer reach fileUtil only while it is non-null.
                channel.addSink(new ByteChannel.DataSink() {
                    @Override
                    public void write(byte[] data, int offset, int count) {
                        // 接收数据
                        if (fileUtil != null) {
                            fileUtil.onBytes(data);
                        }
                    }
                });
            }

            @Override
            public void onClosed() {
                Log.e(LOG_TAG, "launchFileSend passive close session.");
                releaseTransport();
            }

            @Override
            public void onReady() {
                LogUtils.logInfo(LOG_TAG, "launchFileSend active close session.");
                releaseTransport();
            }

            // fileUtil is nulled before cancelling, so the sink stops forwarding before the map
            // entry and data path are released.
            public void releaseTransport() {
                FileDataTransportUtil started = fileUtil;
                fileUtil = null;
                if (started != null) {
                    cancelTransport(busiType);
                }
            }
        });
    }

}
