/*
 * Starts video playback for RecordVideoActivity on its own thread, using the processor held in the
 * static PlayerView.mp4Processor field. run opens that processor's surface shower and, under
 * VideoProcessor.LOCK, starts one ProcessorTask thread for its pipeline when none is running and a
 * provider is set.
 */
package com.huawei.pcassistant.contentshare.pictureshare.ui;

import android.util.Log;

import app.handoff.video.ProcessorTask;
import app.handoff.video.SurfaceShower;
import app.handoff.video.VideoProcessor;
import app.handoff2.TextHelper;

import com.huawei.pcassistant.contentshare.pictureshare.service.player.PlayerView;

import mp4.Mp4Processor;

import java.util.Objects;

import util.LogUtils;

public final class VideoPlayerThread extends Thread {
    public final RecordVideoActivity host;

    public VideoPlayerThread(RecordVideoActivity recordVideoActivity, Runnable runnable) {
        super(runnable, "RecordVideoActivity");
        this.host = recordVideoActivity;
    }

    @Override
    public final void run() {
        // Throws NullPointerException when the host has no player view, before anything is
        // started.
        Objects.requireNonNull(this.host.playerView);
        LogUtils.logInfo("Handoff-videoPlayerView", "start");
        Mp4Processor mp4Processor = PlayerView.mp4Processor;
        if (mp4Processor != null) {
            SurfaceShower surfaceShower = mp4Processor.surfaceShower;
            if (surfaceShower != null) {
                LogUtils.logInfo("e", "SurfaceShower open");
                surfaceShower.opened = true;
            }
            VideoProcessor videoProcessor = mp4Processor.pipeline;
            if (videoProcessor != null) {
                LogUtils.logInfo("handoff - videoSurfaceProcessor", TextHelper.startBuilder("start mProvider : ").append(videoProcessor.provider).toString());
                synchronized (VideoProcessor.LOCK) {
                    // Checking and setting running inside the same lock stops two concurrent
                    // starts from each launching a task.
                    if (!videoProcessor.running && videoProcessor.provider != null) {
                        videoProcessor.running = true;
                        new Thread(new ProcessorTask(videoProcessor)).start();
                    }
                }
            }
            return;
        }
        Log.e("Handoff-videoPlayerView", "start sMp4Processor == null");
    }
}
