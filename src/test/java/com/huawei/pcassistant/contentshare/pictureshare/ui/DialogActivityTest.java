package com.huawei.pcassistant.contentshare.pictureshare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.huawei.pcassistant.R;

import app.handoff15.DialogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
    private static DialogActivity start(Application app, String jump) {
        DialogUtils.getInstance().startDialog(app, jump);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void videoConnectFailDialogShowsAndClosesTheHost() {
        Application app = RuntimeEnvironment.getApplication();
        DialogActivity activity = start(app, "showVideoConnectFail");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_title_connect_fail), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiDialogOnlyWhileWifiIsOff() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        wifi.setWifiEnabled(true);
        assertTrue(start(app, "showWifiDialog").isFinishing());

        wifi.setWifiEnabled(false);
        DialogActivity activity = start(app, "showWifiDialog");
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.dialog_enable_wifi),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        // A flag the screen does not know builds nothing.
        assertTrue(start(app, "noSuchDialog").isFinishing());
    }

    /**
     * The user leaves while the privacy dialog shows (the screen's state is saved), comes back and
     * taps its button: the dialog closes, and with it the screen.
     */
    @Test
    public void privacyDialogButtonClosesItAfterTheUserLeftAndCameBack() {
        Application app = RuntimeEnvironment.getApplication();
        DialogUtils.getInstance().startPrivacyPermissionDialog(app);
        ActivityController<DialogActivity> controller =
                Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        dialog.findViewById(R.id.permission_know_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertTrue(controller.get().isFinishing());
    }
}
