/*
 * Forwards trace identifiers to a connected PC on a dedicated background thread.
 * sendHiTraceCmdNotification packs a trace id and business type id into a message, the
 * TraceHandler bound to the shared DfxManagerThread looper turns it into a HitraceBdReportNotify,
 * and the reporter field sends it. Both DfxManager and the thread are lazy singletons, the manager
 * using double-checked locking on a volatile field.
 */
package handoff.dfx;

import app.handoff2.TextHelper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.huawei.pcassistant.collaboration.util.bdreport.CollaborationBussinessType;

import app.handoff8.HitraceBdReportNotify;

import handoff.auth.HandoffBtAccessory;

import java.util.Locale;

import util.LogUtils;

public final class DfxManager {
    private static final String TAG = "Handoff-DfxManager";

    // Changes shall be synchronized.
    public static volatile DfxManager instance = null;

    public TraceHandler handler;

    /**
     * Set from outside; while it is null, messages still reach the handler but nothing is sent.
     */
    public HandoffBtAccessory reporter;

    public DfxManager() {
        // getInstance starts the thread before returning it, which getLooper needs, because on a
        // thread that is not running it returns null.
        Looper looper = DfxManagerThread.getInstance().getLooper();
        handler = new TraceHandler(looper);
    }

    public static DfxManager getInstance() {
        if (instance == null) {
            synchronized (DfxManager.class) {
                if (instance == null) {
                    instance = new DfxManager();
                }
            }
        }

        return instance;
    }

    public final void sendHiTraceCmdNotification(String traceId,
                                           CollaborationBussinessType bussinessType) {
        String.format(Locale.ENGLISH,
                "sendHiTraceCmdNotification,trace id:%s, bussiness :%s", traceId,
                bussinessType.getName());
        LogUtils.checkModuleLoggable(TAG);
        Handler localHandler = handler;
        if (localHandler != null) {
            Message message = localHandler.obtainMessage();
            message.what = 1;
            message.obj = traceId;
            // The business type id travels in arg1 and becomes the traceLevel of the outgoing
            // notification.
            message.arg1 = bussinessType.getId();
            handler.sendMessage(message);
        } else {
            Log.e(TAG, "sendBigDataNotification: mHandler is null");
        }
    }

    public static final class DfxManagerThread extends HandlerThread {
        public static DfxManagerThread instance;

        public DfxManagerThread() {
            super("DfxManagerThread");
        }

        public static DfxManagerThread getInstance() {
            synchronized (DfxManagerThread.class) {
                if (instance == null) {
                    // Started once, inside the lock, so every caller shares one running looper.
                    instance = new DfxManagerThread();
                    instance.start();
                }
                return instance;
            }
        }
    }

    public final class TraceHandler extends Handler {
        public TraceHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Only what 1 is handled; a payload that is not a String is dropped without logging,
            // and other codes are logged as unknown.
            switch (msg.what) {
                case 1: {
                    Object obj = msg.obj;
                    if (obj instanceof String) {
                        sendHiTraceToPc((String) obj, msg.arg1);
                    }
                    break;
                }
                default:
                    Log.w(TAG, TextHelper.startBuilder("unknown message :")
                            .append(msg.what).toString());
                    break;
            }
        }

        private void sendHiTraceToPc(String traceId, int traceLevel) {
            HitraceBdReportNotify hiTraceAppendix = new HitraceBdReportNotify();
            hiTraceAppendix.traceName = traceId;
            hiTraceAppendix.traceLevel = traceLevel;
            // reporter is read here on the handler thread, so a reporter assigned after the
            // message was posted is still used.
            if (reporter != null) {
                TextHelper.logDebugStrings("send traceId to PC:", traceId, TAG);
                reporter.sendParcel(hiTraceAppendix);
            }
        }
    }
}
