/*
 * Opens a local server socket for file sharing and passes authorization results from an in-process
 * broadcast to the service listener. bindServerSocket binds to an OS-chosen port and runs the
 * accept loop on the shared thread pool as a SocketAcceptTask. registerReceiver must be called
 * before the result broadcast arrives; the receiver starts the FILE_SHARE_MANAGER handler thread
 * on first use, posts message 1 or 2, and then unregisters itself. FileShareHandler turns each
 * message into a protocol message for listener.onData. startCmdConnect and startDataConnect read
 * peerHost, so it must be assigned before either is called.
 */
package handoff.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.handoff.channel.ModelChannel;
import app.handoff.service.ServiceCallback;
import app.handoff2.TextHelper;
import app.session.SessionServerManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import handoff11.HicomApi;
import handoff4.ChannelConfig;
import handoff4.PadCommonUtils;
import protocol.IntMessageFiveOneTwoThree;
import protocol.ThreeIntMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class FileShareManager {
    public ServiceCallback listener = null;
    public final List<FileShareServer> clients = Collections.synchronizedList(new ArrayList<>(0));
    /**
     * Peer address passed to ChannelConfig by both startCmdConnect and startDataConnect; it is
     * still null unless set beforehand.
     */
    public String peerHost = null;
    /**
     * Assigned anew on each bindServerSocket call and handed to the accept task through this
     * manager.
     */
    public ServerSocket serverSocket = null;
    public ModelChannel transferSession = null;
    public boolean listening = false;
    public Context context = null;
    /**
     * Replaced on every registerReceiver call; ShareResultReceiver unregisters whatever instance
     * this field holds at delivery time.
     */
    public ShareResultReceiver receiver;
    public ThreadPoolExecutor executor;
    /**
     * Created lazily by the first ShareResultReceiver broadcast and then reused, so every later
     * result runs on the same handler thread.
     */
    public FileShareHandler handler;

    /**
     * 设置监听方
     *
     * @param context  Android上下文
     * @param listener 监听方对象
     */
    public FileShareManager(Context context, ServiceCallback listener) {
        Log.e("Handoff-FileShareManager", "start FileShareManager");
        this.context = context;
        this.listener = listener;
        // The field has no initializer, so this test always holds during construction.
        if (executor == null) {
            // Because the LinkedBlockingQueue is unbounded, ThreadPoolExecutor queues extra tasks
            // instead of adding threads, so no more than the 5 core threads ever run.
            executor = new ThreadPoolExecutor(5, 10,
                    120000, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>());
            // Idle core threads end after 120 seconds, so the pool shrinks to zero while no socket
            // task is running.
            executor.allowCoreThreadTimeOut(true);
        }
    }

    /**
     * Android处理消息线程Handler封装
     */
    public final class FileShareHandler extends Handler {
        public FileShareHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("FileShareHandler msg.what : "), msg.what,
                    "Handoff-FileShareManager");
            // what 1 carries authType in arg1 and flag in arg2; what 2 carries only authType in
            // arg1; any other code is ignored.
            switch (msg.what) {
                case 1:
                    sendResultToPcast(msg.arg1, msg.arg2);
                    break;
                case 2:
                    responseCallbackDialog(msg.arg1);
                    break;
                default:
                    break;
            }
        }

        /**
         * Puts authType in minor and flag in major; every branch stores flag unchanged, and only
         * values other than 0 and 1 are logged. For example, flag 3 logs an error and sends major
         * 3.
         */
        private void sendResultToPcast(int authType, int flag) {
            //发送数据
            ThreeIntMessage intMsg = new ThreeIntMessage();
            intMsg.minor = authType;
            if (flag == 0) {
                intMsg.major = 0;
            } else if (flag == 1) {
                intMsg.major = 1;
            } else {
                Log.e("Handoff-FileShareManager", "flag is error.");
                intMsg.major = flag;
            }
            // listener is set in the constructor, and the message goes out on the frame returned
            // by HicomApi.getConnectFrame.
            listener.onData(HicomApi.getConnectFrame(), intMsg);
        }

        /**
         * Sends authType as the level of an IntMessageFiveOneTwoThree on the same connect frame.
         */
        private void responseCallbackDialog(int authType) {
            IntMessageFiveOneTwoThree intMessage = new IntMessageFiveOneTwoThree();
            intMessage.level = authType;
            listener.onData(HicomApi.getConnectFrame(), intMessage);
        }
    }

    /**
     * 启动服务socket
     *
     * @param localIp         本地IP地址
     * @param connectFileType 文件类型
     */
    public final int bindServerSocket(String localIp, int connectFileType) {
        Log.i("Handoff-FileShareManager", "start listen port");

        // Stays -1 when binding fails, so callers can tell failure from a real port.
        int port = -1;
        try {
            /* 新建serverSocket对象 */
            serverSocket = new ServerSocket();
            // Port 0 lets the OS pick a free port, which getLocalPort then reports, for example
            // 40123.
            serverSocket.bind(new InetSocketAddress(localIp, 0));
            port = serverSocket.getLocalPort();
            /* 启动线程等待客户端连接 */
            executor.execute(new SocketAcceptTask(this, connectFileType));
        } catch (IOException e) {
            Log.e("Handoff-FileShareManager", "listen port IOException");
            // Only a socket that never bound is closed here; the method still returns -1 for it.
            if (serverSocket != null && !serverSocket.isBound()) {
                try {
                    serverSocket.close();
                } catch (IOException ignored) {
                    Log.e("Handoff-FileShareManager", "close server socket IOException");
                }
            }
        }

        return port;
    }

    /**
     * 注册接收系统返回结果广播
     */
    public final void registerReceiver(Context context) {
        Log.i("Handoff-FileShareManager", "registerBroadCast");
        // The filter matches a single action, so this receiver ignores all other local broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huawei.pcassistant_authorization_result");
        receiver = new ShareResultReceiver();
        // LocalBroadcastManager delivers only broadcasts sent inside this app process, on the main
        // thread.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * 系统回传结果广播Receiver
     */
    public final class ShareResultReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                Log.e("Handoff-FileShareManager", "onReceive : action is null!");
                return;
            }
            // A missing extra reads as -1; a missing responseResult falls through to the logging
            // branch.
            int responseCallback = intent.getIntExtra("responseResult", -1);
            int authType = intent.getIntExtra("authType", -1);
            int flag = intent.getIntExtra("flag", -1);

            // onReceive runs on the main thread, so this lazy creation is not entered
            // concurrently.
            if (handler == null) {
                Log.i("Handoff-FileShareManager", "initHandler");
                HandlerThread handlerThread = new HandlerThread("FILE_SHARE_MANAGER");
                handlerThread.start();
                // Uncaught exceptions on the handler thread go to FileShareCrashHandler.
                handlerThread.setUncaughtExceptionHandler(new FileShareCrashHandler());
                handler = new FileShareHandler(handlerThread.getLooper());
            }

            if (responseCallback == 1) {
                // For example, responseResult 1, authType 2 and flag 0 become a ThreeIntMessage
                // with minor 2 and major 0.
                handler.sendMessage(handler.obtainMessage(1, authType, flag));
            } else if (responseCallback == 2) {
                // 授权类型通过arg1传递，与FileShareHandler读取方式一致
                handler.sendMessage(handler.obtainMessage(2, authType, 0));
            } else {
                // Any other result code is only logged, but the receiver is still unregistered
                // below.
                TextHelper.logDebugStringInt("responseResult : ", responseCallback, "Handoff-FileShareManager");
            }
            // 结果返回后注销Receiver
            LocalBroadcastManager.getInstance(FileShareManager.this.context).unregisterReceiver(receiver);
        }
    }

    /**
     * 启动cmd连接请求
     */
    public final void startCmdConnect(String sessionName) {
        Log.i("Handoff-FileShareManager", "start into startCmdConnectSoft; sessionName:" + sessionName);
        // The protocol list is passed to ChannelConfig unchanged, in this order.
        int[] preProtocol = new int[]{3, 1, 2};

        ChannelConfig channelConfig = new ChannelConfig(peerHost,
                sessionName, PadCommonUtils.DEFAULT_CHANNEL, preProtocol);

        // The session is created with a CmdSessionListener that holds this manager and the session
        // name.
        SessionServerManager.createServerSession(channelConfig, new CmdSessionListener(this, sessionName));
    }

    /**
     * 启动Data连接请求
     */
    public final void startDataConnect(String sessionName) {
        Log.i("Handoff-FileShareManager", "start into startDataConnectSoft; sessionName:" + sessionName);

        // Uses the same protocol list and default channel as the command connection; only the
        // listener differs.
        int[] preProtocol = new int[]{3, 1, 2};

        ChannelConfig channelConfig = new ChannelConfig(peerHost,
                sessionName, PadCommonUtils.DEFAULT_CHANNEL, preProtocol);

        // A DataSessionListener receives events for this session, again holding this manager and
        // the name.
        SessionServerManager.createServerSession(channelConfig, new DataSessionListener(this, sessionName));
    }
}
