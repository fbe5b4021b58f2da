/*
 * Logs an uncaught exception from a background thread under a tag and message chosen by an integer
 * type fixed at construction. Nine shared static instances cover types 0 to 8, each meant to be
 * installed as a thread's uncaught-exception handler. The handler only writes an error line to
 * Logcat; it does not rethrow, restart or end anything. Some types include the thrown message and
 * others report only the thread name. Types 0, 1, 2 and 4 share one message format but use
 * different tags.
 */
package app.crash;

import android.util.Log;

import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import app.handoff2.TextHelper;
import util.LogUtils;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Chooses the switch branch in uncaughtException; 0 to 7 each have their own case, and any
     * other value, 8 included, goes to the default branch.
     */
    public final int handlerType;

    public static final CrashHandler coAuthHandler = new CrashHandler(0);
    public static final CrashHandler multiDisplayHandler = new CrashHandler(1);
    public static final CrashHandler keyGuardHandler = new CrashHandler(2);
    public static final CrashHandler deviceProfileHandler = new CrashHandler(3);
    public static final CrashHandler sinkCoAuthHandler = new CrashHandler(4);
    public static final CrashHandler fileSessionHandler = new CrashHandler(5);
    public static final CrashHandler selraRioHandler = new CrashHandler(6);
    public static final CrashHandler wirelessHandler = new CrashHandler(7);
    public static final CrashHandler defaultHandler = new CrashHandler(8);

    /**
     * Builds the message from the thread name and, for some types, throwable.getMessage(), then
     * logs it at error level; throwable is never passed to Log, so no stack trace is written.
     */
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        String logMsg;
        String tag;
        boolean logEnabled;
        switch (handlerType) {
            case 0:
                logMsg = TextHelper.startBuilder("CoAuthHandler uncaughtException thread :")
                        .append(thread.getName()).toString();
                logEnabled = LogUtils.hwLogEnabled;
                Log.e("Handoff-SourceCoAuthManager", logMsg);
                break;

            case 1:
                logMsg = TextHelper.startBuilder("MultiDisplayMessengerHandler uncaughtException thread :")
                        .append(thread.getName()).toString();
                logEnabled = LogUtils.hwLogEnabled;
                Log.e("Handoff-SourceCoAuthManager", logMsg);
                break;

            case 2:
                logMsg = TextHelper.startBuilder("KeyGuardHandler uncaughtException thread :")
                        .append(thread.getName()).toString();
                logEnabled = LogUtils.hwLogEnabled;
                Log.e("Handoff-SourceCoAuthManager", logMsg);
                break;

            // Type 3 logs a fixed text only, so the thread name and throwable are left out of its
            // line.
            case 3:
                logEnabled = LogUtils.hwLogEnabled;
                Log.e("Handoff-Garnetor-DeviceProfileAdapter", "uncaughtException");
                break;

            // Same message text as type 0 but under the sink tag rather than the source tag used
            // by types 0 to 2.
            case 4:
                logMsg = TextHelper.startBuilder("CoAuthHandler uncaughtException thread :")
                        .append(thread.getName()).toString();
                logEnabled = LogUtils.hwLogEnabled;
                Log.e("Handoff-SinkCoAuthManager", logMsg);
                break;

            // No separator is put between the name and "throwable: ": thread "io-1" with message
            // "boom" gives "thread: io-1throwable: boom".
            case 5:
                logMsg = TextHelper.startBuilder("thread: ")
                        .append(thread.getName())
                        .append("throwable: ")
                        .append(throwable.getMessage()).toString();
                logEnabled = LogUtils.hwLogEnabled;
                Log.e("Handoff-FileSessionTransportUtil", logMsg);
                break;

            // Type 6 reports the thread name only; the throwable's message is not part of the
            // line.
            case 6:
                logMsg = TextHelper.startBuilder("Thread:")
                        .append(thread.getName())
                        .append(" get an uncaughtException.").toString();
                logEnabled = LogUtils.hwLogEnabled;
                Log.e("handoff-SelraRio-CommonViewManager", logMsg);
                break;

            // Types 7 and the default log identical text under VeldaLin.TAG. A null
            // message is appended as "null".
            case 7:
                tag = VeldaLin.TAG;
                logMsg = TextHelper.startBuilder("Thread name: ").append(thread.getName())
                        .append(",error msg:").append(throwable.getMessage()).toString();
                logEnabled = LogUtils.hwLogEnabled;
                Log.e(tag, logMsg);
                break;

            default:
                VeldaLin projectionState = VeldaLin.INSTANCE;
                tag = VeldaLin.TAG;
                logMsg = TextHelper.startBuilder("Thread name: ").append(thread.getName())
                        .append(",error msg:").append(throwable.getMessage()).toString();
                logEnabled = LogUtils.hwLogEnabled;
                Log.e(tag, logMsg);
                break;
        }
    }

    /**
     * Any int is accepted; a value outside 0 to 7 falls through to the default logging branch.
     */
    public CrashHandler(int type) {
        this.handlerType = type;
    }
}
