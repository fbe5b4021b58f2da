/*
 * Sends the open-directory and cancel-receive actions to NotificationBroadcastReceivers directly
 * through onReceive. The first test checks the file manager Intent that is started and the reset
 * of NotificationTaskManager's receive count. The second test checks that the receive task is
 * cancelled and cleared and that the notification is removed.
 */
package com.huawei.pcassistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.huawei.pcassistant.util.NotificationTaskManager;

import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastReceiversTest {
    @Test
    public void openDirectoryStartsTheFileManagerOnThatFolder() {
        Application app = RuntimeEnvironment.getApplication();
        // A nonzero count is set first so that the reset to 0 can be seen.
        NotificationTaskManager.getInstance(app).receiveCount = 3;
        Intent intent = new Intent("com.huawei.pcassistant.action.open_directory")
                .putExtra("notification_dir", "/sdcard/Download/PC");

        new NotificationBroadcastReceivers().onReceive(app, intent);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("filemanager.dir/*", started.getType());
        assertEquals("/sdcard/Download/PC", started.getStringExtra("curr_dir"));
        assertEquals(0, NotificationTaskManager.getInstance(app).receiveCount);

        // An empty directory string must start no activity.
        new NotificationBroadcastReceivers().onReceive(app,
                new Intent("com.huawei.pcassistant.action.open_directory").putExtra("notification_dir", ""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelReceiveStopsTheTaskAndRemovesTheNotification() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel "t" is created before notification 77 is posted under it.
        manager.createNotificationChannel(new NotificationChannel("t", "t", NotificationManager.IMPORTANCE_LOW));
        manager.notify(77, new Notification.Builder(app, "t").setSmallIcon(android.R.drawable.ic_menu_info_details).build());
        boolean[] cancelled = {false};
        // A replacement task whose cancel only records the call, so the test can see that the
        // receiver cancels it without running anything.
        NotificationTaskManager.getInstance(app).receiveTask = new TimerTask() {
            @Override
            public void run() {
            }

            @Override
            public boolean cancel() {
                cancelled[0] = true;
                return true;
            }
        };

        new NotificationBroadcastReceivers().onReceive(app,
                new Intent("com.huawei.pcassistant.action.cancel_receive").putExtra("notification_id", 77));

        assertEquals(true, cancelled[0]);
        assertNull(shadowOf(manager).getNotification(77));
        // After cancelling, the receiver is expected to null the stored task, which is separate
        // from removing the notification.
        assertNull(NotificationTaskManager.getInstance(app).receiveTask);
    }
}
