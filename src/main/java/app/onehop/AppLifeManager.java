/*
 * Decides when the process ends itself for lack of work. Active business types are bits in
 * businessSet, and started activities are reference counts in contextMap. Every change is made
 * under the shared lock and turned into main-looper messages. Message 1 re-checks the bound state
 * after a business change: at once when the first business starts, or after DELAY_CLOSE_KIT when
 * the last one ends. Once unbound with nothing running, it schedules message 2 after
 * DELAY_CLOSE_APP. Message 2 kills the process only when no business and no started activity
 * remain, after telling exit listeners and EmcomManagerEx.
 */
package app.onehop;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import app.handoff2.TextHelper;

import com.huawei.android.emcom.EmcomManagerEx;
import com.huawei.pcassistant.common.OneHopApplication;

import handoff.sdk.HandoffAppRegistryHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import util.LogUtils;

public final class AppLifeManager {
    /**
     * Idle wait of 300000 ms (five minutes) before message 2 may end the process.
     */
    private static final long DELAY_CLOSE_APP = 300000;
    /**
     * Grace period of 120000 ms (two minutes) after the last business ends, before message 1
     * re-checks the bound state.
     */
    private static final long DELAY_CLOSE_KIT = 120000;
    /**
     * Guards businessSet, bound, contextMap and the scheduling of message 2, and also the lazy
     * creation of the singleton.
     */
    public static final Object lock = new Object();
    private static final String TAG = "OneHop-AppLifeManager";
    public static volatile AppLifeManager instance;
    /**
     * Bit n set means business type n is active; for example, adding types 0 and 3 gives 0b1001 =
     * 9. Only types 0 to 31 map to distinct bits, because an int shift uses just the low five
     * bits.
     */
    public int businessSet = 0;
    /**
     * True while business holds the process alive; changed only by message 1.
     */
    public boolean bound = false;
    /**
     * Maps an activity id to the number of starts not yet matched by a stop.
     */
    public HashMap contextMap = new HashMap();
    public final List<BusinessListener> listeners = TextHelper.synchronizedArrayList();
    /**
     * Runs on the main looper, so the handling of messages 1 and 2 never overlaps.
     */
    public Handler handler = new Handler(OneHopApplication.themeContext.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage "), message.what, AppLifeManager.TAG);
            if (message.what == 1) {
                synchronized (AppLifeManager.lock) {
                    // Re-checked under the lock because businessSet may have changed during the
                    // delay; if a business returned within the grace period, nothing happens.
                    if (AppLifeManager.this.bound) {
                        if (AppLifeManager.this.businessSet == 0) {
                            AppLifeManager.this.bound = false;
                            AppLifeManager.this.handler.removeMessages(2);
                            // Leaving the bound state starts the five-minute exit countdown,
                            // replacing any pending one.
                            AppLifeManager.this.handler.sendEmptyMessageDelayed(2, AppLifeManager.DELAY_CLOSE_APP);
                        }
                    } else if (AppLifeManager.this.businessSet != 0) {
                        AppLifeManager.this.handler.removeMessages(2);
                        AppLifeManager.this.bound = true;
                    }
                }
            } else if (message.what == 2) {
                synchronized (AppLifeManager.lock) {
                    // Any business or any started activity cancels this exit, and this branch does
                    // not reschedule it; a later updateContextState that empties the map starts
                    // the countdown again.
                    if (AppLifeManager.this.businessSet != 0) {
                        LogUtils.logInfo(AppLifeManager.TAG, "keep alive businessSet:" + AppLifeManager.this.businessSet);
                    } else if (!AppLifeManager.this.contextMap.isEmpty()) {
                        AppLifeManager.this.dumpContextMap();
                    } else {
                        // Listeners are called while both locks are held, before the emcom notice
                        // and before the process is killed.
                        synchronized (AppLifeManager.this.listeners) {
                            for (BusinessListener businessListener : AppLifeManager.this.listeners) {
                                if (businessListener != null) {
                                    businessListener.onEvent();
                                }
                            }
                        }
                        HandoffAppRegistryHolder registryHolder = HandoffAppRegistryHolder.getInstance();
                        try {
                            if (EmcomManagerEx.getInstance().notifyHandoffServiceStop() != 0) {
                                Log.w("OneHop-OneHopSdkManager", "notifyServiceAvailable to emcom error");
                            }
                        } catch (IllegalArgumentException e) {
                            Log.e("OneHop-OneHopSdkManager", "IllegalArgumentException");
                        }
                        registryHolder.serviceCallback = null;
                        Process.killProcess(Process.myPid());
                    }
                }
            }
        }
    };
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
        }

        @Override
        public final void onActivityPaused(Activity activity) {
        }

        @Override
        public final void onActivityResumed(Activity activity) {
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            // Only start and stop are counted, so an activity between those two calls keeps the
            // process alive.
            if (activity != null) {
                AppLifeManager.this.updateContextState(activity, true);
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            if (activity != null) {
                AppLifeManager.this.updateContextState(activity, false);
            }
        }
    };

    public interface BusinessListener {
        void onEvent();
    }

    /**
     * Double-checked locking on the volatile field creates one instance. The first call needs
     * OneHopApplication's instance and themeContext already set, because the constructor registers
     * the callbacks and the handler uses that context's main looper.
     */
    public static AppLifeManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppLifeManager();
                }
            }
        }
        return instance;
    }

    public AppLifeManager() {
        OneHopApplication.instance.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
    }

    /**
     * The listener is told right before the process ends for lack of business.
     */
    public void addProcessExitReceiver(BusinessListener listener) {
        listeners.add(listener);
    }

    public void removeProcessExitReceiver(BusinessListener listener) {
        listeners.remove(listener);
    }

    public void addBusiness(int commandType) {
        synchronized (lock) {
            logBusinessChange(true, commandType);
            int previousSet = this.businessSet;
            this.businessSet = previousSet | (1 << commandType);
            // Message 1 is sent at once only when the set goes from empty to non-empty while
            // unbound; adding a type that is already set changes nothing. Example: set 0, add type
            // 2, set becomes 4, and message 1 binds and cancels the exit.
            if (!this.bound && previousSet == 0) {
                this.handler.removeMessages(1);
                this.handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Starts the five-minute exit countdown whatever the state, replacing any pending one; message
     * 2 still checks for business and activities when it fires.
     */
    public void addDefaultFlag() {
        LogUtils.logInfo(TAG, "addDefaultFlag");
        synchronized (lock) {
            this.handler.removeMessages(2);
            this.handler.sendEmptyMessageDelayed(2, DELAY_CLOSE_APP);
        }
    }

    /**
     * Only pushes back an exit that is already pending, by a fresh five minutes; if no exit is
     * scheduled, nothing is armed.
     */
    public void refreshKeepAlive() {
        if (this.handler != null) {
            synchronized (lock) {
                if (this.handler.hasMessages(2)) {
                    this.handler.removeMessages(2);
                    this.handler.sendEmptyMessageDelayed(2, DELAY_CLOSE_APP);
                }
            }
        }
    }

    public void removeBusiness(int commandType) {
        synchronized (lock) {
            logBusinessChange(false, commandType);
            int previousSet = this.businessSet;
            // XOR with -1 is the bitwise complement, so only this type's bit is cleared; for
            // example, set 9 minus type 3 gives 9 & ~8 = 1.
            this.businessSet = previousSet & ((1 << commandType) ^ -1);
            // When the last business ends while bound, message 1 waits two minutes, so a business
            // added in that window keeps the process bound.
            if (this.bound && previousSet != 0 && this.businessSet == 0) {
                this.handler.removeMessages(1);
                this.handler.sendEmptyMessageDelayed(1, DELAY_CLOSE_KIT);
            }
        }
    }

    /**
     * Logs how many activities are still started, and their ids, when they hold off message 2.
     */
    public void dumpContextMap() {
        StringBuffer stringBuffer = new StringBuffer(50);
        stringBuffer.append("ContextMap size:");
        stringBuffer.append(this.contextMap.size());
        for (String contextId : (Set<String>) this.contextMap.keySet()) {
            stringBuffer.append(System.lineSeparator());
            stringBuffer.append(contextId);
        }
        LogUtils.logInfo(TAG, stringBuffer.toString());
    }

    public void logBusinessChange(boolean isAdd, int commandType) {
        StringBuffer stringBuffer = new StringBuffer(50);
        stringBuffer.append(isAdd ? "add, " : "remove, ").append("command type:").append(commandType).append(" bind state:").append(this.bound).append(" business set:").append(this.businessSet);
        LogUtils.logInfo(TAG, stringBuffer.toString());
    }

    public void updateContextState(Context context, boolean needAlive) {
        if (context == null) {
            Log.w(TAG, "null context");
            return;
        }
        // Id is the simple class name followed by the hash code in hex; for example, MainActivity
        // with hash code 255 gives "MainActivityff".
        String contextId = context.getClass().getSimpleName() + Integer.toHexString(context.hashCode());
        LogUtils.logInfo(TAG, "contextId:" + contextId + " isNeedAlive:" + needAlive);
        synchronized (lock) {
            Integer count = (Integer) this.contextMap.get(contextId);
            if (count == null) {
                // A stop for an id that is not tracked is ignored.
                if (needAlive) {
                    this.contextMap.put(contextId, 1);
                    this.handler.removeMessages(2);
                }
            } else {
                int intValue = count.intValue();
                if (needAlive) {
                    this.contextMap.put(contextId, Integer.valueOf(intValue + 1));
                    this.handler.removeMessages(2);
                } else {
                    int remaining = intValue - 1;
                    // An id whose count reaches zero is removed, so every stored count is at least
                    // one.
                    if (remaining <= 0) {
                        this.contextMap.remove(contextId);
                    } else {
                        this.contextMap.put(contextId, Integer.valueOf(remaining));
                    }
                }
            }
            // Whenever no activity remains started, even after an ignored stop, the exit countdown
            // restarts at five minutes.
            if (this.contextMap.isEmpty()) {
                this.handler.removeMessages(2);
                this.handler.sendEmptyMessageDelayed(2, DELAY_CLOSE_APP);
            }
        }
    }
}
