/*
 * Holds a power resource from the PowerKit2 service and renews it on a timer. refreshPowerKit asks
 * for the resource and schedules an exact alarm that calls refreshPowerKit again 20 minutes later;
 * stopPowerKit releases the resource and cancels that alarm. requestPowerKit either applies at
 * once when the service is bound, or opens a connection whose ServiceListener applies once
 * connected, with applyRequested carrying the request across that gap. The volatile flags are
 * shared between caller threads and these callbacks, and the instance is a lazily built singleton.
 */
package util;

import android.app.AlarmManager;
import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import powerkit.PowerKit2;
import powerkit.PowerKitEventListener;
import powerkit.PowerKitServiceListener;
import app.handoff2.TextHelper;

public final class PowerKitUtil {
    private static final String TAG = "handoff-PowerKitUtil";

    /**
     * Filled lazily by getInstance with double-checked locking; volatile makes the fully built
     * object visible to other threads.
     */
    public static volatile PowerKitUtil instance;

    public PowerKit2 powerKit;

    public AlarmManager alarmManager;

    /**
     * One listener object for the life of the instance, so cancel in refreshPowerKit and
     * stopPowerKit removes the same alarm that was set earlier.
     */
    public AlarmManager.OnAlarmListener alarmListener = this::refreshPowerKit;
    /**
     * serviceBound is set and cleared only by ServiceListener, listenerRegistered tracks the event
     * listener on the current connection, and applyRequested records whether the resource is
     * wanted right now.
     */
    public volatile boolean serviceBound = false;

    public volatile boolean listenerRegistered = false;

    public volatile boolean applyRequested = false;

    public PowerEventListener powerEventListener = new PowerEventListener();

    /**
     * The alarm manager may stay null here; refreshPowerKit and stopPowerKit try to fetch it
     * again.
     */
    public PowerKitUtil() {
        initAlarmManager();
    }

    public static PowerKitUtil getInstance() {
        if (instance == null) {
            synchronized (PowerKitUtil.class) {
                if (instance == null) {
                    instance = new PowerKitUtil();
                }
            }
        }
        return instance;
    }

    public void applyPowerResource() {
        if (powerKit == null) {
            Log.e(TAG, "mPowerKit is null");
            return;
        }
        LogUtils.logInfo(TAG, "PowerKitConnected startApplyPowerResource");
        try {
            // 1,800,000 ms is 30 minutes, longer than the 20 minute gap in refreshPowerKit, so
            // each renewal arrives before the previous grant runs out.
            int durationInMs = 1800000;
            powerKit.service.applyForResource(powerKit.context, true, "com.huawei.pcassistant", durationInMs,
                "user-handoff connection established");
            // Registered once per connection. If registration throws, the flag stays false and the
            // next apply tries again.
            if (!listenerRegistered) {
                try {
                    powerKit.registerListener(powerEventListener);
                    listenerRegistered = true;
                } catch (RemoteException e) {
                    Log.e(TAG, "mPowerKit.registerListener exception occurred: " + e);
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "calling powerkit api err", e);
        }
    }

    public void initAlarmManager() {
        Object tempObject = OneHopApplication.themeContext
                .getSystemService(Context.ALARM_SERVICE);
        // Leaves alarmManager null if the service is missing or of another type.
        if (tempObject instanceof AlarmManager) {
            alarmManager = (AlarmManager) tempObject;
        }
    }

    public void requestPowerKit(Context context) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }
        // Set before connecting so that ServiceListener, once bound, knows to apply.
        applyRequested = true;
        if (serviceBound) {
            applyPowerResource();
        } else {
            ServiceListener serviceListener = new ServiceListener();
            // The apply happens later in onServiceConnected, not here.
            powerKit = PowerKit2.connect(context, serviceListener);
        }
    }

    public void refreshPowerKit() {
        if (alarmManager == null) {
            initAlarmManager();
            if (alarmManager == null) {
                Log.e(TAG, "mAlarmManager is null");
                return;
            }
        }
        requestPowerKit(OneHopApplication.themeContext);
        // re-run this refresh again in 20 minutes
        int refreshGapMillis = 1 * 20 * 60 * 1000;
        // 1 * 20 * 60 * 1000 = 1,200,000 ms. Cancelling first keeps at most one pending alarm,
        // since every refresh schedules the next one.
        alarmManager.cancel(alarmListener);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device,
        // so the renewal also runs while the device is idle.
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + refreshGapMillis, null, alarmListener, null);
    }

    public void releasePowerResource() {
        // Cleared before the early return, so a connection that is still pending will not apply
        // once it binds.
        applyRequested = false;
        if (!serviceBound || powerKit == null) {
            return;
        }
        LogUtils.logInfo(TAG, "PowerKitConnected stopApplyPowerResource ");
        try {
            // Passing false with a duration of -1 gives the resource back instead of asking for
            // it.
            powerKit.service.applyForResource(powerKit.context, false, "com.huawei.pcassistant", -1L, null);
            if (listenerRegistered) {
                try {
                    powerKit.unregisterListener(powerEventListener);
                    listenerRegistered = false;
                } catch (RemoteException e) {
                    Log.e(TAG, "mPowerKit.registerListener exception occurred: " + e);
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "calling powerkit api err", e);
        }
    }

    public void stopPowerKit() {
        if (alarmManager == null) {
            initAlarmManager();
            if (alarmManager == null) {
                Log.e(TAG, "mAlarmManager is null");
                return;
            }
        }
        // The resource is released first and the alarm cancelled after, so no later refresh takes
        // the resource again.
        releasePowerResource();
        alarmManager.cancel(alarmListener);
    }

    public final class PowerEventListener implements PowerKitEventListener {
        @Override
        public void onPowerBaseLineUsing(String callingPkg) {
            TextHelper.logDebugStrings("onPowerBaseLineUsing callingPkg is ", callingPkg, TAG);
        }

        @Override
        public void onPowerEvent(int resourceId, int action) {
            LogUtils.checkModuleLoggable(TAG);
        }

        @Override
        public void onResourceAbnormal(String module) {
            // Reapplies only while bound; with no connection nothing is requested here.
            if (serviceBound) {
                applyPowerResource();
            }
            Log.w(TAG, SinkLogHelper.concatStrings("ResourceAbnormalSink module is ", module));
        }
    }

    public final class ServiceListener implements PowerKitServiceListener {
        @Override
        public void onServiceConnected() {
            LogUtils.checkModuleLoggable(TAG);
            serviceBound = true;
            // A release made while the connection was pending has cleared this flag, so nothing is
            // applied.
            if (applyRequested) {
                applyPowerResource();
            }
        }

        @Override
        public void onServiceDisconnected() {
            LogUtils.checkModuleLoggable(TAG);
            serviceBound = false;
            // The next request connects anew; a null powerKit keeps its connect callback from
            // applying to this dead connection, so the listener goes to the new one.
            powerKit = null;
            // Makes the next applyPowerResource register the event listener again, on the new
            // connection.
            listenerRegistered = false;
        }
    }
}
