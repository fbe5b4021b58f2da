/*
 * Sends report entries to the HiViewEx event service off the caller's thread. report posts the
 * entry to a Handler as a message, and the handler's looper later converts it to JSON and reports
 * it with the stored context. The shared instance is created once under a lock. Entries sent while
 * no handler is set are logged and dropped.
 */
package app.clipboard.report;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.android.app.HiViewEx;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class InfoReporter {
    public final class ReportHandler extends Handler {
        public ReportHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 16:
                case 32: {
                    JSONObject json = null;
                    // An obj that is not an InfoEntry, including null, leaves json null, so
                    // nothing is reported.
                    if (msg.obj instanceof InfoEntry) {
                        json = ((InfoEntry) msg.obj).toJson();
                    }
                    // For example, type 16 becomes event id 991930016 and type 32 becomes
                    // 991930032.
                    if (json != null) {
                        // event id is the message type offset by the report id base
                        HiViewEx.report(HiViewEx.byContent(msg.what + 991930000, contextRef.get(), json.toString()));
                    }
                    break;
                }
                default: {
                    Log.e("d", "unknown message type");
                    break;
                }
            }
        }
    }

    public static final Object lock = new Object();
    public ReportHandler handler;
    /**
     * Held weakly, so get() yields null once the context is collected, and that null is then
     * passed to byContent.
     */
    public WeakReference<Context> contextRef;
    public static InfoReporter instance;

    /**
     * Both the class monitor and lock guard creation, so concurrent callers receive the same
     * instance.
     */
    public static synchronized InfoReporter getInstance() {
        InfoReporter infoReport;
        synchronized (lock) {
            if (instance == null) {
                instance = new InfoReporter();
            }
            infoReport = instance;
        }
        return infoReport;
    }

    /**
     * type becomes msg.what and must be 16 or 32 to be reported. Any other value reaches the
     * default branch and is only logged.
     */
    public void report(int type, InfoEntry entry) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.obtainMessage(type, entry).sendToTarget();
        } else {
            Log.w("d", "handler is null");
        }
    }
}
