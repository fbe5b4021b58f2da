/*
 * Lazily creates and starts one shared background HandlerThread and returns its Looper.
 * ChannelManager.init hands this looper to the Bluetooth, session-server and USB transports.
 * ChannelManager.deinit quits the thread and clears instance, so the next obtainLooper call starts
 * a new thread.
 */
package app.onehop.handoff;

import android.os.HandlerThread;
import android.os.Looper;

import app.onehop.ThreadExceptionHandler;
import util.LogUtils;

public final class ChannelHandlerThread extends HandlerThread {
    private static final String LOG_TAG = "handoff-ChMgrThread";
    public static ChannelHandlerThread instance;

    public ChannelHandlerThread() {
        super(LOG_TAG);
    }

    public static Looper obtainLooper() {
        ChannelHandlerThread thread;
        synchronized (ChannelHandlerThread.class) {
            if (instance == null) {
                instance = new ChannelHandlerThread();
                instance.setUncaughtExceptionHandler(ThreadExceptionHandler.getInstance());
                instance.start();
                LogUtils.logInfo(LOG_TAG, "thread started: tid " + instance.getId());
            }
            thread = instance;
        }
        return thread.getLooper();
    }
}
