package com.huawei.pcassistant.adapter.controlpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import app.handoff15.NotificationUtils;
import capsule.CapsuleStateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PhonePadControlPanelTest {
    @After
    public void tearDown() {
        CapsuleStateManager.getInstance().isConnected = false;
    }

    @Test
    public void serviceOpensThePanelWhichShowsTheDeviceNameAndDisconnects() {
        Application app = RuntimeEnvironment.getApplication();
        CapsuleStateManager.getInstance().isConnected = true;
        NotificationUtils.getInstance(app).mDeviceName = "MatePad Pro";
        Robolectric.buildService(PhonePadControlPanelService.class, new Intent(app, PhonePadControlPanelService.class))
                .create().startCommand(0, 1);

        Intent panelIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(PhonePadControlPanelActivity.class.getName(), panelIntent.getComponent().getClassName());

        PhonePadControlPanelActivity panel =
                Robolectric.buildActivity(PhonePadControlPanelActivity.class, panelIntent).setup().get();
        assertEquals("MatePad Pro", panel.deviceNameText.getText().toString());
        assertTrue(CapsuleStateManager.getInstance().isPanelShowing);

        shadowOf(app).clearStartedServices();
        panel.disconnectView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent disconnect = shadowOf(app).getNextStartedService();
        assertEquals("DISCONNECT", disconnect.getAction());
        assertTrue(panel.disconnected);
        assertTrue(panel.isFinishing());
    }

    @Test
    public void panelIsNotOpenedWhileDisconnected() {
        Application app = RuntimeEnvironment.getApplication();
        CapsuleStateManager.getInstance().isConnected = false;
        Robolectric.buildService(PhonePadControlPanelService.class, new Intent(app, PhonePadControlPanelService.class))
                .create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void keepAliveGoesForegroundWithTheGivenNotificationAndStopsWithoutOne() {
        Application app = RuntimeEnvironment.getApplication();
        Notification notification = new Notification.Builder(app, "keep_alive").setContentTitle("connected").build();
        Intent intent = new Intent(app, KeepAliveService.class)
                .putExtra("EXTRA_NOTIFICATION", notification)
                .putExtra("EXTRA_NOTIFICATION_ID", 7);
        ServiceController<KeepAliveService> controller =
                Robolectric.buildService(KeepAliveService.class, intent).create().startCommand(0, 1);
        assertEquals(7, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("connected",
                shadowOf(controller.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        controller.destroy();

        ServiceController<KeepAliveService> empty = Robolectric.buildService(KeepAliveService.class,
                new Intent(app, KeepAliveService.class)).create().startCommand(0, 1);
        assertTrue(shadowOf(empty.get()).isStoppedBySelf());
        assertNull(shadowOf(empty.get()).getLastForegroundNotification());
    }

    @Test
    public void panelBackFromBehindAnotherWindowStillClosesWhenTheScreenGoesOff() {
        Application app = RuntimeEnvironment.getApplication();
        CapsuleStateManager.getInstance().isConnected = true;
        ActivityController<PhonePadControlPanelActivity> controller =
                Robolectric.buildActivity(PhonePadControlPanelActivity.class,
                        new Intent(app, PhonePadControlPanelActivity.class)).setup();
        try {
            // Another window covers the panel for a moment, then the user is back on it.
            controller.pause().resume();
            assertTrue(CapsuleStateManager.getInstance().isPanelShowing);

            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(controller.get().isFinishing());
        } finally {
            CapsuleStateManager.getInstance().isPanelShowing = false;
        }
    }
}
