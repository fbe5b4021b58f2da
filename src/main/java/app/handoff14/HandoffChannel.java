/*
 * Bridges a HandoffDataReceiver to the assistant service through one handler thread shared by all
 * channels. start() registers this object as the receiver's listener and binds a
 * HandoffMessageHandler to the lazily created HandoffShareScreenThread. stop() removes the
 * receiver from its transport and drops it. Messages with what 2 carry outgoing bytes, sent by
 * sendBytes and passed to the transport's read. Messages with what 1 carry raw bytes for the
 * current OnehopAssistantService session callback. The handler is null until start() runs, so
 * sendBytes only works after it.
 */
package app.handoff14;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import app.handoff2.TextHelper;

import com.huawei.pcassistant.service.sink.OnehopAssistantService;

import handoff.stream.BaseListener;
import handoff.stream.HandoffDataReceiver;

import veltelio.IOnehopCallback2;

import util.LogUtils;

public final class HandoffChannel extends BaseListener {

    public static final String TAG = TextHelper.appendSimpleName(HandoffChannel.class, TextHelper.startBuilder("HANDoff-"));

    /**
     * Null until start(); while it is null, sendBytes logs and drops the data.
     */
    public HandoffMessageHandler handler;

    public HandoffChannel(HandoffDataReceiver handoffDataReceiver) {
        super(handoffDataReceiver);
    }

    public final class HandoffMessageHandler extends Handler {
        public HandoffMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            if (message == null) {
                String tag = HandoffChannel.TAG;
                Log.w(tag, "msg is null");
                return;
            }
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("msg.what:"), message.what, HandoffChannel.TAG);
            int what = message.what;
            // With what 1, arg1 and arg2 pass through unchanged to the callback; with what 2, the
            // payload is written. Any other what value is only logged, and a payload that is not a
            // byte[] is ignored without a log.
            if (what == 1) {
                Object obj = message.obj;
                if (obj instanceof byte[]) {
                    HandoffChannel.this.receiveRawMessage((byte[]) obj, message.arg1, message.arg2);
                }
            } else if (what != 2) {
                String tag = HandoffChannel.TAG;
                Log.e(tag, "transmission direction is null!!");
            } else {
                Object obj = message.obj;
                if (obj instanceof byte[]) {
                    byte[] data = (byte[]) obj;
                    // The receiver is read when the message runs, so a write queued before stop()
                    // is dropped if stop() has since nulled it.
                    HandoffDataReceiver handoffDataReceiver = HandoffChannel.this.receiver;
                    if (handoffDataReceiver != null) {
                        LogUtils.logInfo(HandoffChannel.TAG, "do write.");
                        handoffDataReceiver.transport.read(data);
                    }
                }
            }
        }
    }

    protected void receiveRawMessage(byte[] data, int arg1, int arg2) {
        // Payloads shorter than 5 bytes never reach the callback; for example, a 4-byte array is
        // logged and dropped.
        if (data == null || data.length < 5) {
            Log.e(TAG, "Parameter 'notification' is invalid.");
            return;
        }
        // The callback is looked up for each message, so data goes to whichever session is current
        // when the handler runs, or nowhere if there is none.
        IOnehopCallback2 callback = OnehopAssistantService.sCurrentSession;
        if (callback == null) {
            Log.e(TAG, "sCallback is null!");
            return;
        }
        try {
            callback.onDataReceived(data, arg1, arg2);
        } catch (RemoteException e) {
            String tag = TAG;
            Log.e(tag, "receiveRawMessage get RemoteException");
        }
    }

    public static final class ShareScreenThread extends HandlerThread {
        /**
         * One looper thread for all channels, created and started under the class lock on the
         * first start() and not quit by this class.
         */
        public static ShareScreenThread instance;

        public ShareScreenThread() {
            super("HandoffShareScreenThread");
        }
    }

    public synchronized void start() {
        LogUtils.logInfo("d", "start");
        HandoffDataReceiver handoffDataReceiver = this.receiver;
        if (handoffDataReceiver != null) {
            synchronized (handoffDataReceiver) {
                // Set under the receiver's own lock, so code that synchronizes on the receiver
                // sees this listener.
                handoffDataReceiver.listener = this;
            }
        }
        HandlerThread thread;
        synchronized (ShareScreenThread.class) {
            if (ShareScreenThread.instance == null) {
                (ShareScreenThread.instance = new ShareScreenThread()).start();
            }
            thread = ShareScreenThread.instance;
        }
        // getLooper waits until the freshly started thread has prepared its looper, so the handler
        // is bound to a real looper.
        Looper looper = thread.getLooper();
        this.handler = new HandoffMessageHandler(looper);
    }

    /**
     * The handler and the shared thread stay alive; messages already queued still run, but writes
     * find the receiver null and are skipped.
     */
    public synchronized void stop() {
        LogUtils.logInfo("d", "stop " + HandoffChannel.class.getSimpleName());
        HandoffDataReceiver handoffDataReceiver = this.receiver;
        if (handoffDataReceiver != null) {
            handoffDataReceiver.transport.removeSink(handoffDataReceiver);
            this.receiver = null;
        }
    }

    public void sendBytes(byte[] data) {
        Handler handler = this.handler;
        if (handler != null) {
            // The pooled message comes from this handler, so sendMessage delivers it to
            // handleMessage on the shared thread.
            Message obtainMessage = handler.obtainMessage();
            obtainMessage.what = 2;
            obtainMessage.obj = data;
            this.handler.sendMessage(obtainMessage);
            return;
        }
        String tag = TAG;
        Log.e(tag, "sendMessageToHandler: obtainMessage get null");
    }
}
