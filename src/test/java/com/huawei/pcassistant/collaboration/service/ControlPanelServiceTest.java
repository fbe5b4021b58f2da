/*
 * A Robolectric test of how NotificationHelper and ControlPanelService hold the live notification
 * in the foreground. Posting a notification through the helper starts ControlPanelService. When
 * the service handles that start, it goes to the foreground with the posted id and the helper's
 * channel is created; destroying the service clears that flag again. A start of the service with
 * no notification makes it stop itself at once.
 */
package com.huawei.pcassistant.collaboration.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelServiceTest {
    @After
    public void tearDown() {
        // The helper is a singleton, so it is cleared after the test to keep the next test from
        // reusing it.
        NotificationHelper.instance = null;
    }

    @Test
    public void firstNotificationIsHeldInTheForeground() {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh helper makes this the first notification it posts.
        NotificationHelper.instance = null;
        NotificationHelper helper = NotificationHelper.getInstance();
        Notification notification = new Notification.Builder(app, "handoff_channel_default")
                .setSmallIcon(R.drawable.icon_pc).build();

        // The id 19 given here is the id the service is expected to use in the foreground.
        helper.postNotification(notification, 19);

        // Posting does not show the notification directly; it starts the service, whose intent is
        // picked up here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ControlPanelService.class.getName(), started.getComponent().getClassName());
        ServiceController<ControlPanelService> controller =
                Robolectric.buildService(ControlPanelService.class, started).create().startCommand(0, 1);
        // The service runs in the foreground under the same id 19 that was posted.
        assertEquals(19, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertTrue(helper.channelCreated);
        controller.destroy();
        // Destroying the service clears the helper's channel flag.
        assertFalse(helper.channelCreated);

        // A start without a notification stops at once.
        ControlPanelService bare = Robolectric.buildService(ControlPanelService.class,
                new Intent(app, ControlPanelService.class)).create().startCommand(0, 2).get();
        // A start intent with no notification makes the service stop itself.
        assertTrue(shadowOf(bare).isStoppedBySelf());
    }
}
