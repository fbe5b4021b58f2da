/*
 * Keeps a PowerKit resource grant alive for the calling package by applying for it, renewing it on
 * a repeating exact alarm and releasing it on request. Keep-alive steps, alarm renewals and
 * retries are posted to one handler on a dedicated looper, so they run one at a time in post
 * order. applyForResourceUse connects lazily through initPowerKit, which blocks up to three
 * seconds for the service listener to report a connection, and on failure posts a retry task one
 * second later. The public fields below are state shared with PowerKeepAliveTask, which reads and
 * writes them directly.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.LooperUtils;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff.dfs2.DispatchTask;
import powerkit.PowerKit2;
import powerkit.PowerKitEventListener;
import powerkit.PowerKitServiceListener;
import app.handoff2.TextHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class PowerKitController {
    private static final long ALARM_INTERVAL_TIMEOUT = 1200000;
    /**
     * Each apply requests 1,800,000 ms, longer than the 1,200,000 ms renewal alarm, so a renewal
     * falls due ten minutes before the requested period runs out.
     */
    private static final long APPLY_RESOURCE_LONGEST_TIMEOUT = 1800000;
    private static final long APPLY_RESOURCE_RETRY_INTERVAL = 1000;
    /**
     * Zero serves two roles below: the value retryCount is reset to after a success, and the
     * PowerKeepAliveTask type that performs a retry.
     */
    private static final int RELEASE_WAIT_LOCK = 0;
    private static final String TAG = "handoff-PcAssistantPowerKit";

    public String callingPackage;
    public Context context;
    public boolean keepAliveRegistered;
    public ResourceListener resourceListener;
    /**
     * Volatile because it is read and cleared from different callbacks; null makes the next
     * applyForResourceUse reconnect through initPowerKit.
     */
    public volatile PowerKit2 powerKit;
    /**
     * Set only during initPowerKit; onServiceConnected counts it down to end that wait early, and
     * its null check covers connections reported outside the wait.
     */
    public CountDownLatch connectLatch;
    public AlarmReceiver alarmReceiver = null;
    public AtomicBoolean serviceConnected = new AtomicBoolean(false);
    public AtomicBoolean keepAliveActive = new AtomicBoolean(false);
    public AtomicInteger retryCount = new AtomicInteger(0);
    public PowerKitServiceListener powerKitListener = new PowerKitServiceListener() {
        @Override
        public final void onServiceConnected() {
            LogUtils.logInfo(TAG, "onServiceConnected");
            PowerKitController.this.serviceConnected.compareAndSet(false, true);
            CountDownLatch countDownLatch = PowerKitController.this.connectLatch;
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
        }

        @Override
        public final void onServiceDisconnected() {
            LogUtils.logInfo(TAG, "onServiceDisconnected");
            PowerKitController.this.serviceConnected.compareAndSet(true, false);
            // Dropping the kit makes the next apply reconnect instead of calling a disconnected
            // service.
            PowerKitController.this.powerKit = null;
        }
    };
    public Handler handler;
    public Looper looper;

    public PowerKitController() {
        ContextThemeWrapper appContext = OneHopApplication.themeContext;
        this.looper = LooperUtils.createAndStartNewLooper("PhonePcPowerKit");
        this.keepAliveRegistered = false;
        this.resourceListener = new ResourceListener();
        this.handler = new Handler(this.looper);
        this.handler.post(new DispatchTask(this, appContext, 4));
    }

    public final void cancelAlarm() {
        LogUtils.logInfo(TAG, "Cancel alarm");
        Intent intent = new Intent();
        intent.setAction("huawei.powerkit.action.AlarmReceiver");
        // The action, request code 1 and flags match those in startAlarm, so this PendingIntent
        // matches the scheduled one and cancel removes that alarm.
        PendingIntent canclePendingIntent = PendingIntent.getBroadcast(this.context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(AlarmManager.class);
        if (alarmManager != null && canclePendingIntent != null) {
            alarmManager.cancel(canclePendingIntent);
        }
    }

    public final boolean applyForResourceUse() {
        boolean isApplySuccess = false;
        try {
            if (this.powerKit == null) {
                initPowerKit();
            }
            if (this.powerKit != null) {
                PowerKit2 kit = this.powerKit;
                isApplySuccess = kit.service.applyForResourceUse(kit.caller, true, this.callingPackage,
                        APPLY_RESOURCE_LONGEST_TIMEOUT, "user-pcAssistant is need keep-alive");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "applyForResourceUse:" + e.getMessage());
        }
        // Success resets the retry budget; failure queues a type-zero PowerKeepAliveTask one
        // second later, which acts only while keepAliveActive is set and gives up after five
        // retries.
        if (isApplySuccess) {
            this.retryCount.set(RELEASE_WAIT_LOCK);
        } else {
            this.handler.postDelayed(new PowerKeepAliveTask(this, RELEASE_WAIT_LOCK), APPLY_RESOURCE_RETRY_INTERVAL);
        }
        SinkLogHelper.logStringAndFlag("isApplySuccess is ", isApplySuccess, TAG);
        return isApplySuccess;
    }

    public final synchronized void initPowerKit() {
        // A fresh latch per call makes each attempt wait for its own connection callback;
        // synchronized keeps concurrent callers from replacing each other's latch.
        this.connectLatch = new CountDownLatch(1);
        boolean isAwait = false;
        try {
            this.powerKit = PowerKit2.getInstance(this.context, this.powerKitListener);
            // The wait ends at a connection callback or after three seconds; its result is only
            // logged, since serviceConnected decides below whether the kit is kept.
            isAwait = this.connectLatch.await(3, TimeUnit.SECONDS);
        } catch (SecurityException | InterruptedException e) {
            Log.e(TAG, "initPowerKit:" + e.getMessage());
        } catch (Throwable th) {
            this.connectLatch = null;
            if (!this.serviceConnected.get()) {
                this.powerKit = null;
            }
            throw th;
        }
        this.connectLatch = null;
        if (!this.serviceConnected.get()) {
            this.powerKit = null;
        }
        LogUtils.logInfo(TAG, "initPowerKit, service connected state: " + this.serviceConnected.get() + ", isAwaitResult " + isAwait);
    }

    public final void startAlarm(long timeout) {
        LogUtils.logInfo(TAG, "Start alarm");
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(AlarmManager.class);
        Intent intent;
        PendingIntent canclePendingIntent;
        if (alarmManager == null) {
            Log.e(TAG, "Alarm manager is null");
            return;
        }
        intent = new Intent();
        intent.setAction("huawei.powerkit.action.AlarmReceiver");
        canclePendingIntent = PendingIntent.getBroadcast(this.context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        // Type 3 is AlarmManager.ELAPSED_REALTIME, which matches the SystemClock.elapsedRealtime()
        // deadlines callers pass, and setExactAndAllowWhileIdle lets the alarm fire even while the
        // device is idle.
        alarmManager.setExactAndAllowWhileIdle(3, timeout, canclePendingIntent);
    }

    public final void stopKeepAlive() {
        // The compare-and-set lets only one caller post a stop step per active period, and
        // clearing the flag also makes pending retry tasks return without applying.
        if (this.keepAliveActive.compareAndSet(true, false)) {
            LogUtils.logInfo(TAG, "stopKeepAlive");
            this.handler.post(new PowerKeepAliveTask(this, 1));
        }
    }

    public final class AlarmReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(PowerKitController.TAG, "intent is null.");
                return;
            }
            String action = intent.getAction();
            // The work is posted so it runs serially with the other keep-alive steps; each firing
            // re-applies and arms the next alarm 1,200,000 ms later, whether or not the apply
            // succeeded.
            if ("huawei.powerkit.action.AlarmReceiver".equals(action)) {
                PowerKitController.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        LogUtils.logInfo(PowerKitController.TAG, "This is Advertise Alarm Receiver");
                        boolean isApplySuccessByAlarm = PowerKitController.this.applyForResourceUse();
                        PowerKitController.this.startAlarm(SystemClock.elapsedRealtime() + PowerKitController.ALARM_INTERVAL_TIMEOUT);
                        if (!isApplySuccessByAlarm) {
                            Log.e(PowerKitController.TAG, "isApplySuccessByAlarm result is failed");
                        }
                    }
                });
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("AlarmReceiver not expected action: ");
            sb.append(action);
            Log.e(PowerKitController.TAG, sb.toString());
        }
    }

    public static final class SingletonHolder {
        /**
         * Holder idiom: the controller is built, and its looper started, the first time INSTANCE
         * is read.
         */
        public static final PowerKitController INSTANCE = new PowerKitController();
    }

    public final class ResourceListener implements PowerKitEventListener {
        @Override
        public final void onPowerBaseLineUsing(String callingPkg) {
            TextHelper.logDebugStrings("onPowerBaseLineUsing callingPkg is ", callingPkg, PowerKitController.TAG);
        }

        @Override
        public final void onStateChanged(int stateType, int eventType) {
            TextHelper.logDebugFiveParts("onStateChanged stateType is ", stateType, ", evenType is ", eventType, PowerKitController.TAG);
        }

        @Override
        public final void onPowerOverUsing(String module) {
            StringBuilder sb = new StringBuilder();
            sb.append("ResourceAbnormalSink module is ");
            sb.append(module);
            sb.append(", isApplyOnPowerOver is ");
            // The re-apply runs while the message is being built, and only when the service is
            // connected; otherwise false is logged without calling the service.
            sb.append(PowerKitController.this.serviceConnected.get() ? PowerKitController.this.applyForResourceUse() : false);
            Log.w(PowerKitController.TAG, sb.toString());
        }
    }
}
