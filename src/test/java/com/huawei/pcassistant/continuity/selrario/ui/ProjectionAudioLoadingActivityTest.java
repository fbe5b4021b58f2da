/*
 * Checks that ProjectionAudioLoadingActivity shows the preparing-projection text in its loading
 * view after set-up, and finishes itself as soon as it is paused.
 */
package com.huawei.pcassistant.continuity.selrario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.huawei.pcassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProjectionAudioLoadingActivityTest {
    @Test
    public void preparingMessageShowsUntilLeft() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ProjectionAudioLoadingActivity> controller = Robolectric.buildActivity(
                ProjectionAudioLoadingActivity.class, new Intent(app, ProjectionAudioLoadingActivity.class)).setup();
        ProjectionAudioLoadingActivity activity = controller.get();

        assertEquals(app.getString(R.string.text_preparing_projection),
                ((TextView) activity.loadingView.findViewById(R.id.loading_message)).getText().toString());
        assertFalse(activity.isFinishing());
        // Only pause is driven, so the activity must already be finishing at pause, before any
        // stop.
        controller.pause();
        assertTrue(activity.isFinishing());
    }
}
