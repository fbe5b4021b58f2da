/*
 * Moves one byte payload at a time between this sink device and a remote peer. Small payloads go
 * as a single message on a control channel; larger ones start with a handshake in which the sender
 * sends the length and the receiver claims the RECEIVE state and answers with an ack code. Control
 * messages reach ChannelReceiver, which posts them to TransferHandler, so state changes driven by
 * the peer run one at a time on workerThread. The bytes then move in SendTransportTask or
 * ReceiveTransportTask, over a session channel when nearby transfer is enabled and over a local
 * server socket otherwise. transferStatus, pendingData and receiveLength are the shared state, and
 * checkTransferResult ends a transfer by resetting them, closing sockets, notifying the peer and
 * releasing any thread blocked in sendData.
 */
package handoff9;

import app.handoff2.TextHelper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import protocol.AckMessage;
import protocol.BinaryMessage;
import protocol.IntMessageEightNineEight;
import protocol.LevelMessage;
import protocol.MessageRegistry2;
import protocol.ValueMessage;

import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkP2pConnManager;
import com.huawei.pcassistant.collaboration.util.CharSecretHolder;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff4.ChannelConfig;
import handoff4.Ipv4Util;

import handoff.protocol.RemoteServerStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import app.handoff11.AppLogger;

import model.ConfigEntry;

import app.handoff15.UsbUtils;

import util.CommUtils;
import util.LogUtils;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.dfx.BdReporter;
import app.projection.device.OneHopDeviceStatus;
import app.session.SessionServerManager;
import app.tlv.TlvItem;
import app.handoff12.HandoffConnMgr;
import handoff11.HicomApi;
import handoff.pin.HandoffConnServer;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffWifiConnClient;
import handoff.garnetor.AllConnectAdapter;
import stream.ByteChannel;
import channel.Channel;

/**
 * Transfers clipboard data on the sink side over the NB channel, by ble, session channel or local socket.
 */
public final class HandoffSinkZenleNexTransferManager {
    private static final String CLASS_NAME = "HandoffSinkZenleNexTransferManager";

    /**
     * Milliseconds. Used both as the accept() timeout and as the delay of the timeout message
     * posted around accept, so the two expire at about the same time.
     */
    private static final int DELAY_NEARBY_SOCKET_INIT_TIME = 3000;

    /**
     * Milliseconds a transport task waits before its queued MSG_CHECK_TRANSFER_RESULT runs
     * checkTransferResult, giving the peer's notify message time to end the transfer first.
     */
    private static final int DELAY_TASK_EXECUTE_TIME = 5000;

    // default value
    private static final int DEFAULT_VALUE = 0;

    // transfer status, no transfer.
    private static final int TRANSFER_STATUS_DEFAULT = 0;

    // transfer status, send transfer.
    private static final int TRANSFER_STATUS_SEND = 1;

    // transfer status, receive transfer.
    private static final int TRANSFER_STATUS_RECEIVE = 2;

    // transfer status, transfer finish.
    private static final int TRANSFER_STATUS_FINISH = 3;

    /**
     * These what codes are read only by TransferHandler. ChannelReceiver posts 6, 11, 12 and 13,
     * and the transport tasks and acceptClientSocket post 3 and 9. The values share no meaning
     * with the TRANSFER_STATUS constants even where the numbers match.
     */
    private static final int MSG_CHECK_TRANSFER_RESULT = 3;

    private static final int MSG_REMOTE_TRANSFER_NOTIFY = 6;

    private static final int MSG_NEARBY_SOCKET_INIT_TIME_OVER = 9;

    private static final int MSG_EXECUTE_PENDING_TRANSFER_TASK = 8;

    private static final int MSG_RECEIVE_TRANSFER_HANDSHAKE_REQUEST = 11;

    private static final int MSG_RESPONSE_TRANSFER_HANDSHAKE_RESPONSE = 12;

    private static final int MSG_NEARBY_SESSION_EXCEPTION = 10;

    private static final int MSG_BIZ_TRANSFER_INIT_REQUEST = 13;

    /**
     * Holds the last result passed to onSinkTransferResult. sendData reports success only if this
     * is true after its latch was released.
     */
    public boolean sinkTransferring = false;

    /**
     * Guards the check-and-set in setTransferStatusAndData, so a local send and a remote receive
     * request cannot both claim the idle state.
     */
    public final Object stateLock = new Object();

    /**
     * Held by onRemoteRequestTransferHandShake across claiming the RECEIVE state, requesting the
     * session and sending the ack, so these steps stay together.
     */
    public final Object remoteLock = new Object();

    /**
     * Control-channel wrapper. It is null until setTransferChannel runs and again after
     * releaseChannel or removeChannel. Messages to the peer go through it.
     */
    public ChannelReceiver channel = null;

    /**
     * Socket accepted for an outgoing socket transfer. It is closed and cleared in
     * SendTransportTask's finally block and in onSinkTransferResult.
     */
    public Socket sinkSocket = null;

    /**
     * Socket accepted for an incoming socket transfer. It is closed and cleared in
     * ReceiveTransportTask's finally block and in onSinkTransferResult.
     */
    public Socket receiveSocket = null;

    /**
     * Listening socket shared by both socket paths. Only one direction can be claimed at a time,
     * so one field is enough.
     */
    public ServerSocket serverSocket = null;

    /**
     * Expected byte count of an incoming payload, taken from the peer's handshake. A non-zero
     * value marks a receive in progress, and resetting to DEFAULT sets it back to 0.
     */
    public int receiveLength;

    /**
     * One of the TRANSFER_STATUS values. DEFAULT means idle, SEND or RECEIVE mean a direction was
     * claimed, and FINISH means a data loop completed.
     */
    public int transferStatus = TRANSFER_STATUS_DEFAULT;

    /**
     * Outgoing payload, kept while a send is in progress. A non-null value tells
     * onSinkTransferResult that the finished transfer was a send.
     */
    public byte[] pendingData = null;

    public HandlerThread workerThread = null;

    /**
     * Handler on workerThread. It stays null if the constructor could not get the looper.
     */
    public TransferHandler transferHandler = null;

    public HandoffSinkConnManager connManager = null;

    /**
     * Set when the peer's tag 770 request is handled. handleSinkPendingTransferRequest starts a
     * transport task only while it is true.
     */
    public boolean dataPathConnected = false;

    /**
     * Consumer of a complete incoming payload. Both receive paths cast it to
     * HandoffSinkZenleNexManager before delivering.
     */
    public DataReceiver dataReceiver = null;

    /**
     * One-shot latch for the current transfer. onSinkTransferResult counts it down and then
     * installs a new one. It is volatile because sendData reads it on the caller's thread while
     * the worker thread swaps it.
     */
    public volatile CountDownLatch sendLatch = new CountDownLatch(1);

    /**
     * Counted down and replaced by onRemoteResponseTransferHandShake each time the peer answers a
     * handshake. sendData waits on it for up to one second per attempt.
     */
    public CountDownLatch responseLatch = new CountDownLatch(1);

    /**
     * Cleared at the start of a large sendData and set when the peer acks with code 0. Once true,
     * it stays true until the next sendData.
     */
    public boolean handshakeSuccess = false;

    /**
     * Stays empty unless the constructor gets a non-empty name. Used as the peer name when a
     * session is opened.
     */
    public String remoteDeviceName = "";

    /**
     * Type 1 selects the clipboard session name and a single supported transfer type of 3. For
     * type 1 the session is also started during the handshake.
     */
    public int remoteDeviceType;

    /**
     * construction.
     *
     * @param remoteDeviceType remoteDeviceType
     * @param remoteDeviceName remoteDeviceName
     */
    public HandoffSinkZenleNexTransferManager(int remoteDeviceType, String remoteDeviceName) {
        this.remoteDeviceType = remoteDeviceType;
        if (!TextUtils.isEmpty(remoteDeviceName)) {
            this.remoteDeviceName = remoteDeviceName;
        }
        LogUtils.logInfo(CLASS_NAME, TextHelper.startBuilder("remote device type is ")
            .append(this.remoteDeviceType).toString());

        // create sink transfer handler
        workerThread = new HandlerThread("SinkZenleNexTransport");
        // The thread must be started before getLooper, which blocks until the looper exists. If
        // getLooper returns null, transferHandler stays null.
        workerThread.start();
        Looper looper = workerThread.getLooper();
        if (looper != null) {
            transferHandler = new TransferHandler(looper);
        }

        // Shared connection manager. The static helpers below read its control clients and its
        // USB, nearby and IPv6 flags.
        connManager = HandoffSinkConnManager.getInstance();
    }

    // 接收方本端启动的socket转移服务
    public static ServerSocket initSinkTransferServer(HandoffSinkZenleNexTransferManager sinkNbMgr,
        String session,
        int port,
        ServerSocket internalServerSocket) {
        // Opens or reuses a listening socket through CollaborationUtils.bindServer, then tells the
        // peer over the control link which port it listens on.
        int localPort;
        LogUtils.logInfo(CLASS_NAME, "initSinkTransferSocket");
        // The holder carries the session string, the requested port and any existing server socket
        // into bindServer. The returned holder supplies the bound port in length and the socket in
        // serverSocket.
        CharSecretHolder charSecretHolder = new CharSecretHolder();
        charSecretHolder.setSecret(session);
        charSecretHolder.length = port;
        charSecretHolder.serverSocket = internalServerSocket;
        charSecretHolder = CollaborationUtils.bindServer(charSecretHolder, 3, "6");
        localPort = charSecretHolder.length;
        internalServerSocket = charSecretHolder.serverSocket;

        LogUtils.logInfo(CLASS_NAME, "initSinkTransferSocket send HANDOFF_CONN_SERVER_STATUS_NOTIFY");
        // The notice carries the session string converted to an int as ip, plus the bound port, so
        // the peer knows where to connect.
        RemoteServerStatus remoteServerStatus = new RemoteServerStatus();
        remoteServerStatus.serverType = 6;
        remoteServerStatus.supportType = 1;
        remoteServerStatus.responseCode = 0;
        remoteServerStatus.infoType = 2;
        remoteServerStatus.ip = CommUtils.strIpToInt(session);
        remoteServerStatus.port = localPort;
        HandoffSinkConnManager sinkConnManager = sinkNbMgr.connManager;
        LogUtils.logInfo("handoff Sink BtConnMgr", "sendBusinessServerStatusNotify");
        // When the adapter reports isTypeC, the notice goes through the negotiation server;
        // otherwise it goes through the Wi-Fi client's channel. If the chosen path is missing,
        // nothing is sent, but the socket is still returned.
        if (AllConnectAdapter.AdapterHolder.instance.isTypeC()) {
            HandoffConnServer negotiationConnServer = sinkConnManager.negotiationConnServer;
            if (negotiationConnServer != null) {
                negotiationConnServer.sendParcelable(remoteServerStatus);
            } else {
                Log.e("handoff Sink BtConnMgr", "sendBusinessServerStatusNotify mNegotiationConnServer is null");
            }
        } else {
            HandoffWifiConnClient bluetoothConnector = sinkConnManager.wifiConnClient;
            if (bluetoothConnector != null) {
                ModelChannel btChannel = bluetoothConnector.channel;
                if (btChannel != null) {
                    btChannel.send(remoteServerStatus);
                }
            } else {
                Log.e("handoff Sink BtConnMgr", "sendBusinessServerStatusNotify mBluetoothConnector is null");
            }
        }

        // Callers treat a null result as a failed setup and report error type 1.
        return internalServerSocket;
    }

    // 接收方本端启动的socket转移服务开始接收，最长等待3s
    public static Socket acceptClientSocket(HandoffSinkZenleNexTransferManager sinkNbMgr) {
        LogUtils.logInfo(CLASS_NAME, "getSocketFromServer");
        Socket connectSocket;
        try {
            // Queues a timeout message with the same 3000 ms as the accept timeout. When called
            // from a task on the worker thread, this message cannot run while accept blocks. It is
            // removed on success; on timeout or another IOException it stays queued and later
            // reports error 0 and checks the result.
            sinkNbMgr.transferHandler.removeMessages(MSG_NEARBY_SOCKET_INIT_TIME_OVER);
            sinkNbMgr.transferHandler.sendEmptyMessageDelayed(MSG_NEARBY_SOCKET_INIT_TIME_OVER,
                    DELAY_NEARBY_SOCKET_INIT_TIME);
            sinkNbMgr.serverSocket.setSoTimeout(DELAY_NEARBY_SOCKET_INIT_TIME);
            connectSocket = sinkNbMgr.serverSocket.accept();
            sinkNbMgr.transferHandler.removeMessages(MSG_NEARBY_SOCKET_INIT_TIME_OVER);
        } catch (IOException e) {
            Log.w(CLASS_NAME, "getSocketFromServer faild");
            CollaborationUtils.closeServerSocket(sinkNbMgr.serverSocket);
            sinkNbMgr.serverSocket = null;
            return null;
        }
        return connectSocket;
    }

    public static String getLocalDeviceId() {
        // Returns the IP of the active link: the USB server IP when USB is connected, otherwise
        // the Wi-Fi P2P local IP, or an empty string if neither is known. The transport tasks use
        // the result as their session string.
        boolean usbConnect = HandoffSinkConnManager.getInstance().usbConnected;
        return (usbConnect
            ? Optional.ofNullable(UsbUtils.getUsbServerIp())
            : HandoffSinkP2pConnManager.getInstance().getWifiP2pLocalIp())
                .orElse("");
    }

    public void checkTransferResult() {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("checkSinkTransferResult. mCurrentTransferStatus="),
            transferStatus, CLASS_NAME);
        // FINISH counts as success, while SEND or RECEIVE mean the data loop did not complete and
        // count as failure; both go through onSinkTransferResult, which resets the state. DEFAULT
        // means nothing is in progress, for example a second check after an earlier one already
        // reset, and is ignored.
        if (transferStatus == TRANSFER_STATUS_FINISH) {
            onSinkTransferResult(true);
            return;
        }

        if (transferStatus == TRANSFER_STATUS_SEND
            || (transferStatus == TRANSFER_STATUS_RECEIVE)) {
            onSinkTransferResult(false);
            return;
        }
        LogUtils.logInfo(CLASS_NAME, "Current has not transfer, do nothing.");
    }

    public void releaseChannel() {
        // Quits the worker looper, so queued messages are dropped and later ones are not run, then
        // detaches the control channel.
        if (workerThread != null) {
            workerThread.getLooper().quit();
        }

        if (channel != null) {
            channel.releaseChannel();
            channel = null;
        }
    }

    public int[] getSupportedTransferTypes() {
        // Type 1 peers get only transfer type 3. Other peers get the list Ipv4Util builds from the
        // IPv6 flag.
        if (remoteDeviceType == 1) {
            return new int[] { 3 };
        }
        return Ipv4Util.getProtocolTypesV6(HandoffSinkConnManager.getInstance().ipv6Enabled);
    }

    public void notifyTransferRelease(int transferType) {
        // Tells the peer this side is releasing a transfer. Type 1 (send) sends value 0 and type 2
        // (receive) sends value 1. Any other type, including 0 or a FINISH status of 3, sends
        // nothing. For example, a call with transferStatus 2 sends 1.
        final int typeSend = 1;
        final int typeReceive = 2;
        LogUtils.logInfo(CLASS_NAME, "send HANDOFF_ZENLENEX_NOTIFY_TRANSFER_RELEASE_CMD by ble, transferType="
            + transferType);
        LevelMessage levelMessage = new LevelMessage();
        if (transferType == typeSend) {
            levelMessage.value = DEFAULT_VALUE;
        } else if (transferType == typeReceive) {
            levelMessage.value = typeSend;
        } else {
            LogUtils.logInfo(CLASS_NAME, "onTransferResult - Current not need notify release.");
            return;
        }
        // Precondition: setTransferChannel has set channel.
        channel.sendMessage(levelMessage);
    }

    public void sendHandshakeResponse(boolean isSuccess) {
        // Acks the peer's handshake request with code 0 on success or -4 on refusal. On this side,
        // onRemoteResponseTransferHandShake treats only 0 as accepted.
        final int errorCode = -4;
        AckMessage ackMessage = new AckMessage();
        if (isSuccess) {
            ackMessage.code = DEFAULT_VALUE;
        } else {
            ackMessage.code = errorCode;
        }
        TextHelper.logDebugBuilderInt(
            TextHelper.startBuilder("send HANDOFF_ZENLENEX_TRANSFER_HANDSHAKE_RESPONSE by ble, responseCode = "),
            ackMessage.code, CLASS_NAME);
        channel.sendMessage(ackMessage);
    }

    public boolean sendData(byte[] content, int dataLength) {
        // Small payloads go as one BinaryMessage on the control channel with no handshake. The
        // length must be positive and at most AppLogger.maxDirectSendSize, or 1024 when that is
        // not positive. For example, 500 bytes with the limit unset goes here, while 2000 bytes
        // takes the handshake path below.
        if ((content != null) && (content.length != 0) && (dataLength > 0)
                && (dataLength <= (AppLogger.maxDirectSendSize > 0 ? AppLogger.maxDirectSendSize : 1024))) {
            LogUtils.logInfo(CLASS_NAME,
                "(debugcomm) Send HANDOFF_ZENLENEX_CONTENT_TRANSFER_CMD by ble. length = " + dataLength);
            BinaryMessage tlvItem = new BinaryMessage();
            tlvItem.data = content;
            if (channel != null) {
                channel.sendMessage(tlvItem);
            }
            return true;
        }

        // Past this check, the payload is non-empty and larger than the direct limit.
        if ((content == null) || (content.length == 0) || (dataLength <= 0)) {
            Log.w(CLASS_NAME, "Send data failed, error data param");
            return false;
        }

        final int maxRetryTimes = 3;

        LogUtils.logInfo(CLASS_NAME, "(debugcomm) sendData large, length = " + dataLength);
        LogUtils.logInfo(CLASS_NAME, "requestSendByteArrayOnSink");
        boolean isWaitResult = true;
        if (channel == null) {
            Log.w(CLASS_NAME, TextHelper.startBuilder("(debugcomm) END send - res FALSE. length = ")
                .append(content.length)
                .append("(Notifier Uninit)")
                .toString());
            return false;
        }
        final long onceLockTimeout = 60000; // 60000 ms, 1 min.
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("(debugcomm) REQUEST send. length = "),
            content.length, CLASS_NAME);

        handshakeSuccess = false;
        CountDownLatch transferLatch = sendLatch;
        // Makes up to three attempts. Each one waits out any incoming transfer, claims SEND, sends
        // the length and waits up to one second for the ack. Attempts after the first sleep 500 ms
        // before starting.
        for (int remainingRetryTimes = maxRetryTimes;
             remainingRetryTimes > 0;
             remainingRetryTimes--) {
            isWaitResult = true;
            final int waittime = 500;
            // wait a chance for local transfer result.
            if (remainingRetryTimes < maxRetryTimes) {
                try {
                    Thread.sleep(waittime);
                } catch (InterruptedException e) {
                    Log.w(CLASS_NAME, "InterruptedException");
                }
            }

            // Read again on each attempt, because onSinkTransferResult replaces sendLatch after
            // every finished transfer.
            transferLatch = sendLatch;
            TextHelper.logDebugBuilderInt(
                TextHelper.startBuilder("checkAndWaitingSinkReceiverTransfer mCurrentTransferStatus="),
                transferStatus, CLASS_NAME);

            // DEFAULT goes straight on. RECEIVE, or FINISH with a receive length still set, means
            // an incoming transfer owns the state, so this thread waits up to a minute for its
            // result. SEND, or FINISH after a send, ends the call with false.
            if (transferStatus == TRANSFER_STATUS_DEFAULT) {
                LogUtils.logInfo(CLASS_NAME, "checkAndWaitingSinkReceiverTransfer - not need wait, do send.");
            } else if ((transferStatus == TRANSFER_STATUS_RECEIVE)
                    || ((transferStatus == TRANSFER_STATUS_FINISH)
                    && (receiveLength != 0))) {
                LogUtils.logInfo(CLASS_NAME, "checkAndWaitingSinkReceiverTransfer - start wait");
                isWaitResult = true;
                // sync wait until receiver transfer finish
                awaitLatch(transferLatch, onceLockTimeout);
                LogUtils.logInfo(CLASS_NAME, "checkAndWaitingSinkReceiverTransfer - lock release");
            } else {
                isWaitResult = false;
                Log.w(CLASS_NAME, "checkAndWaitingSinkReceiverTransfer - wait failed.");
            }

            if (!isWaitResult) {
                Log.w(CLASS_NAME, TextHelper.startBuilder("(debugcomm) END send - res FALSE. length = ")
                    .append(content.length)
                    .append("(Waiting Recive Exception)")
                    .toString());
                return false;
            }

            // check setSinkTransferStatusAndData status
            if (!setTransferStatusAndData(TRANSFER_STATUS_SEND, content.length, content, true)) {
                // A failed claim means another transfer took the state between the wait and here.
                // The next attempt waits for it again.
                continue;
            }

            // A late ack from a previous attempt can set the flag after that attempt's one-second
            // wait ended. In that case this attempt's fresh claim is enough, and the length is not
            // sent again.
            if (handshakeSuccess) {
                break;
            }

            int length = content.length;
            LogUtils.logInfo(CLASS_NAME, "send HANDOFF_ZENLENEX_TRANSFER_HANDSHAKE_REQUEST by ble, dataLength = "
                + length);
            // The handshake request carries only the payload length. The peer's AckMessage comes
            // back as tag 642 and is handled by onRemoteResponseTransferHandShake.
            ValueMessage valueMessage = new ValueMessage();
            valueMessage.value = length;
            // Captured before sending, so the await at the end waits on the latch that this
            // transfer's onSinkTransferResult will count down.
            transferLatch = sendLatch;
            channel.sendMessage(valueMessage);

            LogUtils.logInfo(CLASS_NAME, "waitingLock mRemoteResponseLock");
            final long responseLockTimeout = 1000; // 1000 ms
            // Returns when the ack arrives or after 1000 ms. If the ack arrives before this call,
            // the latch has already been replaced, so the wait runs the full second, but
            // handshakeSuccess is still seen below.
            awaitLatch(responseLatch, responseLockTimeout);
            LogUtils.logInfo(CLASS_NAME, "waitingLock mRemoteResponseLock OK ");
            // not success. will reset transfer result. retry
            if (handshakeSuccess) {
                break;
            }
            TextHelper.logWarnStringInt("HandShakeFailed. remainingRetryTimes = ", remainingRetryTimes - 1, CLASS_NAME);

            // Gives back the claimed SEND state so the next attempt, or an incoming request, can
            // claim it. A state changed in the meantime by a receive is left alone.
            if (transferStatus == TRANSFER_STATUS_SEND) {
                setTransferStatusAndData(TRANSFER_STATUS_DEFAULT, 0, null, false);
            }
        }

        // After three failed attempts, error 3 is reported. transferStatus is usually DEFAULT here
        // after the reset above, in which case notifyTransferRelease sends nothing.
        if (!handshakeSuccess) {
            LogUtils.logInfo(CLASS_NAME, TextHelper.startBuilder("(debugcomm) END send - res FALSE. length = ")
                .append(content.length)
                .append("(Handshake failed)")
                .toString());
            notifyTransferRelease(transferStatus);
            reportTransferError(3);
            return false;
        }
        // For type 1 peers the client session is opened only after the ack. For other peers the
        // session is started when the peer's tag 770 request arrives.
        if (remoteDeviceType == 1) {
            startNearbySession();
        }
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("(debugcomm) START send. length = "),
            content.length, CLASS_NAME);
        final long totalTimeout = 60000; // 60000 ms, 1 min.
        // Waits up to one minute for the data to move. Success needs both the latch counted down
        // by onSinkTransferResult and a true result recorded there.
        awaitLatch(transferLatch, totalTimeout);
        boolean sendResult = (transferLatch.getCount() == 0) && sinkTransferring;
        TextHelper.logDebugBuilderBoolean(new StringBuilder().append("(debugcomm) END send. res "), sendResult,
            CLASS_NAME);
        return sendResult;
    }

    public void onSinkTransferResult(boolean result) {
        SinkLogHelper.logStringAndFlag("onSinkTransferResult result = ", result, CLASS_NAME);
        sinkTransferring = result;
        // transferType ends as 1 if a send was pending and 2 if a receive was pending; 2 wins if
        // both are set. Otherwise it stays 0, and notifyTransferRelease then sends nothing.
        int transferType = 0;
        if (pendingData != null) {
            AppLogger.closeQuietly(sinkSocket);
            CollaborationUtils.closeServerSocket(serverSocket);
            sinkSocket = null;
            serverSocket = null;
            transferType = 1;
        }
        if (receiveLength != 0) {
            SinkLogHelper.logStringAndFlag("(debugcomm) END receive - res ", result, CLASS_NAME);
            AppLogger.closeQuietly(receiveSocket);
            CollaborationUtils.closeServerSocket(serverSocket);
            receiveSocket = null;
            serverSocket = null;
            transferType = 2;
        }
        // Both checks above must read pendingData and receiveLength before this reset clears them.
        // The reset must also come before the latch release, so a waiting sendData sees DEFAULT
        // when it wakes and can claim the state.
        setTransferStatusAndData(TRANSFER_STATUS_DEFAULT, 0, null, false);
        notifyTransferRelease(transferType);
        // Drops any delayed check still queued, since this result is final.
        transferHandler.removeMessages(MSG_CHECK_TRANSFER_RESULT);
        // Releases every thread waiting on the current latch, then installs a fresh one for the
        // next transfer. Threads that captured the old latch stay released.
        sendLatch.countDown();
        sendLatch = new CountDownLatch(1);
    }

    public void reportTransferError(int errorType) {
        // Reports a failure with errorType as priority, a category taken from the current
        // direction, and the device type pair as key. Values passed in this class are 0 for the
        // accept timeout message, 1 for listener or accept failure, 2 for stream errors, 3 for
        // handshake failure, 4 for a missing session channel and 5 for receive overflow or
        // interrupt.
        ConfigEntry configEntry = new ConfigEntry();
        configEntry.mPriority = errorType;
        String category =
                transferStatus == TRANSFER_STATUS_SEND ? "clipboard_data_pad"
                        : (transferStatus == TRANSFER_STATUS_RECEIVE ? "clipboard_data_phone"
                                : "default");
        configEntry.mCategory = category;
        configEntry.mKey = OneHopDeviceStatus.getDeviceTypePair();
        BdReporter.getInstance().reportNbClipboardFailure(configEntry);
    }

    public boolean setTransferStatusAndData(int transferType, int length, byte[] data, boolean isCheckDefault) {
        TextHelper.logDebugBuilderBoolean(TextHelper.buildFiveParts("setSinkTransferStatusAndData, transferType = ",
            transferType, " length = ", length, " isCheckDefault = "), isCheckDefault, CLASS_NAME);
        // With isCheckDefault set, the change succeeds only from DEFAULT, which makes SEND and
        // RECEIVE exclusive claims; without it, any state is overwritten. RECEIVE stores length,
        // SEND stores data, DEFAULT clears both, and FINISH leaves them so onSinkTransferResult
        // can still tell which direction ran.
        synchronized (stateLock) {
            if (isCheckDefault && (transferStatus != TRANSFER_STATUS_DEFAULT)) {
                Log.w(CLASS_NAME, "setSinkTransferStatusAndData failed, curStatus is not default. curStatus = "
                    + transferStatus);
                return false;
            }
            transferStatus = transferType;
            if (transferType == TRANSFER_STATUS_RECEIVE) {
                receiveLength = length;
            } else if (transferType == TRANSFER_STATUS_SEND) {
                pendingData = data;
            } else if (transferType == TRANSFER_STATUS_DEFAULT) {
                receiveLength = 0;
                pendingData = null;
            } else {
                LogUtils.logInfo(CLASS_NAME, "setSinkTransferStatusAndData - transferType is finish， do nothing");
            }
            return true;
        }
    }

    /**
     * Detaches the receiver built over the given business channel by setTransferChannel; the
     * worker thread keeps running.
     */
    public void removeChannel(HandoffChannel handoffChannel) {
        LogUtils.logInfo(CLASS_NAME, "removeChannel");
        if (channel != null) {
            channel.releaseChannel();
            channel = null;
        }
    }

    public void setTransferChannel(HandoffChannel handoffChannel) {
        if (handoffChannel == null) {
            Log.e(CLASS_NAME, "trans channel is null");
            return;
        }
        // Detaches any earlier receiver first, so only one receiver feeds the handler.
        if (channel != null) {
            channel.releaseChannel();
            channel = null;
        }

        // Wraps the business channel in a ModelChannel that decodes with MessageRegistry2. The
        // receiver is attached last, after its handler is set, so early messages are not dropped
        // for lack of a handler.
        ModelChannel modelChannel =
                HandoffConnMgr.buildChannelTransport(handoffChannel, MessageRegistry2.INSTANCE,
                        HicomApi.getFindFrame());
        ChannelReceiver channelReceiver = new ChannelReceiver(modelChannel);
        channel = channelReceiver;
        channelReceiver.handler = transferHandler;
        modelChannel.setReceiver(channel);
    }

    public void startNearbySession() {
        // Does nothing unless nearby transfer is enabled. The claimed direction picks the role: a
        // sender opens a client session and a receiver opens a server session, with callbacks that
        // hold this manager. DEFAULT or FINISH only logs.
        if (!HandoffSinkConnManager.getInstance().nearbyEnabled) {
            LogUtils.logInfo(CLASS_NAME, "not support nearby");
            return;
        }

        // Type 1 peers use the clipboard session name; other peers use the transfer session name.
        String clipboardSessionName = "com.huawei.pcassistant.clipboard";
        String localSessionName = "com.huawei.pcassistant.nb-transfer-session";
        if (transferStatus == TRANSFER_STATUS_SEND) {
            String sessionInfo = clipboardSessionName;
            if (remoteDeviceType != 1) {
                sessionInfo = localSessionName;
            }
            ChannelConfig channelConfig = new ChannelConfig(remoteDeviceName, sessionInfo,
                    ChannelType.DEFAULT_CHANNEL, getSupportedTransferTypes());
            SessionServerManager.createClientSession(channelConfig, new ConnectSessionCallback(this));
        } else if (transferStatus == TRANSFER_STATUS_RECEIVE) {
            String sessionInfo = clipboardSessionName;
            if (remoteDeviceType != 1) {
                sessionInfo = localSessionName;
            }
            ChannelConfig channelConfig = new ChannelConfig(remoteDeviceName, sessionInfo,
                    ChannelType.DEFAULT_CHANNEL, getSupportedTransferTypes());
            SessionServerManager.createServerSession(channelConfig, new AcceptSessionCallback(this));
        } else {
            Log.w(CLASS_NAME, "not support transfer type.");
        }
    }

    public void awaitLatch(CountDownLatch lock, long timeMillis) {
        // Waits at most timeMillis. A timeout or an interrupt is only logged, so callers decide by
        // the latch count or their own flags.
        try {
            if (!lock.await(timeMillis, TimeUnit.MILLISECONDS)) {
                Log.w(CLASS_NAME, "waitingLock result failed");
            }
        } catch (InterruptedException e) {
            LogUtils.logInfo(CLASS_NAME, "waitingLock tryAcquire failed!");
        }
    }

    /**
     * Receives control messages from its ModelChannel and turns them into handler messages, so
     * their effects run on the worker thread. It also sends on the same channel until it is
     * released.
     */
    public static final class ChannelReceiver implements ModelChannel.Receiver {

        /**
         * Static, so releaseChannel is serialized across all receivers, not just this one.
         */
        public static final Object receiverLock = new Object();

        public Handler handler;

        public ModelChannel channelHandle;

        /**
         * construction.
         *
         * @param modelChannel modelChannel
         */
        public ChannelReceiver(final ModelChannel modelChannel) {
            channelHandle = modelChannel;
        }

        /**
         * After releaseChannel, messages are silently dropped.
         */
        public void sendMessage(TlvItem parcelable) {
            if (channelHandle != null) {
                channelHandle.send(parcelable);
            }
        }

        public void releaseChannel() {
            synchronized (receiverLock) {
                // Detaches and clears under the lock, so two concurrent releases cannot both
                // detach the same channel.
                ModelChannel channel = channelHandle;
                if (channel != null) {
                    channel.detach();
                    channelHandle = null;
                }
            }
        }

        @Override
        public void onDataReceived(TlvItem t) {
            // Messages that arrive while no handler is assigned are dropped.
            if (handler == null) {
                Log.e("HandoffSinkZenleNexServer", "invalid state");
                return;
            }

            int id = t.getTag();
            TextHelper.logDebugStringInt("(debugcomm) HANDOFF ZENLENEX receive:", id, "HandoffSinkZenleNexServer");
            switch (id) {
                // Tag 259 carries a small payload sent directly. It skips the handler and goes
                // straight to the clipboard manager on the thread that delivers it.
                case 259:
                    HandoffSinkZenleNexManager nbMgr = HandoffSinkZenleNexManager.getInstance();
                    if (t instanceof BinaryMessage) {
                        byte[] data = ((BinaryMessage) t).data;
                        if (data != null) {
                            TextHelper.logDebugBuilderInt(
                                TextHelper.startBuilder("(debugcomm) Receive data from ble. length = "),
                                data.length, "HandoffSinkZenleNexManager");
                            nbMgr.clipboardManager.onDataReceived(data, data.length);
                        }
                    }
                    break;
                // Tag 514 is the peer's handshake request; the requested length travels in arg1.
                case 514:
                    if (t instanceof ValueMessage) {
                        ValueMessage message = (ValueMessage) t;
                        handler.sendMessage(handler.obtainMessage(MSG_RECEIVE_TRANSFER_HANDSHAKE_REQUEST, message.value, DEFAULT_VALUE));
                    }
                    break;
                // Tag 642 is the peer's answer to this side's handshake; the ack code travels in
                // arg1.
                case 642:
                    if (t instanceof AckMessage) {
                        AckMessage ackMessage = (AckMessage) t;
                        handler.sendMessage(handler.obtainMessage(MSG_RESPONSE_TRANSFER_HANDSHAKE_RESPONSE, ackMessage.code, DEFAULT_VALUE));
                    }
                    break;
                // Both tags only trigger a result check. The handler does not read the message
                // object itself.
                case 1027:
                case 1283:
                    handler.sendMessage(handler.obtainMessage(MSG_REMOTE_TRANSFER_NOTIFY, t));
                    break;
                // Tag 770 asks this side to start its session and mark the data path connected.
                case 770:
                    handler.sendMessage(handler.obtainMessage(MSG_BIZ_TRANSFER_INIT_REQUEST, t));
                    break;
                default:
                    Log.e("HandoffSinkZenleNexServer", "receive invalid parcelable id.");
                    break;
            }
        }
    }

    /**
     * Runs on workerThread. Peer-driven state changes and the transport tasks posted by
     * handleSinkPendingTransferRequest run here one at a time, so a blocking task delays every
     * later message.
     */
    public final class TransferHandler extends Handler {
        public TransferHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public void handleMessage(Message msg) {
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage msg = "), msg.what, CLASS_NAME);
            switch (msg.what) {
                case MSG_CHECK_TRANSFER_RESULT:
                case MSG_REMOTE_TRANSFER_NOTIFY:
                    checkTransferResult();
                    break;
                // Posted by acceptClientSocket. If a direction is still claimed, error 0 is
                // reported before checkTransferResult ends the transfer as a failure.
                case MSG_NEARBY_SOCKET_INIT_TIME_OVER:
                    if ((transferStatus == TRANSFER_STATUS_SEND)
                            || (transferStatus == TRANSFER_STATUS_RECEIVE)) {
                        reportTransferError(0);
                    }
                    checkTransferResult();
                    break;
                case MSG_EXECUTE_PENDING_TRANSFER_TASK:
                    handleSinkPendingTransferRequest();
                    break;
                case MSG_NEARBY_SESSION_EXCEPTION:
                    onRemoteTransferException(msg.arg1);
                    break;
                case MSG_RECEIVE_TRANSFER_HANDSHAKE_REQUEST:
                    onRemoteRequestTransferHandShake(msg.arg1);
                    break;
                case MSG_RESPONSE_TRANSFER_HANDSHAKE_RESPONSE:
                    onRemoteResponseTransferHandShake(msg.arg1);
                    break;
                case MSG_BIZ_TRANSFER_INIT_REQUEST:
                    onRemoteRequestBizTransferInit();
                    break;
                default:
                    LogUtils.logInfo(CLASS_NAME, "unknown msg.");
                    break;
            }
        }

        /**
         * Starts the transport task for the claimed direction, but only once the data path is
         * connected. When idle, or when the path is not yet connected, nothing happens.
         */
        private void handleSinkPendingTransferRequest() {
            TextHelper.logDebugBuilderInt(new StringBuilder()
                .append("handleSinkPendingTransferRequest - START mIsWatingSend =")
                .append(pendingData != null)
                .append(" mIsWaitingReceiver=")
                .append(receiveLength != 0)
                .append(" mIsDataPathConnected = ")
                .append(dataPathConnected)
                .append(" mCurrentTransferStatus="),
                transferStatus, CLASS_NAME);
            if (transferStatus == TRANSFER_STATUS_DEFAULT) {
                LogUtils.logInfo(CLASS_NAME, "handleSinkPendingTransferRequest - No task for execute.");
                return;
            }
            if (dataPathConnected) {
                LogUtils.logInfo(CLASS_NAME, "start local server ");
                if (transferStatus == TRANSFER_STATUS_SEND) {
                    LogUtils.logInfo(CLASS_NAME, "post SendSinkTransportTaskRunnable");
                    // The local link IP from getLocalDeviceId becomes the task's session string.
                    // Posting queues the task behind this message on the same thread.
                    transferHandler.post(new SendTransportTask(getLocalDeviceId()));
                } else if (transferStatus == TRANSFER_STATUS_RECEIVE) {
                    LogUtils.logInfo(CLASS_NAME, "post ReceiveSinkTransportTaskRunnable");
                    transferHandler.post(new ReceiveTransportTask(getLocalDeviceId()));
                } else {
                    Log.w(CLASS_NAME, "executeTransportTask - transferType error, execute task failed.");
                }
            }

        }

        /**
         * Error codes 0 to 3 end an active transfer through checkTransferResult. Other codes are
         * only logged, and nothing happens while idle.
         */
        private void onRemoteTransferException(int errorCode) {
            LogUtils.logInfo(CLASS_NAME, "handleRemoteTransferException errorCode=" + errorCode);
            if (transferStatus == TRANSFER_STATUS_DEFAULT) {
                LogUtils.logInfo(CLASS_NAME, "onRemoteTransferException CurrentTransferStatus is default");
                return;
            }
            if (errorCode == DEFAULT_VALUE || errorCode == 1 || errorCode == 2 || errorCode == 3) {
                checkTransferResult();
            } else {
                LogUtils.logInfo(CLASS_NAME, "onRemoteTransferException unknown errorCode.");
            }
        }

        /**
         * Checks the requested length, claims RECEIVE and answers. A length of 0 or less, or a
         * busy state, is refused with code -4. A missing channel gets no answer, because the
         * answer itself needs the channel.
         */
        private void onRemoteRequestTransferHandShake(int length) {
            LogUtils.logInfo(CLASS_NAME, "onRemoteRequestTransferHandShake. length = " + length);
            LogUtils.logInfo(CLASS_NAME, "(debugcomm) requestReceiveByteArrayOnSink START receive. length = " + length);
            if (channel == null) {
                Log.w(CLASS_NAME, "(debugcomm) END receive - res FALSE. length = " + length + "(Notifier Uninit)");
                return;
            }
            if (length <= 0) {
                Log.w(CLASS_NAME, "(debugcomm) END receive - res FALSE. length = " + length + "(Invalid length)");
                sendHandshakeResponse(false);
                return;
            }
            synchronized (remoteLock) {
                if (!setTransferStatusAndData(TRANSFER_STATUS_RECEIVE, length, null, true)) {
                    Log.w(CLASS_NAME, "(debugcomm) END receive - res FALSE. length = " + length + "(Task conflict, may retry)");
                    sendHandshakeResponse(false);
                    return;
                }
                // For type 1 peers the server session is requested before the ack. This matches
                // sendData, which opens the client session only after it sees the ack.
                if (remoteDeviceType == 1) {
                    startNearbySession();
                }
                sendHandshakeResponse(true);
            }

            LogUtils.logInfo(CLASS_NAME, "(debugcomm) requestReceiveByteArrayOnSink END receive.");
        }

        /**
         * Any code other than 0 is a refusal. Because the flag is OR-ed, a success already
         * recorded survives a later refusal within the same send.
         */
        private void onRemoteResponseTransferHandShake(int responseCode) {
            boolean isSuccess = responseCode == 0;
            SinkLogHelper.logStringAndFlag("onRemoteResponseTransferHandShake, isSuccess = ", isSuccess, CLASS_NAME);
            handshakeSuccess = isSuccess || handshakeSuccess;
            // Releases a waiting sendData, then installs a fresh latch for the next handshake. An
            // ack that arrives when nobody waits still updates handshakeSuccess.
            responseLatch.countDown();
            // reset

            responseLatch = new CountDownLatch(1);
        }

        /**
         * Starts the session for the current direction, marks the data path so
         * handleSinkPendingTransferRequest will start a task, and answers the peer with command 0.
         */
        private void onRemoteRequestBizTransferInit() {
            LogUtils.logInfo(CLASS_NAME, "onRemoteRequestBizTransferInit");
            startNearbySession();
            dataPathConnected = true;
            LogUtils.logInfo(CLASS_NAME, "send HANDOFF_ZENLENEX_BIZ_TRANSFER_INIT_RESPONSE by ble.");
            IntMessageEightNineEight responseCommand = new IntMessageEightNineEight();
            responseCommand.command = DEFAULT_VALUE;
            channel.sendMessage(responseCommand);
        }
    }

    /**
     * Marker type. Both receive paths cast the stored dataReceiver to HandoffSinkZenleNexManager.
     */
    public interface DataReceiver {

    }

    /**
     * Reads the incoming payload in one of two ways. On the session path, a sink callback hands
     * chunks one at a time to run() through a one-slot buffer; on the socket path, run() reads
     * from a socket accepted on a local listener.
     */
    public final class ReceiveTransportTask implements Runnable {
        public volatile boolean isReceiveFinish = false;

        /**
         * Session path only: number of bytes copied into mReceiver so far.
         */
        public int hasReceiverLength = 0;

        /**
         * Session path only: buffer sized to the expected total, filled in arrival order.
         */
        public byte[] mReceiver = null;

        /**
         * One-slot buffer between the sink callback and run(). Null means empty; the writer waits
         * while it is full and the reader waits while it is empty.
         */
        public volatile byte[] mOnceReceiveData = null;

        // lock to control transfer data.
        public final ReentrantLock mReceiveDataLock = new ReentrantLock();

        public final Condition mReceiveCondition = mReceiveDataLock.newCondition();

        /**
         * Session string for the socket path: the local link IP, converted to an int for the
         * status notice.
         */
        public String sessionName;

        public int port;

        public Channel sessionChannel;

        public ByteChannel.DataSink callback;

        public int totalLength;

        /**
         * Socket-path constructor. It requests port 38341 and leaves the session fields null.
         */
        public ReceiveTransportTask(String session) {
            this.sessionName = session;
            final int sinkTransferPort = 38341;
            this.port = sinkTransferPort;
        }

        /**
         * Session-path constructor. It registers the sink immediately, so chunks can arrive before
         * run() starts; they wait in the slot.
         */
        public ReceiveTransportTask(Channel sessionChannel, int totalLen) {
            this.sessionChannel = sessionChannel;
            this.callback = new ByteChannel.DataSink() {
                @Override
                public void write(byte[] bytes, int offset, int count) {
                    if (bytes == null) {
                        Log.e(CLASS_NAME, "receiveBytesFromSessionChannel get bytes null.");
                        return;
                    }
                    try {
                        mReceiveDataLock.lock();
                        LogUtils.logInfo(CLASS_NAME, "receiveBytesFromSession...");
                        // Blocks the channel's writer until run() has taken the previous chunk, so
                        // a chunk is never overwritten.
                        while (mOnceReceiveData != null) {
                            LogUtils.logInfo(CLASS_NAME, "mOnceReceiveData not null, wait lock...");
                            mReceiveCondition.await();
                        }
                        mOnceReceiveData = new byte[bytes.length];
                        // Copies the chunk, so later reuse of the caller's array cannot change it.
                        mOnceReceiveData = bytes.clone();
                        // Wakes run(), which waits for a non-null slot.
                        mReceiveCondition.signal();
                    } catch (InterruptedException e) {
                        Log.w(CLASS_NAME, "receiveBytesFromSession get exception.");
                    } finally {
                        mReceiveDataLock.unlock();
                    }
                }
            };
            sessionChannel.addSink(callback);
            totalLength = totalLen;
            mReceiver = new byte[totalLen];
        }

        @Override
        public void run() {
            LogUtils.logInfo(CLASS_NAME, "ReceiveSinkTransportTaskRunnable run");
            // The handshake must have stored a non-zero receiveLength. Otherwise the peer is told
            // to release and nothing is read.
            if (receiveLength == 0) {
                Log.w(CLASS_NAME, "ReceiveSinkTransportTaskRunnable - Receive data failed, receiver array is not initial.");
                notifyTransferRelease(transferStatus);
                return;
            }
            // Nearby enabled selects the session path; otherwise the socket path is used.
            if (HandoffSinkConnManager.getInstance().nearbyEnabled) {
                LogUtils.logInfo(CLASS_NAME, "receiveDataBySessionChannel");
                // The socket-path constructor leaves both fields null, so a task built that way
                // fails here when nearby is enabled.
                if (sessionChannel == null || callback == null) {
                    Log.e(CLASS_NAME, "receive task run failed, mSessionChannel or read callback is null.");
                    notifyTransferRelease(transferStatus);
                    reportTransferError(4);
                    return;
                }
                // Each pass takes one chunk from the slot and appends it. Example: a total of 3000
                // with chunks of 1024, 1024 and 952 finishes on the third pass at 3000. A chunk of
                // 1000 arriving when only 952 remain stops the loop as an overflow.
                while (!isReceiveFinish) {
                    try {
                        mReceiveDataLock.lock();
                        while (mOnceReceiveData == null) {
                            LogUtils.logInfo(CLASS_NAME, "receive wait lock...");
                            mReceiveCondition.await();
                        }

                        if (mOnceReceiveData.length > totalLength - hasReceiverLength) {
                            Log.w(CLASS_NAME, "receive data exceeds expected length.");
                            mOnceReceiveData = null;
                            // Signals so that a writer blocked on the full slot can move on after
                            // the slot is cleared.
                            mReceiveCondition.signal();
                            notifyTransferRelease(transferStatus);
                            reportTransferError(5);
                            break;
                        }
                        System.arraycopy(mOnceReceiveData, 0, mReceiver, hasReceiverLength, mOnceReceiveData.length);
                        hasReceiverLength += mOnceReceiveData.length;
                        LogUtils.logInfo(CLASS_NAME, "currOnceReceiveLength = " + mOnceReceiveData.length
                                + ", hasReceiverLength = " + hasReceiverLength);
                        isReceiveFinish = (hasReceiverLength == totalLength);
                        mOnceReceiveData = null;
                        mReceiveCondition.signal();
                    } catch (InterruptedException e) {
                        Log.w(CLASS_NAME, "mReceiveDataLock get exception.");
                        notifyTransferRelease(transferStatus);
                        reportTransferError(5);
                        break;
                    } finally {
                        mReceiveDataLock.unlock();
                    }
                }
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("Receive from session end. totalNeedRecvLength = ")
                    .append(totalLength).append(" hasRecvrLength = "), hasReceiverLength, CLASS_NAME);
                // Only a complete payload is delivered and marked FINISH. A shorter one leaves
                // RECEIVE, so the scheduled check reports failure.
                if (hasReceiverLength == totalLength) {
                    if (dataReceiver != null) {
                        int length = mReceiver.length;
                        ((HandoffSinkZenleNexManager) dataReceiver).clipboardManager.onDataReceived(mReceiver, length);
                    }
                    transferStatus = TRANSFER_STATUS_FINISH;
                }
                // Replaces any earlier check with one 5000 ms from now. A peer notify arriving
                // first ends the transfer, and onSinkTransferResult removes this message.
                transferHandler.removeMessages(MSG_CHECK_TRANSFER_RESULT);
                transferHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFER_RESULT, DELAY_TASK_EXECUTE_TIME);
                sessionChannel.close();
            } else {
                // Socket path: opens the listener and announces its port to the peer, then waits
                // up to 3000 ms for the peer to connect.
                serverSocket = initSinkTransferServer(HandoffSinkZenleNexTransferManager.this, sessionName, port, serverSocket);
                if (serverSocket == null) {
                    Log.w(CLASS_NAME, "ReceiveSinkTransportTaskRunnable(debugcomm) Send failed. ServerSocket init failed");
                    notifyTransferRelease(transferStatus);
                    reportTransferError(1);
                    return;
                }

                receiveSocket = HandoffSinkZenleNexTransferManager.acceptClientSocket(HandoffSinkZenleNexTransferManager.this);
                if (receiveSocket == null) {
                    Log.w(CLASS_NAME, "ReceiveSinkTransportTaskRunnable(debugcomm) Send failed. ServerSocket init failed");
                    notifyTransferRelease(transferStatus);
                    reportTransferError(1);
                    return;
                }

                // try-with-resources closes the stream. The finally block then closes the socket
                // and listener and checks the result at once; that check removes the delayed
                // message it just queued.
                try (InputStream inputStream = receiveSocket.getInputStream()) {
                    receiveDataFromInputStream(inputStream);
                } catch (IOException e) {
                    Log.w(CLASS_NAME, "ReceiveTransportTaskRunnable - exception occurred while receive data");
                    notifyTransferRelease(transferStatus);
                    reportTransferError(2);
                } finally {
                    transferHandler.removeMessages(MSG_CHECK_TRANSFER_RESULT);
                    transferHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFER_RESULT, DELAY_TASK_EXECUTE_TIME);
                    AppLogger.closeQuietly(receiveSocket);
                    CollaborationUtils.closeServerSocket(serverSocket);
                    receiveSocket = null;
                    serverSocket = null;
                    checkTransferResult();
                }
            }
        }

        /**
         * Reads exactly receiveLength bytes, requesting at most 65536 at a time. Example: 100000
         * bytes gives a first request of 65536; then, since 65536 + 65536 >= 100000, it requests
         * 100000 minus the bytes read so far. End of stream before the total stops the loop and
         * leaves the status unfinished.
         */
        public void receiveDataFromInputStream(InputStream input) throws IOException {
            LogUtils.logInfo(CLASS_NAME, "receiveDataFromInputStream");
            // read fd data from socket, to receiver array.
            final int bufferLength = 65536;
            final int totalNeedRecvLength = receiveLength;
            byte[] receiveData = new byte[totalNeedRecvLength];
            boolean isFinish = false;
            int hasRecvrLength = 0;
            int currNeedRecvLength = bufferLength;

            while (!isFinish) {
                if (hasRecvrLength + bufferLength >= totalNeedRecvLength) {
                    currNeedRecvLength = totalNeedRecvLength - hasRecvrLength;
                }
                byte[] dataBuffer = new byte[currNeedRecvLength];
                // read may return fewer bytes than requested. Only the returned count is copied,
                // and the loop asks again.
                int acturalRecvlength = input.read(dataBuffer);
                if (acturalRecvlength < 0) {
                    TextHelper.logWarnStringInt("ReceiveRunnable - Unexpected end. acturalRecvlength = ",
                        acturalRecvlength, CLASS_NAME);
                    break;
                }
                System.arraycopy(dataBuffer, 0, receiveData, hasRecvrLength, acturalRecvlength);
                hasRecvrLength += acturalRecvlength;
                isFinish = (hasRecvrLength == totalNeedRecvLength);
            }
            TextHelper.logDebugFiveParts("ReceiveRunnable - Receive from socket end. totalNeedRecvLength = ",
                totalNeedRecvLength, " hasRecvrLength = ", hasRecvrLength, CLASS_NAME);

            if (hasRecvrLength == totalNeedRecvLength) {
                if (dataReceiver != null) {
                    ((HandoffSinkZenleNexManager) dataReceiver).clipboardManager.onDataReceived(receiveData,
                            totalNeedRecvLength);
                }
                transferStatus = TRANSFER_STATUS_FINISH;
            }
        }
    }

    /**
     * Sends pendingData in one of two ways: through a session channel in chunks of up to 1 MB, or
     * through a socket accepted on a local listener in writes of up to 64 KB.
     */
    public final class SendTransportTask implements Runnable {
        public String sessionName;

        public int port;

        public Channel sessionChannel;

        /**
         * Socket-path constructor. It requests port 38341 and leaves sessionChannel null.
         */
        public SendTransportTask(String session) {
            this.sessionName = session;
            final int sinkTransferPort = 38341;
            this.port = sinkTransferPort;
        }

        /**
         * Session-path constructor. The socket fields stay unset.
         */
        public SendTransportTask(Channel sessionChannel) {

            this.sessionChannel = sessionChannel;
        }

        @Override
        public void run() {
            LogUtils.logInfo(CLASS_NAME, "SendSinkTransportTaskRunnable RUN");
            // Without a payload the peer is told to release and the task ends. The state is left
            // as it was for a later check.
            if ((pendingData == null) || (pendingData.length == 0)) {
                Log.w(CLASS_NAME, "SendRunnable - Send data failed, the data is null");
                notifyTransferRelease(transferStatus);
                return;
            }

            // Nearby enabled selects the session path; otherwise the local socket path is used.
            if (HandoffSinkConnManager.getInstance().nearbyEnabled) {
                LogUtils.logInfo(CLASS_NAME, "sendDataBySessionChannel");
                if (sessionChannel == null) {
                    Log.e(CLASS_NAME, "send task run failed, mSessionChannel is null");
                    notifyTransferRelease(transferStatus);
                    reportTransferError(4);
                    return;
                }
                // send in chunks of at most 1 MB.
                int totalNeedSendLength = pendingData.length;
                boolean isFinish = false;
                int currOnceSendLength = 1024 * 1024;
                int hasSendLength = 0;
                // Example: 2621440 bytes go as 1048576, 1048576 and then 524288. A non-zero return
                // from sessionChannel.read stops early and leaves SEND, so the scheduled check
                // fails the transfer.
                while (!isFinish) {
                    if (hasSendLength + currOnceSendLength >= totalNeedSendLength) {
                        currOnceSendLength = totalNeedSendLength - hasSendLength;
                    }

                    byte[] dataBuffer = new byte[currOnceSendLength]; // fill with default value 0.
                    System.arraycopy(pendingData, hasSendLength, dataBuffer, 0, currOnceSendLength);
                    LogUtils.logInfo(CLASS_NAME, "currOnceSendLength = " + currOnceSendLength);
                    if (sessionChannel.read(dataBuffer) != 0) {
                        break;
                    }
                    hasSendLength += currOnceSendLength;
                    isFinish = (hasSendLength == totalNeedSendLength);
                }

                TextHelper.logDebugStringInt("SendRunnable - Send finish. hasSendLength = ", hasSendLength, CLASS_NAME);
                if (isFinish) {
                    transferStatus = TRANSFER_STATUS_FINISH;
                }
                // Replaces any earlier check with one 5000 ms from now. An earlier peer notify
                // ends the transfer first.
                transferHandler.removeMessages(MSG_CHECK_TRANSFER_RESULT);
                transferHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFER_RESULT, DELAY_TASK_EXECUTE_TIME);
            } else {
                // for sink send.
                serverSocket = initSinkTransferServer(HandoffSinkZenleNexTransferManager.this,sessionName,port,serverSocket);
                if (serverSocket == null) {
                    Log.w(CLASS_NAME, "SendSinkTransportTaskRunnable(debugcomm) Send failed. ServerSocket init failed");
                    notifyTransferRelease(transferStatus);
                    reportTransferError(1);
                    return;
                }

                sinkSocket = HandoffSinkZenleNexTransferManager.acceptClientSocket(HandoffSinkZenleNexTransferManager.this);
                if (sinkSocket == null) {
                    Log.w(CLASS_NAME, "SendSinkTransportTaskRunnable(debugcomm) Send failed. ServerSocket init failed");
                    notifyTransferRelease(transferStatus);
                    reportTransferError(1);
                    return;
                }

                // The inner try closes the stream on failure, attaches any close error as
                // suppressed and rethrows. FINISH is set only after every byte was written and
                // flushed. An exception other than IOException skips the error report but still
                // runs the finally block.
                try {
                    OutputStream out = sinkSocket.getOutputStream();
                    try {
                        writeData(out);
                        out.flush();
                        transferStatus = TRANSFER_STATUS_FINISH;
                    } catch (Throwable throwable) {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Throwable suppressed) {
                                throwable.addSuppressed(suppressed);
                            }
                        }
                        throw throwable;
                    }
                    out.close();
                } catch (IOException e) {
                    Log.w(CLASS_NAME, "SendRunnable - Exception occurred while sending data");
                    notifyTransferRelease(transferStatus);
                    reportTransferError(2);
                } finally {
                    transferHandler.removeMessages(MSG_CHECK_TRANSFER_RESULT);
                    transferHandler.sendEmptyMessageDelayed(MSG_CHECK_TRANSFER_RESULT, DELAY_TASK_EXECUTE_TIME);
                    AppLogger.closeQuietly(sinkSocket);
                    CollaborationUtils.closeServerSocket(serverSocket);
                    sinkSocket = null;
                    serverSocket = null;
                    // Check the final result after sending.
                    checkTransferResult();
                }
            }
        }

        /**
         * Precondition: pendingData is non-empty, which run() checks first. Writes it in slices of
         * at most 65536 bytes. Example: 70000 bytes gives 65536 and then 4464, since 65536 + 65536
         * >= 70000.
         */
        public void writeData(OutputStream out) throws IOException {
            // for sink send.
            final int bufferLength = 65536;
            int totalNeedSendLength = pendingData.length;
            boolean isFinish = false;
            int currNeedSendLength = bufferLength;
            int hasSendLength = 0;
            while (!isFinish) {
                if (hasSendLength + bufferLength >= totalNeedSendLength) {
                    currNeedSendLength = totalNeedSendLength - hasSendLength;
                }
                byte[] dataBuffer = new byte[currNeedSendLength]; // fill with default value 0.
                System.arraycopy(pendingData, hasSendLength, dataBuffer, 0, currNeedSendLength);
                out.write(dataBuffer);
                hasSendLength += currNeedSendLength;
                isFinish = (hasSendLength == totalNeedSendLength);
            }
            TextHelper.logDebugStringInt("SendRunnable - Send finish. hasSendLength = ", hasSendLength, CLASS_NAME);
        }
    }
}
