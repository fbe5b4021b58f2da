/*
 * Checks RecordVideoActivity's lifecycle. recordIntent builds the launch intent with the limit in
 * milliseconds and a start timestamp. The first test expects the timer to be recording, a wake
 * lock to be held and AppLogger.currentRecordActivity to point at the activity; destroying the
 * activity must clear that reference and release the lock. The second test expects a zero duration
 * to be replaced by a default limit.
 */
package com.huawei.pcassistant.contentshare.pictureshare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import app.handoff11.AppLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class RecordVideoActivityTest {
    /** The intent the video record manager builds once the PC's stream socket is up. */
    private static Intent recordIntent(Application app, long durationSeconds) {
        Intent intent = new Intent(app, RecordVideoActivity.class);
        // Seconds become milliseconds here: 60 gives 60000, the value the first test reads back as
        // maxRecordTime.
        intent.putExtra("video_recorder_time", durationSeconds * 1000L);
        intent.putExtra("start_video_recorder_time", System.currentTimeMillis());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Test
    public void recordingScreenRunsForTheAskedTime() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<RecordVideoActivity> controller =
                Robolectric.buildActivity(RecordVideoActivity.class, recordIntent(app, 60)).setup();
        RecordVideoActivity activity = controller.get();

        assertFalse(activity.isFinishing());
        assertEquals(60000L, activity.maxRecordTime);
        assertTrue(activity.tvVerRecordTimer.recording);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertSame(activity, AppLogger.currentRecordActivity);

        // The full pause, stop, destroy sequence runs before the release and the cleared reference
        // are checked.
        controller.pause().stop().destroy();
        assertNull(AppLogger.currentRecordActivity);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void zeroDurationFallsBackToTheDefault() {
        Application app = RuntimeEnvironment.getApplication();
        RecordVideoActivity activity =
                Robolectric.buildActivity(RecordVideoActivity.class, recordIntent(app, 0)).setup().get();

        // A zero extra does not become a zero limit: the expected default is 60000000 ms, a
        // thousand times the 60-second case.
        assertEquals(60000000L, activity.maxRecordTime);
    }
}
