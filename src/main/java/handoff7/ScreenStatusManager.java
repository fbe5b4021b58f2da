/*
 * Turns screen broadcasts into listener callbacks and follow-up handoff work. One dynamically
 * registered receiver gets screen-on, screen-off, user-present and a custom power-changed action.
 * It first passes each action to every registered listener, then runs its own step. Screen-on
 * signals pair-ready. Screen-off answers an open notify dialog and any running authorization, then
 * posts a message to the connection handler. User-present replays or expires a command deferred
 * while the screen was off, opens a pending authorization dialog and checks app-life state. Most
 * state read here lives on the HandleScreenStatusManager, HandoffConnMgr and AppLifeManager
 * singletons, and nothing arrives until register succeeds.
 */
package handoff7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.huawei.pcassistant.collaboration.util.HandleScreenStatusManager;
import com.huawei.pcassistant.continuity.ui.showview.DialogViewManager;
import app.notify.HandoffDeviceInfo;
import app.handoff12.HandoffConnMgr;
import app.handoff15.DialogUtils;
import app.handoff2.TextHelper;
import app.onehop.AppLifeManager;
import util.LogUtils;

public final class ScreenStatusManager {
    private static final String TAG = "Handoff - ScreenStatusReceiver";

    /**
     * Created lazily by getInstance, but the constructor is public, so separately built instances
     * keep their own listeners and registration.
     */
    public static ScreenStatusManager instance;
    /**
     * Set only after a successful register and never cleared here, so every later register call
     * returns early.
     */
    public boolean registered;
    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        /**
         * Defaults to a no-op because only the custom power-changed action reaches it.
         */
        default void onScreenPowerChanged() {}

        void onUserPresent();

    }

    /**
     * Synchronized so that concurrent first calls still create a single shared instance.
     */
    public static synchronized ScreenStatusManager getInstance() {
        if (instance == null) {
            instance = new ScreenStatusManager();
        }
        return instance;
    }

    public ScreenStatusManager() {
        listeners = TextHelper.synchronizedArrayList();
    }

    public List<ScreenStateListener> listeners;

    /**
     * The contains check means adding the same listener twice still gives one callback per event.
     */
    public final void addListener(ScreenStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Null intents or actions are logged and dropped. Listeners hear each event before the
     * manager's own handling, so they see dialog and authorization state before it is reset. The
     * power-changed action has no own step and only reaches listeners.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "intent is null");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.e(TAG, "intent.getAction() is null");
                return;
            }
            callbackAction(action);
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    LogUtils.checkModuleLoggable(TAG);
                    notifyScreenOnPairReady();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    LogUtils.checkModuleLoggable(TAG);
                    handleScreenOffDialogEvent();
                    break;
                case Intent.ACTION_USER_PRESENT:
                    LogUtils.checkModuleLoggable(TAG);
                    handleScreenPresentStatus(context);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The size is read once before the loop, and null entries are skipped. If a listener is
     * removed during the loop, get throws, and the catch ends this round, so later listeners miss
     * the event. Listeners added during the loop are not reached this round.
     */
    private void callbackAction(String action) {
        int size = listeners.size();
        try {
            int index = 0;
            while (index < size) {
                ScreenStateListener listener = listeners.get(index);
                if (listener != null) {
                    switch (action) {
                        case Intent.ACTION_SCREEN_ON:
                            LogUtils.checkModuleLoggable(TAG);
                            listener.onScreenOn();
                            break;
                        case Intent.ACTION_SCREEN_OFF:
                            LogUtils.checkModuleLoggable(TAG);
                            listener.onScreenOff();
                            break;
                        case Intent.ACTION_USER_PRESENT:
                            LogUtils.checkModuleLoggable(TAG);
                            listener.onUserPresent();
                            break;
                        case "com.huawei.action.ACTION_SCREEN_POWER_CHANGED":
                            LogUtils.checkModuleLoggable(TAG);
                            listener.onScreenPowerChanged();
                            break;
                        default:
                            break;
                    }
                }
                index++;
            }
        } catch (IndexOutOfBoundsException exception) {
            Log.e(TAG, "callbackAction IndexOutOfBoundsException");
        }
    }

    /**
     * A deferred command is handled only when one was stored, it was not cancelled, its type is
     * not -1 and its timestamp is non-zero. The age check divides the clock by 1000 and so
     * compares in seconds. With screenOffTimestamp 1000, a clock of 1016000 ms gives 16 > 15 and
     * times out, while 1015000 ms gives 15 and shows the dialog.
     */
    private void handleScreenPresentStatus(Context context) {
        if (context == null) {
            Log.e(TAG, "handleScreenPresentStatus context is null");
            return;
        }
        HandleScreenStatusManager statusManager = HandleScreenStatusManager.getInstance();
        if (!statusManager.cmdWhenScreenOff) {
            LogUtils.checkModuleLoggable("handoff-HandleScreenStatusManager");
        } else if (statusManager.cancelWhenScreenOff) {
            LogUtils.checkModuleLoggable("handoff-HandleScreenStatusManager");
        } else if (statusManager.screenOffCmdType == -1) {
            LogUtils.checkModuleLoggable("handoff-HandleScreenStatusManager");
        } else if (statusManager.screenOffTimestamp == 0L) {
            LogUtils.checkModuleLoggable("handoff-HandleScreenStatusManager");
        } else if (System.currentTimeMillis() / 1000L - statusManager.screenOffTimestamp > 15L) {
            TextHelper.logDebugBuilderInt(
                TextHelper.startBuilder("not pop privacy dialog after screen on.because time out."),
                statusManager.screenOffCmdType, "handoff-HandleScreenStatusManager");
            // On timeout a result is reported by authType instead of showing the dialog. Like
            // the show branch, this branch then clears the pending state.
            int authType = statusManager.screenOffCmdType;
            // Types 1 and 2 report through a local broadcast with responseResult 1 and flag 1,
            // which needs the stored context; if it is null the result is only logged, yet the
            // state below is still cleared. Type 5 sends (95, 5, 0), type 7 sends (91, 7, 1), and
            // other types are only logged.
            if (authType == 1 || authType == 2) {
                if (statusManager.context == null) {
                    Log.e("handoff-HandleScreenStatusManager", "context is null.");
                } else {
                    Intent resultIntent = new Intent("com.huawei.pcassistant_authorization_result");
                    resultIntent.putExtra("responseResult", 1);
                    resultIntent.putExtra("authType", statusManager.screenOffCmdType);
                    resultIntent.putExtra("flag", 1);
                    LocalBroadcastManager.getInstance(statusManager.context).sendBroadcast(resultIntent);
                }
            } else if (authType == 5) {
                statusManager.sendToConnManager(95, authType, 0);
            } else if (authType == 7) {
                statusManager.sendToConnManager(91, authType, 1);
            } else {
                LogUtils.checkModuleLoggable("handoff-HandleScreenStatusManager");
            }
            statusManager.cmdWhenScreenOff = false;
            statusManager.cancelWhenScreenOff = false;
            statusManager.screenOffCmdType = -1;
        } else {
            // The result dialog gets show id 20 and the deferred type. Clearing afterwards stops
            // the next unlock from showing it again.
            DialogViewManager.getInstance().showResultDialog(20, statusManager.screenOffCmdType);
            statusManager.cmdWhenScreenOff = false;
            statusManager.cancelWhenScreenOff = false;
            statusManager.screenOffCmdType = -1;
        }
        // sppPaired marks an authorization request that arrived while the screen was locked. It is
        // cleared on every unlock, so such a request opens at most one dialog. mIsAuthorzing, set
        // here, is what the screen-off path checks before it sends a -1 response.
        long businessAuthor = HandoffConnMgr.getInstance().mPendingTimestamp;
        LogUtils.logInfo(TAG,
            "handleScreenPresentStatus businessAuthor: " + businessAuthor + ",ReceiveAuthorRequest : " + HandoffConnMgr
                .getInstance().sppPaired);
        if (HandoffConnMgr.getInstance().sppPaired) {
            DialogUtils.getInstance().startAuthorDialog(context, businessAuthor);
            HandoffConnMgr.getInstance().mIsAuthorzing = true;
        }
        HandoffConnMgr.getInstance().sppPaired = false;
        // Pair-ready is signalled on both screen-on and user-present.
        HandoffConnMgr.getInstance().notifyPairReady();
        AppLifeManager appLifeManager = AppLifeManager.getInstance();
        // Checked under AppLifeManager's shared lock. A non-zero businessSet only logs; otherwise
        // a non-empty contextMap is dumped.
        synchronized (AppLifeManager.lock) {
            if (appLifeManager.businessSet != 0) {
                LogUtils.logInfo("OneHop-AppLifeManager", "keep alive businessSet:" + appLifeManager.businessSet);
            } else if (!appLifeManager.contextMap.isEmpty()) {
                appLifeManager.dumpContextMap();
            }
        }
    }

    private void notifyScreenOnPairReady() {
        HandoffConnMgr.getInstance().notifyPairReady();
    }

    /**
     * An unanswered notify dialog is answered on screen-off by its show id: 20 sends (91, result
     * code, 1), 22 sends (95, result code, 0), and other ids are ignored. Nothing is sent when a
     * button click was already received or no dialog is shown.
     */
    private void handleScreenOffDialogEvent() {
        HandleScreenStatusManager statusManager = HandleScreenStatusManager.getInstance();
        Log.e("handoff-HandleScreenStatusManager", "handleScreenOffDialogEvent");
        if (!statusManager.notifyDialogShown) {
            LogUtils.checkModuleLoggable("handoff-HandleScreenStatusManager");
        } else {
            HandoffDeviceInfo currentDialog = statusManager.notifyInfo;
            if (currentDialog == null) {
                LogUtils.checkModuleLoggable("handoff-HandleScreenStatusManager");
            } else if (!statusManager.clickBtnReceived) {
                if (currentDialog.getShowId() == 20) {
                    statusManager.sendToConnManager(91, statusManager.notifyInfo.getmResultCode(), 1);
                } else if (statusManager.notifyInfo.getShowId() == 22) {
                    statusManager.sendToConnManager(95, statusManager.notifyInfo.getmResultCode(), 0);
                } else {
                    Log.w("handoff-HandleScreenStatusManager", "ingore onkey event.");
                }
            }
        }
        long businessAuthor = HandoffConnMgr.getInstance().mPendingTimestamp;
        LogUtils.logInfo(TAG, "handleScreenOffStatus businessAuthor : " + businessAuthor + ",authorzing : " + HandoffConnMgr
            .getInstance().mIsAuthorzing);
        // A running authorization is answered with -1 and the pending timestamp. mIsAuthorzing is
        // not reset here.
        if (HandoffConnMgr.getInstance().mIsAuthorzing) {
            HandoffConnMgr.getInstance().sendPcAuthorResponse(-1, businessAuthor);
        }
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        LogUtils.checkModuleLoggable("HandoffConnMgr");
        Handler handler = connMgr.mConnHandler;
        if (handler != null) {
            // Posted only when the connection handler exists; otherwise the message is skipped.
            handler.sendEmptyMessage(56);
        }
    }

    /**
     * Synchronized together with the registered flag. A null context or receiver returns without
     * setting the flag, so a later call can still register.
     */
    public final synchronized void register(Context context) {
        if (registered) {
            Log.w(TAG, "ScreenStatusReceiver is already register");
            return;
        }
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        if (screenReceiver == null) {
            Log.e(TAG, "receiver is null");
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("com.huawei.action.ACTION_SCREEN_POWER_CHANGED");
        // The filter holds all four actions the receiver and callbackAction handle; no permission
        // or flags are passed.
        context.registerReceiver(screenReceiver, intentFilter);
        registered = true;
    }

    /**
     * Removing a listener while callbackAction is looping can end that round early through its
     * caught IndexOutOfBoundsException.
     */
    public final void removeListener(ScreenStateListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}
