/*
 * Makes non-daemon threads at maximum priority. Each factory takes its pool number from a counter
 * shared by all instances and numbers its own threads from 1, so the second factory's first thread
 * ends in pool 2, thread 1.
 */
package app.lottie.util;

import app.handoff2.TextHelper;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class LottieThreadFactory implements ThreadFactory {
    public static final AtomicInteger poolNumber = new AtomicInteger(1);
    public final AtomicInteger threadNumber = new AtomicInteger(1);
    public final ThreadGroup group;
    public final String namePrefix;

    public LottieThreadFactory() {
        SecurityManager s = System.getSecurityManager();
        // Uses the security manager's thread group when one is installed, else the constructing
        // thread's group.
        this.group = s == null ? Thread.currentThread().getThreadGroup() : s.getThreadGroup();
        this.namePrefix = TextHelper.startBuilder("lottie-").append(poolNumber.getAndIncrement()).append("-thread-").toString();
    }

    public final Thread newThread(Runnable r) {
        // A stack size of 0 makes no stack-size request.
        Thread t = new Thread(this.group, r, this.namePrefix + this.threadNumber.getAndIncrement(), 0);
        t.setDaemon(false);
        t.setPriority(Thread.MAX_PRIORITY);
        return t;
    }
}
