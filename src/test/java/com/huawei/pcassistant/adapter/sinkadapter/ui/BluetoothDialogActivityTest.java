/*
 * Launches BluetoothDialogActivity and presses each button of the alert it shows. The positive
 * button starts OnehopAssistantService with the open-Bluetooth action, and either button finishes
 * the activity. Started services are cleared after launch, so only what a button triggers is seen.
 */
package com.huawei.pcassistant.adapter.sinkadapter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.huawei.pcassistant.service.sink.OnehopAssistantService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDialogActivityTest {
    private static BluetoothDialogActivity launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothDialogActivity.class);
        return Robolectric.buildActivity(BluetoothDialogActivity.class, intent).setup().get();
    }

    @Test
    public void openAsksTheSinkServiceToOpenBluetoothAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDialogActivity activity = launch();
        shadowOf(app).clearStartedServices();
        // ShadowAlertDialog keeps the most recently shown dialog, which is the one the activity
        // opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so any work the click posted runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OnehopAssistantService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.huawei.onehopassistantsdk.ACTION_OPEN_BLUETOOTH", started.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelOnlyCloses() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDialogActivity activity = launch();
        shadowOf(app).clearStartedServices();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
    }
}
