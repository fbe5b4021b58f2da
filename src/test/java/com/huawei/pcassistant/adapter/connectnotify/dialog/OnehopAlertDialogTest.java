/*
 * Checks what OnehopAlertDialog does with the show id and device type it is launched with: id 3 on
 * a PAD shows a dialog, while id 0 or a non-PAD device makes the activity finish at once.
 */
package com.huawei.pcassistant.adapter.connectnotify.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.huawei.pcassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnehopAlertDialogTest {
    private static OnehopAlertDialog launch(int showId, String deviceType) {
        // Every launch carries the same type name and connect reason; only the show id and the
        // device type vary.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnehopAlertDialog.class);
        intent.putExtra("DIALOG_SHOW_ID", showId);
        intent.putExtra("DEVICE_TYPE", deviceType);
        intent.putExtra("TYPE_NAME", "MatePad");
        intent.putExtra("EXTRA_CONNECT_REASON", "CONNECT_REASON_PIN_VERIFY_FAIL");
        return Robolectric.buildActivity(OnehopAlertDialog.class, intent).setup().get();
    }

    @Test
    public void padFailureDialogShowsTheReason() {
        OnehopAlertDialog activity = launch(3, "PAD");
        assertTrue(activity.dialog.isShowing());
        TextView content = activity.dialog.findViewById(R.id.subtitle_of_pc);
        // The failed-verification reason fills the subtitle with the verification_failed_tips
        // string, and the type name becomes the title.
        assertEquals(activity.getString(R.string.verification_failed_tips), content.getText().toString());
        TextView title = activity.dialog.findViewById(R.id.title_of_pc);
        assertEquals("MatePad", title.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelIdAndNonPadDeviceClose() {
        assertTrue(launch(0, "PAD").isFinishing());
        OnehopAlertDialog notPad = launch(3, "PC");
        assertTrue(notPad.isFinishing());
        // A non-PAD device finishes before any dialog is created, so the field stays null.
        assertEquals(null, notPad.dialog);
    }
}
