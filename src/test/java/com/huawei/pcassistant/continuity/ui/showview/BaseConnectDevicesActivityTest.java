package com.huawei.pcassistant.continuity.ui.showview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.handoff.model.PairDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseConnectDevicesActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DialogViewManager.sDialogViewManager = null;
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static PairDevice pad(String mac) {
        PairDevice device = new PairDevice();
        device.mLayoutType = "000005";
        device.deviceName = "Kitchen Pad";
        device.brMac = mac;
        device.deviceId = "dev-" + mac;
        return device;
    }

    private BaseConnectDevicesActivity launched() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BaseConnectDevicesActivity.class.getName(), started.getComponent().getClassName());
        BaseConnectDevicesActivity activity =
                Robolectric.buildActivity(BaseConnectDevicesActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void connectDialogShowsTheFoundDevice() {
        DialogViewManager.getInstance().showDeviceDialog(pad("AA:BB:CC:00:11:22"), 1);

        BaseConnectDevicesActivity activity = launched();
        assertTrue(activity.mAlertDialog.isShowing());
        List<String> shown = texts(activity.mDialogView, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Kitchen Pad"));
    }

    @Test
    public void sameDeviceUpdatesTheShownDialog() {
        DialogViewManager manager = DialogViewManager.getInstance();
        manager.showDeviceDialog(pad("AA:BB:CC:00:11:22"), 1);
        BaseConnectDevicesActivity activity = launched();
        assertSame(activity, manager.mActivity);
        View before = activity.mDialogView;

        // The same device moving on to "connecting" is redrawn in place.
        manager.showDeviceDialog(pad("AA:BB:CC:00:11:22"), 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotSame(before, activity.mDialogView);
        assertTrue(activity.mAlertDialog.isShowing());

        // Another device starts a new dialog screen.
        manager.showDeviceDialog(pad("AA:BB:CC:00:11:33"), 1);
        assertEquals(BaseConnectDevicesActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newDialogStillUpdatesInPlaceAfterTheOlderScreenIsDestroyed() {
        DialogViewManager manager = DialogViewManager.getInstance();
        manager.showDeviceDialog(pad("AA:BB:CC:00:11:22"), 1);
        ActivityController<BaseConnectDevicesActivity> older = Robolectric.buildActivity(
                BaseConnectDevicesActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Another device's dialog comes up; the older screen goes away after it.
        manager.showDeviceDialog(pad("AA:BB:CC:00:11:33"), 1);
        BaseConnectDevicesActivity newer = launched();
        older.pause().stop().destroy();

        manager.showDeviceDialog(pad("AA:BB:CC:00:11:33"), 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertSame(newer, manager.mActivity);
    }
}
