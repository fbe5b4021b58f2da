/*
 * Checks the projection failure dialog. ProjectionActivityLauncher.startCommonActivity starts
 * ProjectionBaseActivity, and that activity starts ProjectionCommonActivity, where the parameter
 * picks the message shown under the failure title. failedDialogFor follows both launches and
 * returns the showing dialog. The tests compare its title and message with string resources.
 */
package com.huawei.pcassistant.continuity.veldalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.huawei.pcassistant.R;

import app.projection.ProjectionActivityLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectionCommonActivityTest {
    /** Launches as VeldaLin does: the base screen dispatches to the common dialog screen. */
    private static AlertDialog failedDialogFor(Application app, String param) {
        // The parameter is passed on as given; the tests also pass null and an unknown value.
        ProjectionActivityLauncher.startCommonActivity(app, param);
        Intent base = shadowOf(app).getNextStartedActivity();
        assertEquals(ProjectionBaseActivity.class.getName(), base.getComponent().getClassName());
        // Setting up the base activity is what starts the common activity. The next lookup reads
        // that Intent, so it would get nothing without this step.
        Robolectric.buildActivity(ProjectionBaseActivity.class, base).setup();
        Intent common = shadowOf(app).getNextStartedActivity();
        assertEquals(ProjectionCommonActivity.class.getName(), common.getComponent().getClassName());
        Robolectric.buildActivity(ProjectionCommonActivity.class, common).setup();
        // Drains the main looper so the dialog is shown before ShadowDialog.getLatestDialog reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void firstProjectionFailureIsShown() {
        Application app = RuntimeEnvironment.getApplication();
        AlertDialog dialog = failedDialogFor(app, "type_first_projection_failed");

        assertEquals(app.getString(R.string.projection_failed_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.first_projection_failed_message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void failureTypeSelectsTheMessage() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.non_first_projection_failed_message),
                shadowOf(failedDialogFor(app, "type_non_first_projection_failed")).getMessage().toString());
        // No type falls back to the generic failure message.
        assertEquals(app.getString(R.string.projection_failed_message),
                shadowOf(failedDialogFor(app, null)).getMessage().toString());
        // An unknown type keeps the title with no message.
        assertEquals("", String.valueOf(shadowOf(failedDialogFor(app, "type_unknown")).getMessage()).replace("null", ""));
    }
}
