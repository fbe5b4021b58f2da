package com.huawei.pcassistant.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.huawei.pcassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "not supported" notice for its two actions. */
@RunWith(RobolectricTestRunner.class)
public class UnsupportedActivityTest {
    private static UnsupportedActivity start(String action) {
        Intent intent = new Intent(action).setClass(RuntimeEnvironment.getApplication(), UnsupportedActivity.class);
        return Robolectric.buildActivity(UnsupportedActivity.class, intent).setup().get();
    }

    private static String message(UnsupportedActivity activity) {
        return ((TextView) activity.dialog.findViewById(R.id.message_textView)).getText().toString();
    }

    @Test
    public void unsupportedRegionNoticeClosesWithItsOkButton() {
        Application app = RuntimeEnvironment.getApplication();
        UnsupportedActivity activity = start("com.huawei.pcassistant.ACTION_UNSUPPORTED");

        assertTrue(activity.dialog.isShowing());
        assertEquals(app.getString(R.string.onehop_overseas_support_notice), message(activity));
        activity.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void collaborationActionHasItsOwnMessageAndOtherActionsShowNothing() {
        Application app = RuntimeEnvironment.getApplication();
        UnsupportedActivity collaboration = start("com.huawei.pcassistant.ACTION_UNSUPPORTED_COLLABORATION");
        assertEquals(app.getString(R.string.unSupport_collaboration_message), message(collaboration));

        UnsupportedActivity noAction = start(null);
        assertNull(noAction.dialog);
        assertTrue(noAction.isFinishing());

        UnsupportedActivity unknown = start("com.example.OTHER");
        assertNull(unknown.dialog);
        assertFalse(unknown.isFinishing());
    }
}
