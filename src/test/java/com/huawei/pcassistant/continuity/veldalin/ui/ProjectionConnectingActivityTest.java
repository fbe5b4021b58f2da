/*
 * Checks that VeldaLin.startConnectingActivity opens a connecting dialog that can be cancelled.
 * The request first reaches ProjectionBaseActivity, which starts ProjectionConnectingActivity with
 * the TV name in an extra. The test checks that the dialog is showing while VeldaLin holds a
 * dialog holder, and that pressing the positive button finishes the activity.
 */
package com.huawei.pcassistant.continuity.veldalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectionConnectingActivityTest {
    @Test
    public void connectingDialogCanBeCancelled() {
        Application app = RuntimeEnvironment.getApplication();
        // getInstance(app) returns the shared projection object; its dialogHolder is checked once
        // the screen is up.
        VeldaLin projection = VeldaLin.getInstance(app);
        projection.startConnectingActivity("Living Room TV");

        Intent base = shadowOf(app).getNextStartedActivity();
        // Setting up the base activity starts the connecting activity that is read next.
        Robolectric.buildActivity(ProjectionBaseActivity.class, base).setup();
        Intent connecting = shadowOf(app).getNextStartedActivity();
        assertEquals(ProjectionConnectingActivity.class.getName(), connecting.getComponent().getClassName());
        // The TV name reaches the connecting screen in the "key_connecting_tv_name" extra.
        assertEquals("Living Room TV", connecting.getStringExtra("key_connecting_tv_name"));
        ProjectionConnectingActivity activity =
                Robolectric.buildActivity(ProjectionConnectingActivity.class, connecting).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.dialog.isShowing());
        assertNotNull(projection.dialogHolder);
        // Cancel stops the projection and closes the screen.
        activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is drained after the click so that the finish has run before isFinishing is
        // checked.
        assertTrue(activity.isFinishing());
    }
}
