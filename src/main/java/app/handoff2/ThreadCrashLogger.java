/*
 * Logs the dying thread's name and the throwable's message to the file-transport error log,
 * without rethrowing.
 */
package app.handoff2;

import util.LogUtils;

public final class ThreadCrashLogger implements Thread.UncaughtExceptionHandler {
        @Override
        public final void uncaughtException(Thread thread, Throwable throwable) {
            LogUtils.logFileTransportError("thread: " + thread.getName() + "throwable: " + throwable.getMessage());
        }
    }
