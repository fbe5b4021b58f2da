/*
 * Starts a named HandlerThread and hands back its Looper, which callers build Handlers on. The two
 * shorter overloads only fix the priority to the default or foreground value and delegate to the
 * three-argument form.
 */
package com.huawei.pcassistant.common.util;

import app.handoff2.TextHelper;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Keep;

/**
 * 线程类（Looper/HandlerThread）处理工具类
 */
@Keep
public class LooperUtils {
    private static final String TAG = "handoff-LooperUtils";

    private LooperUtils() {}

    /**
     * 创建并开启一个普通优先级的Looper，用于Handler以及消息队列
     *
     * @param threadName 线程名
     * @return 普通Looper对象
     */
    public static Looper createAndStartNewLooper(final String threadName) {
        return createAndStartNewLooper(threadName, Process.THREAD_PRIORITY_DEFAULT);
    }

    /**
     * 创建并开启一个前台优先级的Looper，用于Handler以及消息队列
     *
     * @param threadName 线程名
     * @return 前台Looper对象
     */
    public static Looper createAndStartNewForegroundLooper(final String threadName) {
        return createAndStartNewLooper(threadName, Process.THREAD_PRIORITY_FOREGROUND);
    }

    /**
     * 创建并开启一个指定优先级的Looper，用于Handler以及消息队列
     *
     * @param threadName 线程名
     * @param priority   线程优先级
     * @return Looper对象
     */
    public static Looper createAndStartNewLooper(final String threadName, int priority) {
        HandlerThread handlerThread = new HandlerThread(threadName, priority);
        // An uncaught exception is only logged with the thread name; the thread still ends and its
        // looper stops processing messages.
        handlerThread.setUncaughtExceptionHandler((t, e) -> {
            Log.w(TAG, TextHelper.startBuilder("Thread {%s} meet error").append(handlerThread.getName()).toString());
        });
        handlerThread.start();
        // getLooper blocks until the started thread has prepared its Looper, so the result is
        // ready for a Handler.
        return handlerThread.getLooper();
    }
}
