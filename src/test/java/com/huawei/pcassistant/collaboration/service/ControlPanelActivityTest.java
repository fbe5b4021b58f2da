package com.huawei.pcassistant.collaboration.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;

import app.brarilia.BrariLia;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import handoff5.PcDeviceManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NotificationHelper.instance = null;
        ControlPanelManager.instance.connected = false;
        ControlPanelManager.instance.recording = false;
        ControlPanelManager.instance.paused = false;
    }

    @After
    public void tearDown() {
        NotificationHelper.instance = null;
        BrariLia.lastHash = null;
    }

    private ControlPanelActivity openPanelFromNotification() {
        // The live notification is up while the PC is connected.
        NotificationHelper.getInstance().liveNotificationShown = true;
        BrariLia.lastHash = "Study PC";
        // Tapping the notification starts ControlPanelStartService; the phone is unlocked.
        ServiceController<ControlPanelStartService> service = Robolectric.buildService(ControlPanelStartService.class,
                new Intent(app, ControlPanelStartService.class)).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ControlPanelActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        ControlPanelActivity activity = Robolectric.buildActivity(ControlPanelActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void notificationTapOpensThePanelWithThePcName() {
        ControlPanelActivity activity = openPanelFromNotification();

        assertFalse(activity.isFinishing());
        assertEquals("Study PC", ((TextView) activity.findViewById(R.id.pc_device_type)).getText().toString());
        assertTrue(ControlPanelManager.instance.controlPanelRunning);
    }

    @Test
    public void disconnectionClosesThePanel() {
        ControlPanelActivity activity = openPanelFromNotification();

        activity.disconnectionReceiver.onReceive(activity,
                new Intent("com.android.server.action.COLLABORATION_DISCONNECTION"));

        assertTrue(activity.isFinishing());
        assertTrue(activity.disconnected);
    }

    @Test
    public void panelClosesWhenTheLiveNotificationIsGone() {
        NotificationHelper.getInstance().liveNotificationShown = false;
        ControlPanelActivity activity = Robolectric.buildActivity(ControlPanelActivity.class,
                new Intent(app, ControlPanelActivity.class)).setup().get();

        assertTrue(activity.isFinishing());
        assertTrue(activity.disconnected);
    }

    @Test
    public void connectedMultiScreenShowsItsSwitchOnThePanel() throws Exception {
        // the PC link holds the connection logic; its screen share reaches the multi-screen device
        new PcDeviceManager(Looper.getMainLooper(), null);
        HandoffShareScreenManagerNew manager = new HandoffShareScreenManagerNew(app, 1, () -> { }, false);
        CollaborationUtils.sendSimpleMessage(manager.mDmsdpHandler, 3);
        CountDownLatch handled = new CountDownLatch(1);
        manager.mDmsdpHandler.post(handled::countDown);
        assertTrue(handled.await(30, TimeUnit.SECONDS));

        ControlPanelActivity activity = openPanelFromNotification();

        assertTrue(activity.multiScreenSwitch.isChecked());
    }
}
