package tasks;

import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;

import java.util.TimerTask;

/**
 * Hourly refresh of the collaboration live notification, so its capsule shows the current state.
 */
public final class LiveNotificationTimerTask extends TimerTask {
    public final NotificationHelper helper;

    public LiveNotificationTimerTask(NotificationHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        helper.updateLiveNotification(helper.getCapsuleStatus());
    }
}
