/*
 * Obtains the PowerKit instance for a PowerKitManager and subscribes the manager's foreground sink
 * to a fixed set of state-event types. It retries while the instance is unavailable. The task
 * writes powerKit and sink straight into the owner, so the owner gets no foreground callbacks
 * until this has run. Run it off the main thread, since failed attempts sleep.
 */
package handoff7;

import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.huawei.android.pgmng.plug.PowerKit;

import util.LogUtils;

public final class PowerKitInitTask implements Runnable {
    public final PowerKitManager owner;

    public PowerKitInitTask(PowerKitManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Up to 10 attempts, 5 s apart, until PowerKit is available
        int tryTimes = 0;
        // After ten misses the loop ends with owner.powerKit left null and no sink registered.
        while (tryTimes < 10) {
            LogUtils.checkModuleLoggable(PowerKitManager.TAG);
            owner.powerKit = PowerKit.getInstance();
            if (owner.powerKit == null) {
                LogUtils.logInfo(PowerKitManager.TAG, "get PowerKit instance failed! tryTimes:" + tryTimes);
                SystemClock.sleep(5000L);
                ++tryTimes;
            } else {
                try {
                    LogUtils.checkModuleLoggable(PowerKitManager.TAG);
                    // ForegroundSink is an inner class, so the sink is bound to this owner and
                    // updates its foreground fields.
                    owner.sink = owner.new ForegroundSink();
                    // If one enableStateEvent call throws, the remaining event types are not
                    // registered, but the sink and instance stay assigned.
                    owner.powerKit.enableStateEvent(owner.sink, 10000);
                    owner.powerKit.enableStateEvent(owner.sink, 10001);
                    owner.powerKit.enableStateEvent(owner.sink, 10002);
                    owner.powerKit.enableStateEvent(owner.sink, 10003);
                    owner.powerKit.enableStateEvent(owner.sink, 10004);
                    owner.powerKit.enableStateEvent(owner.sink, 10008);
                    owner.powerKit.enableStateEvent(owner.sink, 10009);
                    owner.powerKit.enableStateEvent(owner.sink, 10010);
                    owner.powerKit.enableStateEvent(owner.sink, 10011);
                    owner.powerKit.enableStateEvent(owner.sink, 10013);
                } catch (RemoteException e) {
                    Log.e(PowerKitManager.TAG, "VBR PG Exception e: initialize powerkit error!");
                }
                // Stops after the first non-null instance, whether or not registration succeeded;
                // a RemoteException is not retried.
                break;
            }
        }
    }
}
