/*
 * Runs the socket-based drag transfer server: startServer stores a bound ServerSocket, starts an
 * AcceptThread and registers drag and screen listeners, and the thread turns each accepted
 * connection into a TransferChannel whose receive loop runs on the shared transfer thread pool.
 * New channels go to the ServiceListener stored by start when one is set, otherwise straight to
 * DragTextManager and DragFileManager. stop closes the server socket to unblock accept and waits
 * for the thread, whose close clears the shared socket and listener and shuts the pool down.
 */
package app.handoff16;

import android.util.Log;

import com.huawei.android.app.WindowManagerEx;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Optional;

import app.device.TransferThreadPoolManager;
import app.metrics.DragCmdService;
import com.huawei.pcassistant.collaboration.util.CharSecretHolder;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import dragdrop.transfer.DragFileManager;
import handoff.drag.DragTextManager;
import handoff7.ScreenStatusManager;
import util.LogUtils;

public final class TransferServer extends DragCmdService {
    private static final String TAG = "HANDoff-TransferServer";

    /**
     * Holder class yields a single instance, created on first access to INSTANCE.
     */
    public static final class InstanceHolder {
        public static final TransferServer INSTANCE = new TransferServer();
    }

    public ServiceListener listener;
    public ServerSocket serverSocket;
    public boolean running = false;
    public AcceptThread acceptThread;

    @Override
    public void start(final ServiceListener listener) {
        // Only records the listener; listening begins in startServer.
        this.listener = listener;
    }

    public final class AcceptThread extends Thread {
        /**
         * Separate from the outer running field; only this one controls the accept loop.
         */
        public boolean running = false;
        public static final int DEFAULT_VALUE = 0;

        public AcceptThread() {
            super("start accept thread");
        }

        @Override
        public void run() {
            Thread.currentThread().setName("TransferServerThread");
            // A second call to run on the same thread object returns at once.
            if (this.running) {
                LogUtils.logInfo(TAG, "thread is already running");
                return;
            }
            this.running = true;
            LogUtils.checkModuleLoggable(TAG);
            while (this.running) {
                try {
                    // Read on each pass because close sets the shared field to null; a null socket
                    // ends the loop through the break below.
                    final ServerSocket server = TransferServer.this.serverSocket;
                    if (server != null) {
                        final Socket clientSocket = server.accept();
                        final TransferChannel channel = new TransferChannel(clientSocket);
                        DragCmdService.ServiceListener listener = TransferServer.this.listener;
                        if (listener != null) {
                            listener.onChannelReady(channel);
                        } else {
                            DragTextManager.transferChannel = channel;
                            DragFileManager.setChannel(channel);
                        }
                        // The receive loop runs on the pool so accept can go back to waiting for
                        // the next connection immediately.
                        TransferThreadPoolManager.SingletonHolder.INSTANCE.execute(channel::startReceive);
                        continue;
                    }
                } catch (IOException e) {
                    // Closing the server socket from close makes the blocked accept throw, which
                    // is how stop ends this loop.
                    Log.e(TAG, "occurs IOException!");
                }
                break;
            }
            LogUtils.checkModuleLoggable(TAG);
            close();
        }

        /**
         * Runs twice on a normal stop: from stop, then again when run exits; the second pass finds
         * serverSocket null and skips closing it. An IOException from closing skips the drag
         * listener unregistration, but the finally block still clears the shared state and shuts
         * the pool down.
         */
        public void close() {
            this.running = false;
            try {
                try {
                    if (TransferServer.this.serverSocket != null) {
                        TransferServer.this.serverSocket.close();
                    }
                    DragEventHandler dragEventHandler = DragEventHandler.getInstance();
                    WindowManagerEx.unregisterDragListenerForMultiDisplay();
                    WindowManagerEx.unregisterBitmapDragListenerForMultiDisplay();
                    dragEventHandler.mDragListener = null;
                } catch (IOException e) {
                    Log.e(TAG, "[IOException]");
                }
            } finally {
                TransferServer.this.serverSocket = null;
                TransferServer.this.listener = null;
                TransferThreadPoolManager.SingletonHolder.INSTANCE.shutdown();
            }
        }
    }

    public Optional<CharSecretHolder> queryDragServerInfo(String deviceName) {
        CharSecretHolder dragSvrSocketInfo = new CharSecretHolder();
        dragSvrSocketInfo.setSecret(deviceName);
        // bindServer's result replaces the local holder; a null holder or a null secret afterwards
        // yields an empty Optional.
        dragSvrSocketInfo = CollaborationUtils.bindServer(dragSvrSocketInfo, 20, TAG);
        if (dragSvrSocketInfo == null) {
            Log.e(TAG, "dragSvrSocketInfo is null");
            return Optional.empty();
        }
        if (dragSvrSocketInfo.getSecret() == null) {
            Log.e(TAG, "bindTransferServer ServerIp is null");
            return Optional.empty();
        }
        return Optional.of(dragSvrSocketInfo);
    }

    /**
     * synchronized with stopServer so a start and a stop never interleave; a null server only logs
     * and starts nothing.
     */
    public synchronized void startServer(ServerSocket server) {
        LogUtils.logInfo(TAG, "startServer begin");

        if (server == null) {
            Log.e(TAG, "server socket is null!");
        } else {
            TransferServer.this.serverSocket = server;
            running = false;
            LogUtils.logInfo(TAG, "start transfer server");
            acceptThread = new AcceptThread();
            acceptThread.start();
            DragEventHandler.getInstance().registerDragListeners(HandoffUtils.getCurrentApplication());
            ScreenStatusManager.getInstance().addListener(DragFileManager.screenListener);
        }
    }

    public synchronized void stopServer() {
        LogUtils.logInfo(TAG, "stopServer begin");
        stop();
        DragFileManager.scanCacheDir();
        DragFileManager.dismissWaitingDialog();
        DragFileManager.unregisterScreenListener();
    }

    @Override
    public void stop() {
        LogUtils.logInfo(TAG, "stop transfer server");
        if (acceptThread != null) {
            acceptThread.close();
            try {
                // join waits until run has left its loop and finished its own close, so the pool
                // is shut down before the caller goes on; an interrupt is only logged.
                acceptThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "[InterruptedException]");
            }
            acceptThread = null;
        }
        running = false;
    }
}
