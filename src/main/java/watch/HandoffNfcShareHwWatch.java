package watch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.handoff12.OneHopNfcData;
import util.LogUtils;

/**
 * Picture sharing to a watch touched by NFC. The trigger service keeps the watch's NFC data here;
 * the SDK callback then sends the user's picture choice to the health app. When the health app
 * is not yet registered, the data waits in pendingData (notifyState 1) for its registration, at
 * most 3 s (message 1).
 */
public final class HandoffNfcShareHwWatch {
    private static final String TAG = "CyviNorShareHwWatch";

    /** The wait for the health app's registration ended. */
    private static final int MSG_NOTIFY_TIMEOUT = 1;

    private static volatile HandoffNfcShareHwWatch instance;

    public static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_NOTIFY_TIMEOUT) {
                HandoffNfcShareHwWatch watch = getInstance();
                if (watch.notifyState == 1) {
                    LogUtils.logInfo(TAG, "health app did not register in time, drop pending data");
                    watch.notifyState = -1;
                    watch.pendingData = null;
                }
            }
        }
    };

    /** The touched watch; empty (no address) until a watch is touched. */
    public OneHopNfcData nfcData = new OneHopNfcData();

    public Context context;

    /** -1 nothing pending, 0 notify running, 1 waiting for the health app. */
    public volatile int notifyState = -1;

    public String pendingData;

    private HandoffNfcShareHwWatch() {
    }

    public static HandoffNfcShareHwWatch getInstance() {
        if (instance == null) {
            synchronized (HandoffNfcShareHwWatch.class) {
                if (instance == null) {
                    instance = new HandoffNfcShareHwWatch();
                }
            }
        }
        return instance;
    }
}
