package com.huawei.pcassistant.collaboration.hwmirror.dragdrop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.huawei.pcassistant.R;

import app.device.HandoffUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DragDropDialogActivityTest {
    @Test
    public void phoneNoSpaceDialogShowsFreeSpaceAndClosesWithIt() {
        Application app = RuntimeEnvironment.getApplication();
        HandoffUtils.getInstance().startPhoneNoSpaceDialog(app, "1.5 GB");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DragDropDialogActivity.class.getName(), started.getComponent().getClassName());

        DragDropDialogActivity activity = Robolectric.buildActivity(DragDropDialogActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_drag_phone_nospace, "1.5 GB"),
                shadowOf(dialog).getMessage().toString());
        // "Got it" closes the dialog and the host activity with it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noDialogMeansTheHostFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty free-space value builds no dialog.
        HandoffUtils.getInstance().startPadNoSpaceDialog(app, "");
        assertTrue(Robolectric.buildActivity(DragDropDialogActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get().isFinishing());

        // A shown dialog is replaced by "dismissDialog", which closes the host.
        HandoffUtils.getInstance().startDialog(app, "showDragFailDialog");
        ActivityController<DragDropDialogActivity> controller =
                Robolectric.buildActivity(DragDropDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertFalse(controller.get().isFinishing());
        controller.newIntent(new Intent(app, DragDropDialogActivity.class).putExtra("jumpActivity", "dismissDialog"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aFlagTheShownHostDoesNotHandleStillClosesIt() {
        Application app = RuntimeEnvironment.getApplication();
        HandoffUtils.getInstance().startDialog(app, "showDragFailDialog");
        ActivityController<DragDropDialogActivity> controller =
                Robolectric.buildActivity(DragDropDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertFalse(controller.get().isFinishing());

        // The phone-no-space flag is not one a running host handles: its dialog goes and the host
        // must close rather than stay on screen with nothing shown.
        HandoffUtils.getInstance().startPhoneNoSpaceDialog(app, "1.5 GB");
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
    }
}
