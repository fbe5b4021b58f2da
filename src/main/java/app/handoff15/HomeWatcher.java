/*
 * Reports Home and recent-apps key presses by listening for the system broadcast that asks dialogs
 * to close and reading its reason extra. startWatch stores the listener and registers a fresh
 * DialogReceiver on the given context. The receiver maps the reason homekey to onHomeKeyPressed
 * and recentapps to onRecentAppsPressed. stopWatch unregisters that receiver and drops both
 * references, after which no callbacks fire. The instance is shared process-wide, so it holds one
 * listener at a time.
 */
package app.handoff15;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import util.LogUtils;

/**
 * 监听Home键、多任务键
 */
public final class HomeWatcher {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    public static volatile HomeWatcher instance = null;

    public HomeKeyListener homeKeyListener;

    public DialogReceiver dialogReceiver;

    public IntentFilter keyCloseDialog = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");

    /**
     * singleton
     *
     * @return the singleton instance
     */
    public static HomeWatcher getInstance() {
        if (instance == null) {
            synchronized (HomeWatcher.class) {
                if (instance == null) {
                    instance = new HomeWatcher();
                }
            }
        }
        return instance;
    }

    /**
     * 设置监听
     *
     * @param homeKeyListener 监听回调
     */
    public final void startWatch(Context context, HomeKeyListener homeKeyListener) {
        this.homeKeyListener = homeKeyListener;

        // Each call replaces the receiver reference, so stopWatch can only unregister the receiver
        // created by the latest startWatch. When context is null, the receiver is created but
        // never registered.
        dialogReceiver = new DialogReceiver();
        LogUtils.checkModuleLoggable("handoff - HomeWatcherUtils");
        if (context != null) {
            context.registerReceiver(dialogReceiver, keyCloseDialog);
        } else {
            Log.e("handoff - HomeWatcherUtils", "startWatch context is null");
        }

    }

    /**
     * stop watch
     */
    public final void stopWatch(Context context) {
        if (dialogReceiver != null) {
            LogUtils.checkModuleLoggable("handoff - HomeWatcherUtils");
            try {
                // Needs the same non-null context that startWatch used. Unregistering a receiver
                // that was never registered, such as after a null context there, throws
                // IllegalArgumentException, which is only logged.
                context.unregisterReceiver(dialogReceiver);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                Log.e("handoff - HomeWatcherUtils", "e : " + e.getMessage());
            }
        }
        dialogReceiver = null;
        homeKeyListener = null;
    }

    /**
     * Home键监听回调
     *
     */
    public interface HomeKeyListener {
        /**
         * 多任务键按下
         */
        void onRecentAppsPressed();

        /**
         * Home键事件
         */
        void onHomeKeyPressed();
    }

    /**
     * Broadcast receiver
     */
    public final class DialogReceiver extends BroadcastReceiver {
        /**
         * As an inner class, the receiver reads homeKeyListener at delivery time, so clearing it
         * in stopWatch silences callbacks even for a broadcast already on its way.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e("handoff - HomeWatcherUtils", "intent is null");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.e("handoff - HomeWatcherUtils", "action is null");
                return;
            }
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason;
                // Any exception while reading the extra ends handling without a callback.
                try {
                    reason = intent.getStringExtra("reason");
                } catch (Exception e) {
                    Log.e("handoff - HomeWatcherUtils", "getStringExtra exception !");
                    return;
                }
                if (reason == null) {
                    Log.e("handoff - HomeWatcherUtils", "reason is null");
                    return;
                }
                LogUtils.checkModuleLoggable("handoff - HomeWatcherUtils");
                if (homeKeyListener != null) {
                    // A missing listener, or any reason other than these two, produces no
                    // callback.
                    if (reason.equals("homekey")) {
                        // 短按Home键
                        homeKeyListener.onHomeKeyPressed();
                    } else if (reason.equals("recentapps")) {
                        // 多任务键
                        homeKeyListener.onRecentAppsPressed();
                    } else {
                        LogUtils.checkModuleLoggable("handoff - HomeWatcherUtils");
                    }
                }
            }
        }
    }
}
