package app.handoff.video;

import android.graphics.Point;
import android.graphics.SurfaceTexture;

import app.media.Recorder;
import app.media.VideoPlayer;

import com.huawei.pcassistant.contentshare.pictureshare.service.player.PlayerView;

import java.util.concurrent.Semaphore;

/**
 * Frame source of the video pipeline: the player decodes the PC's stream into the processor's
 * SurfaceTexture, each new frame releases one permit of the semaphore the GL thread waits on, and
 * the player's events (size, duration, output path, ...) are passed on to the player view.
 */
public final class FrameBuffer implements Recorder {
    public VideoPlayer player;

    /**
     * One permit per decoded frame; the GL thread acquires one before latching a frame.
     */
    public Semaphore semaphore;

    /**
     * Set when the pipeline is released; the GL thread then leaves its loop.
     */
    public volatile boolean isClosed = false;

    public PlayerView playerView;

    /**
     * Folder the recording is written to.
     */
    public String storagePath;

    /**
     * Time stamp of the latest decoded frame.
     */
    public volatile long decoderPts;

    /**
     * Size of the video, known once the stream has been opened.
     */
    public Point size;

    public final SurfaceTexture.OnFrameAvailableListener frameListener = surfaceTexture -> {
        Semaphore frames = semaphore;
        if (frames != null) {
            frames.release();
        }
    };

    @Override
    public void configure(int width, int height) {
        if (playerView != null) {
            playerView.configure(width, height);
        }
    }

    @Override
    public void setAudioEnabled(boolean isAudioEnabled) {
        if (playerView != null) {
            playerView.setAudioEnabled(isAudioEnabled);
        }
    }

    @Override
    public void setOutputPath(String fileName) {
        if (playerView != null) {
            playerView.setOutputPath(fileName);
        }
    }

    @Override
    public void onPreviewError() {
        if (playerView != null) {
            playerView.onPreviewError();
        }
    }

    @Override
    public void setDuration(long duration) {
        decoderPts = duration;
        if (playerView != null) {
            playerView.setDuration(duration);
        }
    }

    @Override
    public void setFilter(boolean ifSupported) {
        if (playerView != null) {
            playerView.setFilter(ifSupported);
        }
    }
}
