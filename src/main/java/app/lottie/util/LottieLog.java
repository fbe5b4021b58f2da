package app.lottie.util;

import com.airbnb.lottie.AsyncUpdates;

public final class LottieLog {

    /**
     * All logging goes through this one logger. logDebug passes no throwable.
     */
    public static LottieLogger logger = new LottieLogger();

    public static void ensureInit() {
        // Only touches the library's static state; the value itself is not used.
        AsyncUpdates asyncUpdates = com.airbnb.lottie.c_2.a;
    }

    public static void logDebug(String msg2) {
        logger.log(msg2, null);
    }

    public static void logError(String msg2, Throwable th) {
        logger.log(msg2, th);
    }
}
