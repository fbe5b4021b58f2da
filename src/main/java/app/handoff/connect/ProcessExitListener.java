/*
 * Cancels the pending notification when the lifecycle manager reports a process-exit event.
 */
package app.handoff.connect;

import app.onehop.AppLifeManager;

import handoff.notification2.NotificationController;

public final class ProcessExitListener implements AppLifeManager.BusinessListener {
    @Override
    public final void onEvent() {
        NotificationController.getInstance()
            .cancelNotification();
    }
}
