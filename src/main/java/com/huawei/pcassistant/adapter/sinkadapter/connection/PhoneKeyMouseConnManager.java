/*
 * A lazily created singleton that ends the phone key-mouse mode and reports the reason. It owns a
 * dedicated handler thread whose handler turns two message codes into stop notifications. When a
 * queued MSG_WAITING_CAPACITY_NEGOTIATION fires, it calls stopPhoneKeyMouseMode with reason 2,
 * which tells every registered KeyMouseModeListener and then forwards a stop request to the
 * assistant service handler if one is set. MSG_EXIT_AND_NOTIFY instead drops any queued
 * negotiation message and reports reason 3 to the listeners without contacting the service. Both
 * listener sets are synchronized wrappers, and the stop paths lock the set itself while iterating.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.ArraySet;

import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import java.util.Collections;
import java.util.Set;

import app.handoff2.TextHelper;
import util.LogUtils;

public final class PhoneKeyMouseConnManager {
    private static final String SINK_CONN_TAG = "handoff-PhoneKeyMouseConnManager";

    public static final int MSG_WAITING_CAPACITY_NEGOTIATION = 1;

    public static final int MSG_EXIT_AND_NOTIFY = 2;

    /**
     * Published through double-checked locking in getInstance; volatile so another thread never
     * sees a partly constructed manager.
     */
    public static volatile PhoneKeyMouseConnManager sInstance;

    public final Set<ChannelDataListener> stateListeners = Collections
            .synchronizedSet(new ArraySet<>());

    /**
     * A synchronizedSet does not lock its iterator, so every loop over this set holds the set's
     * monitor, as both stop paths below do.
     */
    public final Set<KeyMouseModeListener> keyMouseListeners = Collections
            .synchronizedSet(new ArraySet<>());

    public String sessionTag = "";

    /**
     * Target for the stop request; while it is null, stopPhoneKeyMouseMode only notifies listeners
     * and logs.
     */
    public OnehopAssistantService.ServiceHandler assistantServiceHandler;

    public HandlerThread handlerThread;

    public PhoneKeyMouseHandler handler;

    public PhoneKeyMouseConnManager() {
        // The thread is started before its looper is read, because getLooper on an unstarted
        // HandlerThread gives no looper for the handler.
        handlerThread = new HandlerThread("PhoneKeyMouseHandlerThread");
        handlerThread.start();
        handler = new PhoneKeyMouseHandler(handlerThread.getLooper());
    }

    public static PhoneKeyMouseConnManager getInstance() {
        // Reading the volatile field once into a local keeps the fast path to one volatile read;
        // the second check under the class lock stops two racing callers from each building a
        // manager.
        PhoneKeyMouseConnManager local = sInstance;
        if (local == null) {
            synchronized (PhoneKeyMouseConnManager.class) {
                local = sInstance;
                if (local == null) {
                    sInstance = local = new PhoneKeyMouseConnManager();
                }
            }
        }
        return local;
    }

    /**
     * Cancels any queued negotiation message so it cannot trigger a second stop, tells each
     * non-null listener the reason, then asks the service to stop the mode; for example, a
     * negotiation message that fires arrives here with reason 2.
     */
    public final void stopPhoneKeyMouseMode(int result) {
        TextHelper.logDebugStringInt("stopPhoneKeyMouseMode,reason: ", result, SINK_CONN_TAG);
        if (handler != null && handler.hasMessages(MSG_WAITING_CAPACITY_NEGOTIATION)) {
            handler.removeMessages(MSG_WAITING_CAPACITY_NEGOTIATION);
        }
        synchronized (keyMouseListeners) {
            for (KeyMouseModeListener listener : keyMouseListeners) {
                if (listener != null) {
                    listener.onModeStopped(result);
                }
            }
        }
        // The field is copied to a local so the null check and the send use the same handler even
        // if the field is reassigned meanwhile.
        Handler serviceHandler = assistantServiceHandler;
        if (serviceHandler == null) {
            LogUtils.logInfo(SINK_CONN_TAG, "mOnehopAssistantServiceHandler is null");
            return;
        }
        serviceHandler.sendMessage(
                serviceHandler.obtainMessage(
                        OnehopSdkServiceMessage.MESSAGE_STOP_PHONE_KEYMOUSE.getMsgCode(), null));
    }

    public final class PhoneKeyMouseHandler extends Handler {
        public PhoneKeyMouseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder(
                    "KeyMouseHandle handleMessage = "), message.what, SINK_CONN_TAG);
            switch (message.what) {
                // The negotiation wait ran out: this is a full stop, including the service
                // request, with reason 2.
                case MSG_WAITING_CAPACITY_NEGOTIATION:
                    stopPhoneKeyMouseMode(2);
                    break;
                // This is a listener-only exit: it clears the queued negotiation message and
                // reports reason 3, and it sends nothing to the assistant service.
                case MSG_EXIT_AND_NOTIFY:
                    if (handler != null) {
                        handler.removeMessages(MSG_WAITING_CAPACITY_NEGOTIATION);
                    }
                    synchronized (keyMouseListeners) {
                        for (KeyMouseModeListener listener : keyMouseListeners) {
                            if (listener != null) {
                                listener.onModeStopped(3);
                            }
                        }
                    }
                    break;
                default:
                    LogUtils.logInfo(SINK_CONN_TAG, "msg type unknown");
                    break;
            }
        }
    }

    /**
     * Within this class, onModeStopped receives 2 when the negotiation message fires, 3 on
     * exit-and-notify, or whatever result a caller passes to stopPhoneKeyMouseMode.
     */
    public interface KeyMouseModeListener {
        void onStart();

        void onModeStopped(int reason);
    }
}
