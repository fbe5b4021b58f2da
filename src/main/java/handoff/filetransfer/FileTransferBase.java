/*
 * Moves a batch of files to or from another device, either over a raw TCP socket or through a
 * session transport. A sender calls setFileUris, then sendFileBySocket, which connects on a
 * SocketConnectThread and launches the socket transport, or sendFileBySession. Both build their
 * inputs in prepareSendInputs and report through SendFileCallback, which forwards to sendCallback.
 * A receiver binds a server socket on a ReceiveThread and serves one connection with
 * acceptSocketTransfer, or receives by session. channelType, set before a transfer starts, tells
 * the callbacks whether they must close the socket themselves; the socket fields are shared
 * between the worker threads and those callbacks.
 */
package handoff.filetransfer;

import app.handoff2.FileInput;
import app.handoff2.FileTransferCallback;
import app.handoff2.HandoffFileTransport;
import app.handoff2.TextHelper;
import handoff4.ChannelConfig;
import handoff4.Ipv4Util;
import app.handoff11.AppLogger;
import util.LogUtils;
import app.handoff16.HandoffUtils;

import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.collaboration.util.CharSecretHolder;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础的文件传输，支持socket和session传输
 */
public abstract class FileTransferBase {
    /**
     * Message type of the current batch; setFileUris sets it, and the receiving subclass uses it
     * as the key into receivedPaths.
     */
    public int msgType;

    //发送端的deviceId
    public String clientDeviceId;

    //session名字
    public String sessionName;

    //本地ip
    public String localIp;

    //传输方式，socket or session
    public int channelType;

    /**
     * Files to send. Null or empty makes sendFileBySocket return early and getTotalLength return
     * 0. Each URI becomes one FileInput, in list order.
     */
    public List<Uri> fileUris;

    //按消息类型记录已接收的文件路径
    public ConcurrentHashMap<Integer, ArrayList<String>> receivedPaths;

    //完成传输之后的回调
    public FileTransferCallback sendCallback;

    //完成传输之后的回调
    public FileTransferCallback receiveCallback;

    //跟另一端通信的socket
    public Socket socket;

    //跟另一端通信的serverSocket
    public ServerSocket serverSocket;

    /**
     * Builds one send input per URI, in list order, all sharing the same callback and the same
     * extra info. That extra info is a JSON object whose totalLength is the sum over every file,
     * so the receiver learns the batch size from any single entry. For example, two files of 1000
     * and 500 bytes each get {"totalLength":1500}. If the JSON put fails, the extra info is an
     * empty object and the inputs are still built.
     */
    public final FileInput[] prepareSendInputs(final FileTransferCallback callback) {
        final List<FileInput> inputList = new ArrayList<>();
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("totalLength", getTotalLength());
        } catch (JSONException e) {
            Log.e("Handoff-FileTransferBase", "prepareAndSendFiles json error");
        }
        //配置文件的extinfo字段，用json格式传递文件总大小
        final String extInfo = jsonObject.toString();

        //一次性发送多个文件
        for (Uri uri : fileUris) {
            FileInput sendConfigFileInfo = new FileInput();
            // Type 0 marks a send input; buildReceiveInputs uses 1 for its receive input.
            sendConfigFileInfo.type = 0;
            sendConfigFileInfo.path = uri.toString();
            sendConfigFileInfo.extraInfo = extInfo;

            sendConfigFileInfo.callback = callback;
            inputList.add(sendConfigFileInfo);
        }

        // The array is sized from fileUris, which matches inputList one for one. With no URIs both
        // are empty, and the zero-length array makes callers launch nothing.
        FileInput[] sendFileTransportInputs = new FileInput[fileUris.size()];
        if (!inputList.isEmpty()) {
            inputList.toArray(sendFileTransportInputs);
        }
        return sendFileTransportInputs;
    }

    /**
     * Ignores every transfer event, so a subclass overrides only the events it needs, as the
     * receive callback does.
     */
    public class NoopSendCallback implements FileTransferCallback {

        @Override
        public void onStart(String path, int serviceType) {}

        @Override
        public void onSuccess(String path, int serviceType, long totalLength) {}

        @Override
        public void onResult(String path, int reason, int serviceType) {
        }

        @Override
        public void onSingleSuccess(String path, int index, int totalNum,
            long currentLength) {
        }

        @Override
        public void onProgress(String path, long currentSize, long totalSize,
            int index, int totalNum) {
        }
    }

    /**
     * Does nothing with the bound server holder; startReceiveThread takes this type as its ready
     * listener.
     */
    public class DefaultReceiveReadyListener implements ReceiveReadyListener {

        @Override
        public void onReady(CharSecretHolder holder) {}
    }

    public final class DefaultConnectListener implements ConnectListener {

    }

    /**
     * Declares no methods. SocketConnectThread only checks whether a listener is set, and skips
     * building and launching the transfer when it is not.
     */
    public interface ConnectListener {
    }

    /**
     * Binds a server socket on its own thread so the caller is not held up. It then publishes the
     * socket to the outer serverSocket field before telling the listener, which lets the receive
     * callbacks close it later.
     */
    public final class ReceiveThread extends Thread {
        public ReceiveReadyListener readyListener;

        public String socketIp;

        public ReceiveThread(String socketIp) {
            this.socketIp = socketIp;
        }

        @Override
        public final void run() {
            CharSecretHolder holder = new CharSecretHolder();
            holder.setSecret(socketIp);
            // The holder carries the IP in, and the bound server socket is read back out of it
            // afterwards.
            CollaborationUtils.bindServer(holder,
                5, String.valueOf(8));
            serverSocket = holder.serverSocket;
            // Without a listener, the server socket is still stored but no one is told it is
            // ready.
            if (readyListener != null) {
                holder.getSecret();
                readyListener.onReady(holder);
            }
        }
    }
    public interface ReceiveReadyListener {
        void onReady(CharSecretHolder holder);
    }

    /**
     * Connects to the receiver off the caller's thread and, once connected, starts the socket
     * transport for every URI in fileUris.
     */
    public final class SocketConnectThread extends Thread {
        public ConnectListener listener;

        public String host;

        public int port;

        public SocketConnectThread(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public final void run() {
            Socket socket = AppLogger.connectSocket(host, port, String.valueOf(8));
            // A failed connection ends the thread without a transfer and without any send
            // callback, so sendCallback hears nothing. The error code is reported only when a
            // listener is set.
            if (socket == null) {
                LogUtils.logInfo("Handoff-FileTransferBase", "socket connect fail...");
                if (listener != null) {
                    LogUtils.logInfo("Handoff-FileTransferBase",
                        "send connect fail,code = -1 , reason = socket connect fail...");
                    DftReporter.InstanceHolder.INSTANCE.reportErrorCode(950010003, 2);
                }
                return;
            }
            // Stored on the outer instance so SendFileCallback can close this socket when the
            // transfer succeeds or fails.
            FileTransferBase.this.socket = socket;

            if (listener != null) {
                //创建单文件传输的任务，成功或者失败都回调回去
                FileInput[] fileInputs =
                    prepareSendInputs(new SendFileCallback());

                // An empty input array launches nothing and is only logged.
                if (fileInputs.length > 0) {
                    HandoffFileTransport.getInstance()
                            .launchSocketTransport(fileInputs, 8, socket);
                } else {
                    Log.e("Handoff-FileTransferBase", "SendFileConnectionListener: inputs is empty.");
                }
            }
        }
    }

    /**
     * Sums the sizes of all files in fileUris by opening each one through the application's
     * content resolver and reading its channel size. Only streams that are FileInputStream
     * instances are counted. Any other stream, a missing file or an I/O error adds 0 for that URI,
     * so the total can be below the real batch size. Each stream is closed by try-with-resources
     * before the next URI is opened.
     */
    public final long getTotalLength() {
        LogUtils.logInfo("Handoff-FileTransferBase", "get send file getConfigFileLen");
        long transportFilesLen = 0L;
        if (fileUris == null) {
            LogUtils.logInfo("Handoff-FileTransferBase", "configFileUris is null");
            return 0L;
        }
        for (Uri uri : fileUris) {
            try (InputStream inputStream =
                     HandoffUtils.getCurrentApplication().getContentResolver().openInputStream(uri)) {
                if (inputStream instanceof FileInputStream) {
                    transportFilesLen += ((FileInputStream) inputStream).getChannel().size();
                    LogUtils.logInfo("Handoff-FileTransferBase", "transfer files lengths are : " + transportFilesLen);
                }
            } catch (FileNotFoundException e) {
                //敏感信息，不打印文件名
                Log.e("Handoff-FileTransferBase", "[FileNotFoundException]");
            } catch (IOException e) {
                Log.e("Handoff-FileTransferBase", "[IOException]");
            }
        }
        return transportFilesLen;
    }

    /**
     * Replaces the URI list and the message type together. The list is kept by reference, so later
     * changes the caller makes to it show up in the next send.
     */
    public final void setFileUris(int messageType, List<Uri> uris) {
        fileUris = uris;
        msgType = messageType;
        TextHelper.logDebugBuilderInt(
            TextHelper.startBuilder("FileUris=").append(fileUris.size()).append("msg type="),
            messageType, "Handoff-FileTransferBase");
    }

    /**
     * Asks the session transport to receive into the given inputs, with SessionReceiveDoneListener
     * getting the outcome. It uses a fixed protocol list, unlike the hotspot-dependent list in
     * sendFileBySession.
     */
    public final void receiveFileBySession(String sessionName, String deviceId, FileInput[] fileInputs) {
        LogUtils.logInfo("Handoff-FileTransferBase", "launch file receive by session.");
        ChannelConfig config = new ChannelConfig(deviceId, sessionName, ChannelType.DEFAULT_CHANNEL,
                new int[] {3});
        HandoffFileTransport.getInstance().receiveFile(config, fileInputs, 8,
            new SessionReceiveDoneListener());
    }

    /**
     * Blocks until one peer connects, then starts the socket transport on that connection. A
     * failed accept closes the server socket. Inputs that are empty, or whose first element is
     * null as buildReceiveInputs returns when no receive directory exists, close both sockets
     * instead of starting. After a successful start the server socket stays open; ReceiveCallback
     * closes the serverSocket field when a socket transfer ends.
     */
    public final void acceptSocketTransfer(ServerSocket serverSocket, FileInput[] sendFileTransportInputs) {
        LogUtils.logInfo("Handoff-FileTransferBase", "launch file receive by socket");
        Socket socket = null;
        try {
            socket = serverSocket.accept();
        } catch (IOException e) {
            Log.e("Handoff-FileTransferBase", "ReadContinuity socket accept fail.");
            CollaborationUtils.closeServerSocket(serverSocket);
        }
        if (socket != null) {
            if (sendFileTransportInputs.length > 0 && sendFileTransportInputs[0] != null) {
                LogUtils.logInfo("Handoff-FileTransferBase", "ReadContinuity start launchFileTransport");
                HandoffFileTransport.getInstance()
                        .launchSocketTransport(sendFileTransportInputs, 8, socket);
            } else {
                LogUtils.logInfo("Handoff-FileTransferBase", "ReadContinuity launchFileTransport fileInputs is invalid !!!");
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e("Handoff-FileTransferBase", "ReadContinuity Fail");
                } finally {
                    CollaborationUtils.closeServerSocket(serverSocket);
                    AppLogger.closeQuietly(socket);
                }
            }
        } else {
            LogUtils.logInfo("Handoff-FileTransferBase", "ReadContinuity socket accept fail.");
        }
    }

    /**
     * Does nothing when serverIp is null or empty. Otherwise it binds on a named background thread
     * whose uncaught exceptions go to the default handler.
     */
    public final void startReceiveThread(String serverIp,
        final DefaultReceiveReadyListener defaultReceiveReadyListener) {
        if (TextUtils.isEmpty(serverIp)) {
            Log.e("Handoff-FileTransferBase", "createReceiveFileTask, socketIp null error.");
            return;
        }
        ReceiveThread receiveThread = new ReceiveThread(serverIp);
        receiveThread.readyListener = defaultReceiveReadyListener;
        receiveThread.setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
        receiveThread.setName("ReceiveFilesThread");
        receiveThread.start();
    }

    /**
     * Sets channelType to 1 before starting the thread, so SendFileCallback closes the socket
     * itself. The default listener is attached every time, so a successful connection launches the
     * transfer.
     */
    public final void sendFileBySocket(int port, String ip) {
        if (fileUris == null || fileUris.isEmpty()) {
            LogUtils.logInfo("Handoff-FileTransferBase", "ReadContinuity the send file uris is null");
            return;
        }
        LogUtils.logInfo("Handoff-FileTransferBase", "create file send task by socket.");
        channelType = 1;
        SocketConnectThread sendFileThread = new SocketConnectThread(ip, port);
        sendFileThread.listener = new DefaultConnectListener();
        sendFileThread.setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
        sendFileThread.setName("ReadContinuity SendFilesThread");
        sendFileThread.start();
    }

    /**
     * Sets channelType to 2, so SendFileCallback leaves socket handling to the session transport.
     * The protocol list depends on whether a hotspot coexists, read once here. The inputs,
     * including the size sum from getTotalLength, are built synchronously on the caller's thread.
     */
    public final void sendFileBySession(String session, String deviceId) {
        LogUtils.logInfo("Handoff-FileTransferBase", "launch file send by session.");
        channelType = 2;
        boolean local =
            HandoffSinkConnManager.getInstance().coexistHotspot;
        ChannelConfig config = new ChannelConfig(deviceId, session, ChannelType.DEFAULT_CHANNEL,
                Ipv4Util.getProtocolTypesV4(local));
        FileInput[] inputs = prepareSendInputs(new SendFileCallback());
        HandoffFileTransport.getInstance().sendFile(config, inputs, 8,
            new SessionSendDoneListener());
    }

    /**
     * Forwards transfer events to sendCallback when one is set; progress events are only logged,
     * never forwarded.
     */
    public final class SendFileCallback implements FileTransferCallback {

        @Override
        public final void onStart(String path, int serviceType) {
            TextHelper.logDebugStringInt("SendFileCallback onstart, serviceType = ", serviceType, "Handoff-FileTransferBase");
            if (sendCallback != null) {
                sendCallback.onStart(path, serviceType);
            }
        }

        @Override
        public final void onSuccess(String path, int serviceType, long totalLength) {
            LogUtils.logInfo("Handoff-FileTransferBase", "SendFileCallback onSuccess, " + serviceType + " , totalLength = " + totalLength);
            // For socket sends, closes the socket stored by SocketConnectThread before the outer
            // callback runs.
            if (channelType == 1) {
                AppLogger.closeQuietly(socket);
            }
            if (sendCallback != null) {
                sendCallback.onSuccess(path, serviceType, totalLength);
            }
        }

        @Override
        public final void onResult(String path, int reason, int serviceType) {
            TextHelper.logDebugFiveParts("SendFileCallback onFailure, reason = ", reason, " , serviceType = ", serviceType, "Handoff-FileTransferBase");
            //socket传输，需要自己关闭socket
            if (channelType == 1) {
                AppLogger.closeQuietly(socket);
            }
            if (sendCallback != null) {
                sendCallback.onResult(path, reason, serviceType);
            }
        }

        @Override
        public final void onProgress(String path, long currentSize, long totalSize, int index, int totalNum) {
            LogUtils.logInfo("Handoff-FileTransferBase", "SendFileCallback onProgressChanged");
        }

        @Override
        public final void onSingleSuccess(String path, int index, int totalNum, long currentLength) {
            TextHelper.logDebugBuilderLong(TextHelper.buildFiveParts("SendFileCallback onSingleSuccess, index = ",
                index, " , totalNum = ", totalNum, " , currentLength = "), currentLength, "Handoff-FileTransferBase");
            if (sendCallback != null) {
                sendCallback.onSingleSuccess(path, index, totalNum, currentLength);
            }
        }
    }
}
