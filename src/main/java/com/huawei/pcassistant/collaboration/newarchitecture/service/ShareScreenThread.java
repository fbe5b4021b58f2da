/*
 * Runs every share-screen handler on one shared background thread and routes each message to a
 * callback chosen by its what code. The first ShareScreenHandler to be built creates and starts
 * the thread under the class lock, and later handlers reuse it. As a result, messages from all
 * handlers are processed one at a time on that single thread.
 */
package com.huawei.pcassistant.collaboration.newarchitecture.service;

import static app.handoff2.TextHelper.concatStringInt;
import static app.handoff2.TextHelper.logDebugStringInt;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff.dfx.HandoffBdReport;
import handoff5.PcLogic;

import java.util.Map;
import java.util.Objects;

public final class ShareScreenThread extends HandlerThread {
    public ShareScreenThread() {
        super("HandoffShareScreenThread");
    }

    public static final class ShareScreenHandler extends Handler {
        public final String tag;

        /**
         * Keyed by Message.what. The map is stored as given, so later changes by its owner are
         * seen by handleMessage.
         */
        public Map<Integer, ShareScreenMessageCallback> callbacks;

        public ShareScreenHandler(String tag, Map<Integer, ShareScreenMessageCallback> callbacks) {
            super(obtainLooper());
            this.tag = tag;
            this.callbacks = callbacks;
        }

        /**
         * getLooper waits for the started thread to prepare its looper before the Handler is
         * constructed.
         */
        private static Looper obtainLooper() {
            ShareScreenThread thread;
            synchronized (ShareScreenThread.class) {
                if (instance == null) {
                    instance = new ShareScreenThread();
                    instance.start();
                }
                thread = instance;
            }
            return thread.getLooper();
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(tag, "handleMessage: message is null!");
                return;
            }
            if (callbacks == null) {
                Log.e(tag, "handleMessage: message map is null!");
                return;
            }
            int key = msg.what;
            ShareScreenMessageCallback callback = callbacks.get(key);
            if (callback == null) {
                Log.e(tag, concatStringInt("handleMessage: can not get callback by msg.what = ", key));
                return;
            }
            logDebugStringInt("handleMessage: share screen handler is processing message ", key, tag);
            // the PC handler marks that a cast screen command has arrived
            PcLogic pcLogic = PcLogic.instance;
            // Only the handler tagged Handoff-PcHandler does this. requireNonNull throws before
            // the callback runs if the PC logic has no cast notifier.
            if (tag.equals("Handoff-PcHandler") && pcLogic != null) {
                Log.i("handoff-PcLogic", "notify receive cast screen cmd");
                Objects.requireNonNull(pcLogic.castNotifier);
                HandoffBdReport.receivedCastCmd = true;
            }
            callback.handleMessage(msg);
        }
    }

    public interface ShareScreenMessageCallback {
        void handleMessage(Message msg);
    }

    /**
     * Assigned only inside the synchronized block of obtainLooper and reused by every later
     * handler.
     */
    public static ShareScreenThread instance;
}
