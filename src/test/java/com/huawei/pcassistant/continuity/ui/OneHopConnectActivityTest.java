/*
 * Checks that OneHopViewManager requests open OneHopConnectActivity and end as a showing alert
 * dialog with the expected text. Each test calls a manager method and takes the Intent it started
 * from the application shadow. It then launches the activity from that Intent and reads the dialog
 * text through shownMessage.
 */
package com.huawei.pcassistant.continuity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.huawei.pcassistant.R;

import app.onehop2.OneHopViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OneHopConnectActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Nulls the static manager before each test so that a manager from an earlier test is not
        // reused.
        OneHopViewManager.instance = null;
    }

    /**
     * Sets up the activity from the captured Intent and drains the main looper so posted work
     * runs. It then takes the most recently created dialog, which must be showing and must be an
     * AlertDialog for the cast, and returns its message text.
     */
    private String shownMessage(Intent started) {
        Robolectric.buildActivity(OneHopConnectActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The ok dialog sets a message; the download dialog puts it in its own layout.
        TextView message = dialog.findViewById(android.R.id.message);
        // Uses the custom layout's TextView when the standard message view is missing or empty.
        if (message == null || message.getText().length() == 0) {
            message = dialog.findViewById(R.id.message_textView);
        }
        return message.getText().toString();
    }

    @Test
    public void exceedSizeShowsTheLimit() {
        // 200L is passed as the size limit. The expected text formats continuity_file_size_limit
        // with the same 200 under the default locale, so a change of locale or format argument
        // shows up here.
        OneHopViewManager.getInstance().showExceedSizeFailed(200L);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OneHopConnectActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(String.format(Locale.getDefault(), app.getString(R.string.continuity_file_size_limit), 200L),
                shownMessage(started));
    }

    @Test
    public void downloadMessageFollowsTheCause() {
        // The third argument selects the cause: 0 is expected to give the uninstall wording and 1
        // the unsupported wording, each with "Notes" as the app name. Each call starts its own
        // activity, and shownMessage consumes that Intent before the next call.
        OneHopViewManager.getInstance().startDownloadActivity("com.example.notes", "Notes", 0);
        assertEquals(app.getString(R.string.alert_download_cause_uninstall, "Notes"),
                shownMessage(shadowOf(app).getNextStartedActivity()));

        OneHopViewManager.getInstance().startDownloadActivity("com.example.notes", "Notes", 1);
        assertEquals(app.getString(R.string.alert_download_cause_unsupported, "Notes"),
                shownMessage(shadowOf(app).getNextStartedActivity()));
    }
}
