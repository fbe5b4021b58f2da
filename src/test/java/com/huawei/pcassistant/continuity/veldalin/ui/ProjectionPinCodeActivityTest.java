package com.huawei.pcassistant.continuity.veldalin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;

import com.huawei.pcassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectionPinCodeActivityTest {
    /** As the projection message handler builds it from the TV's auth status. */
    private static Intent pinIntent(Application app, String status) {
        Intent intent = new Intent(app, ProjectionPinCodeActivity.class);
        intent.putExtra("jumpActivity", status);
        intent.putExtra("device", (Parcelable) null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Test
    public void pinEntryThenWrongPinTip() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ProjectionPinCodeActivity> controller =
                Robolectric.buildActivity(ProjectionPinCodeActivity.class, pinIntent(app, "AUTH_PIN_INPUT")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ProjectionPinCodeActivity activity = controller.get();

        assertTrue(activity.contentDialog.isShowing());
        assertEquals(app.getString(R.string.wireless_projection_title), activity.titleView.getText().toString());
        assertEquals(View.VISIBLE, activity.authCodeLayout.getVisibility());
        assertFalse(activity.contentDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The PIN is kept out of screenshots.
        assertTrue((activity.contentDialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // The TV refused the PIN: only the failure tip stays, with "got it" enabled.
        controller.newIntent(pinIntent(app, "AUTH_PIN_INPUT_AGAIN"));
        assertEquals(app.getString(R.string.hisight_connect_fail_wrong_user_auth_code),
                activity.failTipsView.getText().toString());
        assertEquals(View.GONE, activity.authCodeLayout.getVisibility());
        assertTrue(activity.contentDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // "Got it" goes back to PIN entry rather than re-sending the old PIN.
        activity.contentDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, activity.authCodeLayout.getVisibility());
        assertEquals(View.GONE, activity.failTipsView.getVisibility());
    }
}
