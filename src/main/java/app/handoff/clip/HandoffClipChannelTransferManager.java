/*
 * Moves a clipboard payload between devices over a TCP socket, driven by control packets sent
 * through bleTransport and by one background handler thread. A caller records a task with
 * setTransferStatusAndData: status 1 with bytes to send, or status 2 with a length to receive.
 * Handler messages 1 and 4 call handlePendingTransferRequest, which posts SendRunnable or
 * ReceiveRunnable once dataPathConnected is true and the server address is set. Each runnable sets
 * status 3 on success and schedules message 3. Message 3 leads through finishTransfer to
 * completeTransfer, which resets the state, notifies the peer and releases sendDoneLatch.
 */
package app.handoff.clip;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.handoff.dfx.BdReporter;
import app.handoff2.TextHelper;
import app.handoff.service.ServiceCallback;
import session.SessionConfig;

import model.ConfigEntry;

import protocol.AckMessage;
import protocol.EmptyMessageSevenSeven;
import protocol.LevelMessage;
import protocol.OffsetMessage;

import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import util.LogUtils;
import util.ServerInfo;

public final class HandoffClipChannelTransferManager {
    /**
     * Receives every outgoing control packet (init request, status notify, ack, error event) and
     * the connect, disconnect and progress signals.
     */
    public ServiceCallback bleTransport;
    /**
     * Taken only inside setTransferStatusAndData, so the check-and-set of a new task there happens
     * as one step.
     */
    public final Object statusLock = new Object();
    public final Object dataLock = new Object();
    // 记录服务器端监听信息。
    public ServerInfo sessionServer = null;
    /**
     * Not assigned in this class; handlePendingTransferRequest returns early until another
     * component sets it true.
     */
    public boolean dataPathConnected = false;
    // 记录当前传输状态。
    public int transferStatus = 0;
    // 记录传输结果。
    public boolean lastTransferResult = false;
    // 用于启动nb channel transport 线程。
    public HandlerThread transferThread = null;
    /**
     * Runnables, timeouts and finish messages are all queued on this one handler, so they run one
     * after another on transferThread.
     */
    public TransferHandler syraTecHandler = null;
    /**
     * Must be a HandoffClipChannelManager, because readData casts it to that type to hand over the
     * received bytes.
     */
    public DataReceiveListener dataListener = null;
    /**
     * Counted down and replaced at the end of each completeTransfer, so a waiter is released once
     * per finished transfer; it is volatile so that waiting threads see the replacement.
     */
    public volatile CountDownLatch sendDoneLatch = new CountDownLatch(1);
    public CountDownLatch recvDoneLatch = new CountDownLatch(1);
    public boolean started = false;
    /**
     * Set from the session config's device id only when that id is non-empty.
     */
    public String serverName = "";
    /**
     * Null when built with the one-argument constructor; the uses shown here check for null, so
     * the socket path works without it.
     */
    public HandoffClipSyraTecManager syraTecManager;

    /**
     * Empty type; SessionListener casts instances to ChannelCallbackAdapter to reach its channel.
     */
    public interface TransferCallback {
    }

    /**
     * Empty type; receivers cast instances to HandoffClipChannelManager to deliver data.
     */
    public interface DataReceiveListener {
    }

    public Socket sendSocket = null;
    public Socket receiveSocket = null;
    /**
     * Non-null while a send task (status 1) is recorded; completeTransfer reads this to choose
     * which status notification to send.
     */
    public byte[] pendingData = null;
    /**
     * Non-zero while a receive task (status 2) is recorded; ReceiveRunnable refuses to run while
     * it is 0.
     */
    public int expectedRecvLength = 0;

    /**
     * Runs on the handler thread, connects to the recorded server and streams pendingData.
     */
    public final class SendRunnable implements Runnable {
        public String host;
        public int port;

        public SendRunnable(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * Writes pendingData in chunks of at most 64 KiB and shrinks the last chunk to what
         * remains. For 150000 bytes the writes are 65536, 65536 and 18928.
         */
        public final void writeData(final OutputStream outputStream) throws IOException {
            int bufferSize = 65536;
            int hasSendLength = 0;
            boolean isSendEnd = false;
            int totalNeedSendLength = pendingData.length;
            while (!isSendEnd) {
                // When the next full chunk would reach or pass the end, the chunk size becomes the
                // remainder, so the copy stays inside the array.
                if (hasSendLength + bufferSize >= totalNeedSendLength) {
                    bufferSize = totalNeedSendLength - hasSendLength;
                }
                final byte[] cacheData = new byte[bufferSize];
                System.arraycopy(pendingData, hasSendLength, cacheData, 0, bufferSize);
                outputStream.write(cacheData);
                hasSendLength += bufferSize;
                isSendEnd = hasSendLength == totalNeedSendLength;
            }
            TextHelper.logDebugStringInt("SendRunnable - Send finish. hasSendLength = ", hasSendLength,
                    "HandoffClipChannelTransferManager");
        }

        @Override
        public final void run() {
            LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
            // With nothing to send, it returns without opening a socket and without scheduling
            // message 3.
            if (pendingData == null || pendingData.length == 0) {
                Log.w("HandoffClipChannelTransferManager", "SendRunnable - Send data failed, the data is null");
                return;
            }
            sendSocket = HandoffClipChannelTransferManager.connectSocket(HandoffClipChannelTransferManager.this,
                    this.host, this.port);
            // connectSocket has already made three attempts. Error event 1 reports a connect
            // failure, and this path schedules no finish message.
            if (sendSocket == null) {
                Log.w("HandoffClipChannelTransferManager", "(debugcomm) Send failed. Socket init failed");
                postClipboardTransferEvent(1);
                return;
            }
            try (OutputStream outputStream = sendSocket.getOutputStream()) {
                writeData(outputStream);
                outputStream.flush();
                // finishTransfer reads status 3 as success.
                transferStatus = 3;
            } catch (IOException ioe) {
                Log.w("HandoffClipChannelTransferManager", "SendRunnable - Exception occurred while sending data");
                // The status stays 1, so the scheduled finish reports failure.
                postClipboardTransferEvent(2);
            } finally {
                // Replaces any earlier message 3 with a new one five seconds out, so
                // finishTransfer runs once for this attempt whether it worked or not.
                syraTecHandler.removeMessages(3);
                syraTecHandler.sendEmptyMessageDelayed(3, 5000L);
                closeSocket(sendSocket);
                sendSocket = null;
            }
        }
    }

    public final class ReceiveRunnable implements Runnable {
        public String host;
        public int port;

        public ReceiveRunnable(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * Reads exactly expectedRecvLength bytes into one array. Each read asks for at most 64 KiB
         * and may return fewer, so progress follows the actual count. The data is passed on only
         * if every byte arrived; an early end of stream leaves status 2, so the finish counts as
         * failed.
         */
        public final void readData(final InputStream inputStream) throws IOException {
            int bufferSize = 65536;
            int acturalRecvlength = -1;
            boolean isRecvEnd = false;
            int totalNeedRecvLength = expectedRecvLength;
            final byte[] totalRecvData = new byte[totalNeedRecvLength];
            int hasRecvrLength = 0;
            while (!isRecvEnd) {
                // The request shrinks to the bytes still missing. With 100000 expected and 65536
                // already read, the next read asks for 34464.
                if (hasRecvrLength + bufferSize >= totalNeedRecvLength) {
                    bufferSize = totalNeedRecvLength - hasRecvrLength;
                }
                final byte[] receiver = new byte[bufferSize];
                acturalRecvlength = inputStream.read(receiver);
                // -1 means the peer closed the stream early; the partial array is dropped.
                if (acturalRecvlength < 0) {
                    Log.w("HandoffClipChannelTransferManager", TextHelper.concatStringInt(
                            "ReceiveRunnable - Unexpected end. acturalRecvlength = ", acturalRecvlength));
                    break;
                }
                System.arraycopy(receiver, 0, totalRecvData, hasRecvrLength, acturalRecvlength);
                hasRecvrLength += acturalRecvlength;
                isRecvEnd = hasRecvrLength == totalNeedRecvLength;
            }
            TextHelper.logDebugFiveParts("ReceiveRunnable - Receive from socket end. totalNeedRecvLength = ",
                    totalNeedRecvLength, " hasRecvrLength = ", hasRecvrLength, "HandoffClipChannelTransferManager");
            if (hasRecvrLength == totalNeedRecvLength) {
                DataReceiveListener listener = dataListener;
                if (listener != null) {
                    ((HandoffClipChannelManager) listener).clipboardManager.onDataReceived(totalRecvData, totalNeedRecvLength);
                }
                // Set only after full delivery, so finishTransfer reports success.
                transferStatus = 3;
            }
        }

        @Override
        public final void run() {
            LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
            // A zero length means no receive was recorded, so no socket is opened.
            if (expectedRecvLength == 0) {
                Log.w("HandoffClipChannelTransferManager", "ReceiveRunnable - Receive data failed, receiver array is not initial.");
                return;
            }
            receiveSocket = HandoffClipChannelTransferManager.connectSocket(HandoffClipChannelTransferManager.this,
                    this.host, this.port);
            if (receiveSocket == null) {
                Log.w("HandoffClipChannelTransferManager", "(debugcomm) Receive failed. Socket init failed");
                postClipboardTransferEvent(1);
                return;
            }
            try (InputStream inputStream = receiveSocket.getInputStream()) {
                // connectSocket set a 5-second read timeout, so a stalled peer ends here with an
                // IOException, which posts error event 2.
                readData(inputStream);
            } catch (IOException ioe) {
                Log.w("HandoffClipChannelTransferManager", "ReceiveRunnable - exception occurred while sending data");
                postClipboardTransferEvent(2);

            } finally {
                // Schedules the same delayed message 3 as the send path, so the receive is also
                // finished after five seconds.
                syraTecHandler.removeMessages(3);
                syraTecHandler.sendEmptyMessageDelayed(3, 5000L);
                closeSocket(receiveSocket);
                receiveSocket = null;
            }
        }
    }

    public final class TransferHandler extends Handler {
        public TransferHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public final void handleMessage(Message message) {
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("ghy handleMessage msg = "), message.what,
                    "HandoffClipChannelTransferManager");
            // Message 1 carries the server address in arg1/arg2 and then retries the pending task.
            // Message 4 only retries. Messages 3, 5 and 6 finish the transfer. Message 2 is the
            // five-second timeout armed while waiting for the remote side.
            switch (message.what) {
                case 1:
                    sessionServer.setServer(message.arg1, message.arg2);
                    handlePendingTransferRequest(HandoffClipChannelTransferManager.this);
                    break;
                case 3:
                case 5:
                case 6:
                    finishTransfer(HandoffClipChannelTransferManager.this);
                    break;
                case 4:
                    handlePendingTransferRequest(HandoffClipChannelTransferManager.this);
                    break;
                case 2:
                    // A timeout while a send or receive is still pending posts error event 0
                    // before the transfer finishes as failed.
                    if (transferStatus == 1 || transferStatus == 2) {
                        postClipboardTransferEvent(0);
                    }
                    finishTransfer(HandoffClipChannelTransferManager.this);
                    break;
                case 7:
                    bleTransport.onConnect();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Socket-only setup: no session server is registered and syraTecManager stays null.
     */
    public HandoffClipChannelTransferManager(ServiceCallback bleTransport) {
        this.bleTransport = bleTransport;
        // The handler must exist before anything posts to it, so the thread is started first.
        startHandlerThread();
        this.sessionServer = new ServerInfo();
    }

    /**
     * Also creates the session manager and registers a session server. Its SessionListener
     * receives bytes over the session path instead of a socket.
     */
    public HandoffClipChannelTransferManager(ServiceCallback bleTransport, SessionConfig sessionConfig) {
        this.bleTransport = bleTransport;
        startHandlerThread();
        if (!TextUtils.isEmpty((String) sessionConfig.deviceId)) {
            serverName = (String) sessionConfig.deviceId;
        }
        sessionServer = new ServerInfo();
        syraTecManager = new HandoffClipSyraTecManager(sessionConfig);

        Log.i("HandoffClipSyraTecManager", "createSessionServer!");
        // The result is only logged; a failing code does not stop construction.
        int result = SessionService.createSessionServer("com.huawei.pcassistant",
                "com.huawei.pcassistant.clipboard", new SessionListener(syraTecManager));
        TextHelper.logInfoStringInt("createSessionServer result :", result, "HandoffClipSyraTecManager");
    }

    /**
     * HandlerThread.getLooper waits until the started thread has created its looper, so the
     * handler is bound to transferThread.
     */
    public final void startHandlerThread() {
        transferThread = new HandlerThread("ZenleNexTransport");
        transferThread.start();
        Looper threadLooper = transferThread.getLooper();
        if (threadLooper != null) {
            syraTecHandler = new TransferHandler(threadLooper);
        }
    }

    /*
     * Thread receive or send Data must through this function.
     *   return: null means init failed.
     * */
    public static Socket connectSocket(HandoffClipChannelTransferManager manager, String host, int port) {
        // Makes up to three attempts, each with a one-second connect timeout. A failed socket is
        // closed before the next try, and null comes back after the third failure. The 5-second
        // read timeout set here governs the runnables' reads.
        int retryTimes = 3;
        while (retryTimes-- > 0) {
            Socket newSocket = null;
            try {
                newSocket = new Socket();
                final InetSocketAddress socketAddress = new InetSocketAddress(host, port);
                newSocket.setTcpNoDelay(true);
                newSocket.setSoTimeout(5000);
                newSocket.setSoLinger(false, 0);
                newSocket.connect(socketAddress, 1000);
                LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
            } catch (IOException ioe) {
                Log.w("HandoffClipChannelTransferManager", TextHelper
                        .appendExceptionMessage(ioe, TextHelper
                                .startBuilder("Init socket exception occurred, ")));
                manager.closeSocket(newSocket);
                continue;
            }
            return newSocket;
        }
        return null;
    }

    /**
     * Accepts null; close errors are logged and swallowed so that finally blocks carry on.
     */
    public final void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ioe) {
                Log.w("HandoffClipChannelTransferManager", TextHelper
                        .appendExceptionMessage(ioe, TextHelper
                                .startBuilder("cancelSocket - Socket close error. ")));
            }
        }
    }

    /**
     * Arms the five-second timeout message 2 before asking the peer. If
     * handlePendingTransferRequest does not start a task in time, handleMessage ends the transfer.
     */
    public final void sendTransferInitRequest() {
        syraTecHandler.removeMessages(2);
        syraTecHandler.sendEmptyMessageDelayed(2, 5000L);
        bleTransport.onDisconnect();
        Log.e("HandoffClipChannelTransferManager", "send HANDOFF_ZENLENEX_BIZ_TRANSFER_INIT_REQUEST by ble.");
        EmptyMessageSevenSeven mTransferRequest = new EmptyMessageSevenSeven();
        bleTransport.onPacket(mTransferRequest);
    }

    /**
     * completeTransfer sends 1 after a send task and 0 after a receive task.
     */
    public final void sendTransferStatusRequest(int transferType) {
        LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
        LevelMessage mTransferStatusNotify = new LevelMessage();
        mTransferStatusNotify.value = transferType;
        bleTransport.onPacket(mTransferStatusNotify);
    }

    public final void sendTransferAck(boolean isSuccess) {
        AckMessage ack = new AckMessage();
        // 0 acknowledges success and -4 signals failure.
        ack.code = isSuccess ? 0 : -4;
        LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
        bleTransport.onPacket(ack);
    }

    /**
     * Sends the error code to the peer and reports it locally. The report category follows the
     * current status: status 1 and status 2 each get their own category, and any other status
     * reports as default.
     */
    public final void postClipboardTransferEvent(int errNumber) {
        OffsetMessage mClipboardNBErrorEvent = new OffsetMessage();
        mClipboardNBErrorEvent.value = errNumber;
        LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
        bleTransport.onPacket(mClipboardNBErrorEvent);

        // 传输相关数据上报
        ConfigEntry clipboardErrorInfo = new ConfigEntry();
        clipboardErrorInfo.mPriority = errNumber;
        clipboardErrorInfo.mCategory = (transferStatus == 1)
                ? "clipboard_data_phone"
                : ((transferStatus == 2)
                ? "clipboard_data_windows" : "default");
        BdReporter.getInstance().reportNbClipboardFailure(clipboardErrorInfo);
    }

    /**
     * Starts the recorded task only when the status is 1 or 2, dataPathConnected is true and the
     * server address is set. Otherwise it returns, and messages 1 and 4 call it again later.
     */
    public static void handlePendingTransferRequest(HandoffClipChannelTransferManager manager) {
        TextHelper.logDebugBuilderInt(new StringBuilder()
                .append("ghy handlePendingTransferRequest - START mIsWatingSend =")
                .append(manager.pendingData != null)
                .append(" mIsWaitingReceiver=")
                .append(manager.expectedRecvLength != 0)
                .append(" mIsDataPathConnected = ")
                .append(manager.dataPathConnected)
                .append(" isServerStarted = ")
                .append(manager.sessionServer.isConfigured())
                .append(" mCurrentTransferStatus="),
                manager.transferStatus, "HandoffClipChannelTransferManager");

        if (manager.transferStatus == 0) {
            LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
            return;
        }
        // 当transferStatus非初始默认状态，表示有数据需要传输，
        // 此时 serverIp不为空 且 mIsDataPathConnected为true，启动传输。
        if (!manager.dataPathConnected) {
            return;
        }
        // 若传输时server端未起。
        if (!manager.sessionServer.isConfigured()) {
            // Re-arms the timeout and reports progress so the remote server can start; message 1
            // then brings its address.
            LogUtils.logInfo("HandoffClipChannelTransferManager", "Request remote server start.");
            manager.syraTecHandler.removeMessages(2);
            manager.syraTecHandler.sendEmptyMessageDelayed(2, 5000L);
            manager.bleTransport.onProgress(1, 0, 6);
            return;
        }
        int taskType = manager.transferStatus;
        LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
        // The runnable now owns the finish through message 3, so the wait timeout is cancelled.
        manager.syraTecHandler.removeMessages(2);
        if (taskType == 1) {
            manager.syraTecHandler.post(manager.new SendRunnable(manager.sessionServer.getServerIp(),
                    manager.sessionServer.getServerPort()));
        } else if (taskType == 2) {
            manager.syraTecHandler.post(manager.new ReceiveRunnable(manager.sessionServer.getServerIp(),
                    manager.sessionServer.getServerPort()));
        } else {
            Log.w("HandoffClipChannelTransferManager", "executeTransportTask - transferType error, execute task failed.");
        }
    }

    /**
     * Status 3 completes as success and status 1 or 2 as failure. Status 0 does nothing, so a
     * repeated finish after the reset has no effect.
     */
    public static void finishTransfer(HandoffClipChannelTransferManager manager) {
        LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
        if (manager.transferStatus == 3) {
            manager.completeTransfer(true);
        } else if (manager.transferStatus == 1
                || manager.transferStatus == 2) {
            manager.completeTransfer(false);
        } else {
            LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
        }
    }

    /**
     * pendingData and expectedRecvLength are read before setTransferStatusAndData clears them,
     * because they decide which notification goes out. If both are set, the receive branch wins.
     */
    public final void completeTransfer(boolean lastSendRes) {
        bleTransport.onConnect();
        if (syraTecManager != null) {
            syraTecManager.closeSession();
        }
        lastTransferResult = lastSendRes;
        sessionServer.reset();
        int needStatus = 0;
        if (pendingData != null) {
            closeSocket(sendSocket);
            needStatus = 1;
        }
        if (expectedRecvLength != 0) {
            SinkLogHelper.logStringAndFlag("(debugcomm) END receive - res ", lastSendRes, "HandoffClipChannelTransferManager");
            closeSocket(receiveSocket);
            needStatus = 2;
        }
        // Passes isCheckStatus as false so the reset is always applied.
        setTransferStatusAndData(0, 0, null, false);
        if (needStatus == 1) {
            sendTransferStatusRequest(1);
        } else if (needStatus == 2) {
            sendTransferStatusRequest(0);
        } else {
            LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
        }
        // Drops any queued message 3 so this transfer is not finished a second time.
        syraTecHandler.removeMessages(3);
        sendDoneLatch.countDown();
        sendDoneLatch = new CountDownLatch(1);
    }

    /**
     * Records a task: 1 stores data to send, 2 stores a length to receive, 0 clears both, and
     * other values set only the status. With isCheckStatus true it returns false while a task is
     * active. Values are copied to syraTecManager when it is present.
     */
    public final boolean setTransferStatusAndData(int transferType, int length, byte[] data,
                                             boolean isCheckStatus) {
        TextHelper.logDebugBuilderBoolean(TextHelper
                        .buildFiveParts("SetTransferStatusAndData - SetType = ",
                                transferType, " length = ", length, " isCheckDefault = ")
                , isCheckStatus, "HandoffClipChannelTransferManager");
        synchronized (statusLock) {
            if (isCheckStatus && transferStatus != 0) {
                Log.w("HandoffClipChannelTransferManager",
                        "SetTransferStatusAndData failed, curStatus is not default. curStatus = " + transferStatus);
                return false;
            }
            transferStatus = transferType;
            if (syraTecManager != null) {
                syraTecManager.setTransportType(transferType);
            }
            if (transferType == 2) {
                expectedRecvLength = length;
                if (syraTecManager != null) {
                    syraTecManager.setRecvDataLength(length);
                }
            } else if (transferType == 1) {
                pendingData = data;
                if (syraTecManager != null) {
                    syraTecManager.setSendData(data);
                }
            } else if (transferType == 0) {
                expectedRecvLength = 0;
                pendingData = null;
                // softbus的传输状态也重置
                if (syraTecManager != null) {
                    syraTecManager.setRecvDataLength(0);
                    syraTecManager.setSendData(null);
                }
            } else {
                LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
            }
            return true;
        }
    }


    /**
     * Returns on release, on timeout or on interrupt without telling the caller which happened;
     * the timeout and the interrupt are only logged.
     */
    public final void waitForLatch(CountDownLatch latch, long millis) {
        try {
            if (!latch.await(millis, TimeUnit.MILLISECONDS)) {
                Log.w("HandoffClipChannelTransferManager", "waitingLock result failed");
            }
        } catch (InterruptedException ie) {
            LogUtils.checkModuleLoggable("HandoffClipChannelTransferManager");
        }
    }

}
