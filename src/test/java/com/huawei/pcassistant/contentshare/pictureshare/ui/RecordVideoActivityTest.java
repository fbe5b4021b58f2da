package com.huawei.pcassistant.contentshare.pictureshare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import app.handoff11.AppLogger;
import app.handoff15.VideoRecordAuthUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordVideoActivityTest {
    /** The intent the video record manager builds once the PC's stream socket is up. */
    private static Intent recordIntent(Application app, long durationSeconds) {
        Intent intent = new Intent(app, RecordVideoActivity.class);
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

        controller.pause().stop().destroy();
        assertNull(AppLogger.currentRecordActivity);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** The PC's stream: handshake, one video codec record, two video frames, then the end mark. */
    private static byte[] pcStream() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("HwLiveStream");
        out.writeInt(1);
        out.writeByte(1); // video codec: info length, codec id, width, height, frame rate
        out.writeInt(16);
        out.writeInt(1);
        out.writeInt(320);
        out.writeInt(240);
        out.writeInt(30);
        out.writeByte(-1); // end of the parameters
        for (int i = 0; i < 2; i++) {
            out.writeByte(i == 0 ? 16 : 17); // key frame, then a frame
            out.writeInt(16 + 4);
            out.writeLong(i * 33000L);
            out.writeLong(33000L);
            out.write(new byte[] {0, 0, 1, 9});
        }
        out.writeByte(255); // end of the stream
        return bytes.toByteArray();
    }

    @Test
    public void recordedStreamLeavesAKeptMp4File() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InputStream stream = new ByteArrayInputStream(pcStream());
        VideoRecordAuthUtils.socket = new Socket() {
            @Override
            public InputStream getInputStream() {
                return stream;
            }

            @Override
            public OutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }
        };
        RecordVideoActivity activity =
                Robolectric.buildActivity(RecordVideoActivity.class, recordIntent(app, 60)).setup().get();
        try {
            // the system hands the player its surface
            activity.playerView.surfaceCreated(activity.playerView.getHolder());
            for (int i = 0; i < 100 && activity.videoPath == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            File dir = new File(Environment.getExternalStorageDirectory().getCanonicalPath(), "Pictures/Screenshots");
            assertEquals(dir.getPath(), new File(activity.videoPath).getParent());
            assertTrue(activity.videoPath, activity.videoPath.endsWith(".mp4"));
            assertTrue(activity.isFirstVideoFrame);
            // kept by the scan step, with the frames the muxer wrote
            assertTrue(new File(activity.videoPath).length() > 0);
        } finally {
            VideoRecordAuthUtils.socket = null;
            activity.playerView.stop();
            // no media scanner answers here: end the scanner's reconnect retries on the shared thread
            activity.scannerUtils.reconnectCount = 0;
            shadowOf(activity.scannerUtils.handler.getLooper()).idle();
            activity.scannerUtils.handler.removeCallbacksAndMessages(null);
        }
    }

    @Test
    public void zeroDurationFallsBackToTheDefault() {
        Application app = RuntimeEnvironment.getApplication();
        RecordVideoActivity activity =
                Robolectric.buildActivity(RecordVideoActivity.class, recordIntent(app, 0)).setup().get();

        assertEquals(60000000L, activity.maxRecordTime);
    }
}
