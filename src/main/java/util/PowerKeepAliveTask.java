/*
 * Runs one step of a keep-alive cycle for a PowerKitController on that controller's handler, with
 * the step chosen by the type given at construction. The start step applies for resource use,
 * registers the alarm receiver and event listener, and arms a renewal alarm 1,200,000 ms ahead.
 * The stop step undoes each of these and releases the resource. The retry step re-applies after a
 * failure, and applyForResourceUse posts it again on each further failure, so the two form a loop
 * bounded by the controller's retry counter.
 */
package util;

import android.content.IntentFilter;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.huawei.pcassistant.common.util.BroadcastReceiverUtil;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import powerkit.PowerKit2;

public final class PowerKeepAliveTask implements Runnable {
    public final int type;
    public final PowerKitController owner;

    public PowerKeepAliveTask(PowerKitController owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // type 0: 重试申请资源；1: 停止保活；其他: 开始保活
        switch (this.type) {
            case 0:
                PowerKitController controller = this.owner;
                // A retry that fires after stopKeepAlive has cleared the flag does nothing, which
                // ends any pending retry loop.
                if (controller.keepAliveActive.get()) {
                    // The counter is reset to zero by each successful apply, so this caps
                    // consecutive failures: retries counted 1 through 5 call apply, and the one
                    // that raises the count to 6 is dropped.
                    if (controller.retryCount.incrementAndGet() > 5) {
                        Log.e("handoff-PcAssistantPowerKit", "over max retry count");
                        return;
                    } else if (!controller.applyForResourceUse()) {
                        Log.e("handoff-PcAssistantPowerKit", "applyForResourceUse, isReApplyForResourceUse is failed");
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                PowerKitController controller2 = this.owner;
                boolean isReleaseSuccess = false;
                // The receiver is unregistered only when both it and the context are set;
                // otherwise the failure is logged and the rest of the teardown still runs.
                if (!(controller2.alarmReceiver == null || controller2.context == null)) {
                    BroadcastReceiverUtil.unregisterReceiverSafely(controller2.context, controller2.alarmReceiver);
                    LogUtils.logInfo("handoff-PcAssistantPowerKit", "unregisterReceiver");
                } else {
                    Log.e("handoff-PcAssistantPowerKit", "unregisterReceiver fail.");
                }
                PowerKitController.ResourceListener resourceListener = controller2.resourceListener;
                // The flag prevents unregistering a listener that was never registered; it stays
                // true if the remote call throws, so a later stop tries again.
                if (controller2.powerKit != null && controller2.keepAliveRegistered) {
                    try {
                        controller2.powerKit.unregisterListener(resourceListener);
                        controller2.keepAliveRegistered = false;
                    } catch (RemoteException e) {
                        StringBuilder sb = new StringBuilder("mPowerKit.unregisterPowerOverUsing exception occurred: ");
                        sb.append(e.getMessage());
                        Log.e("handoff-PcAssistantPowerKit", sb.toString());
                    }
                }
                controller2.cancelAlarm();
                try {
                    if (controller2.powerKit != null) {
                        PowerKit2 powerKit = controller2.powerKit;
                        // The release goes straight to the service instead of through
                        // applyForResourceUse(), so a failed release never starts the retry chain.
                        // isReleaseSuccess stays false when powerKit is null or the remote call throws.
                        isReleaseSuccess = powerKit.service.applyForResourceUse(powerKit.caller, false, controller2.callingPackage, -1, null);
                    } else {
                        Log.e("handoff-PcAssistantPowerKit", "init PowerKit failed");
                    }
                } catch (RemoteException e) {
                    StringBuilder sb = new StringBuilder("RemoteException ");
                    sb.append(e.getLocalizedMessage());
                    Log.e("handoff-PcAssistantPowerKit", sb.toString());
                }
                SinkLogHelper.logStringAndFlag("isReleaseSuccess is ", isReleaseSuccess, "handoff-PcAssistantPowerKit");
                if (!isReleaseSuccess) {
                    Log.e("handoff-PcAssistantPowerKit", "stopKeepAlive, releaseApplyForResourceUse fail");
                    return;
                }
                return;
            default:
                PowerKitController controller3 = this.owner;
                // The apply runs before the receiver and listener are set up, and its result only
                // affects logging: the setup below proceeds either way, with any failure already
                // queued for retry.
                boolean isApplySuccess = controller3.applyForResourceUse();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("huawei.powerkit.action.AlarmReceiver");
                BroadcastReceiverUtil.registerReceiverSafely(controller3.context, controller3.alarmReceiver, intentFilter, "com.huawei.permission.PcAssistant_ALARM_RECEIVER_POWERKIT");
                PowerKitController.ResourceListener resourceListener2 = controller3.resourceListener;
                if (controller3.powerKit != null && !controller3.keepAliveRegistered) {
                    try {
                        controller3.powerKit.registerListener(resourceListener2);
                        controller3.keepAliveRegistered = true;
                    } catch (RemoteException e) {
                        StringBuilder sb = new StringBuilder("mPowerKit.registerListener exception occurred: ");
                        sb.append(e.getMessage());
                        Log.e("handoff-PcAssistantPowerKit", sb.toString());
                    }
                }
                // Cancelling first replaces any alarm left from an earlier start, so only one
                // renewal is pending; its deadline is elapsed time now plus 1,200,000 ms.
                controller3.cancelAlarm();
                controller3.startAlarm(SystemClock.elapsedRealtime() + 1200000);
                if (!isApplySuccess) {
                    Log.e("handoff-PcAssistantPowerKit", "startKeepAlive, applyForResourceUse fail");
                    return;
                }
                return;
        }
    }
}
