package tasks;

import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;

import java.util.TimerTask;

/**
 * Refreshes the live collaboration notification on each tick of its timer, with the current
 * capsule status; it does nothing once the notification is gone.
 */
public final class LiveNotificationTimerTask extends TimerTask {
    public final NotificationHelper helper;

    public LiveNotificationTimerTask(NotificationHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        if (helper.liveNotificationShown) {
            helper.updateLiveNotification(helper.getCapsuleStatus());
        }
    }
}
