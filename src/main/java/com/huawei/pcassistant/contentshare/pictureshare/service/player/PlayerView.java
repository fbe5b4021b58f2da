/*
 * A SurfaceView that connects a static Mp4Processor to a RecordVideoActivity, reached through its
 * callback. Every use casts that callback to RecordVideoActivity.RecordCallback. The constructor
 * creates a new processor, installs a HandoffMediaController as the pipeline renderer and links
 * the frame buffer back to this view. Creating the surface starts a VideoPlayerThread, and each
 * surface change passes the surface and its size to the SurfaceShower. Recorder callbacks are
 * re-posted with post() so they run on the UI thread, where they update the activity's path,
 * duration, size and aspect fields or finish it after a preview error.
 */
package com.huawei.pcassistant.contentshare.pictureshare.service.player;

import app.handoff2.TextHelper;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.pcassistant.contentshare.pictureshare.ui.RecordVideoActivity;
import com.huawei.pcassistant.contentshare.pictureshare.ui.VideoPlayerThread;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff.video.FrameBuffer;
import app.handoff.video.SurfaceShower;
import app.handoff.video.VideoProcessor;

import handoff.task.TaskRunnable;

import render.DebugFlags;

import app.handoff15.FileUtils;
import app.media.Recorder;
import app.handoff.callback.ConnectionCallback;
import handoff.share.HandoffMediaController;
import mp4.Mp4Processor;

import util.LogUtils;

public class PlayerView extends SurfaceView implements SurfaceHolder.Callback, Recorder {
    private static final String LOG_TAG = "Handoff";

    /**
     * Returns the processor of the most recently constructed view, because each constructor
     * replaces the static field.
     */
    public static Mp4Processor getMp4Processor() {
        return mp4Processor;
    }

    public static Mp4Processor mp4Processor;

    public PlayerCallback callback;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LogUtils.logInfo(LOG_TAG + "-videoPlayerView", "init");
        getHolder().addCallback(this);
        mp4Processor = new Mp4Processor();
        DebugFlags debug = new DebugFlags();
        VideoProcessor pipeline = mp4Processor.pipeline;
        if (pipeline != null) {
            // The controller is built with no connection callback and replaces the renderer of the
            // pipeline.
            HandoffMediaController controller = new HandoffMediaController((ConnectionCallback) null);
            pipeline.glRenderer = controller;
            controller.resetFilterVertices();
        }
        FrameBuffer fb = mp4Processor.frameBuffer;
        if (fb != null) {
            fb.playerView = this;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player thread starts only if a callback is already set. setCallback must therefore
        // be called before the surface is created, or no playback thread is started.
        if (callback != null) {
            RecordVideoActivity.RecordCallback recordCallback = (RecordVideoActivity.RecordCallback) callback;
            RecordVideoActivity activity = recordCallback.activity;
            TaskRunnable task = new TaskRunnable(activity, 7);
            new VideoPlayerThread(activity, task).start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtils.checkModuleLoggable(LOG_TAG + "-videoPlayerView");
        Surface surface = holder.getSurface();
        // The surface is handed over first, so the renderer has a target before its size fields
        // are updated.
        SurfaceShower shower = mp4Processor.surfaceShower;
        if (shower != null) {
            shower.surface = surface;
        }
        // 更新视图参数
        SurfaceShower surfaceShower = mp4Processor.surfaceShower;
        if (surfaceShower != null) {
            // Original dimensions are recorded only on the first change. For example, a first
            // change to 1080x1920 sets both the original and the view size, and a later change to
            // 1920x1080 updates only the view size.
            if (surfaceShower.isFirstChange) {
                surfaceShower.originalWidth = width;
                surfaceShower.originalHeight = height;
                surfaceShower.viewWidth = width;
                surfaceShower.viewHeight = height;
                surfaceShower.isFirstChange = false;
            } else {
                surfaceShower.viewWidth = width;
                surfaceShower.viewHeight = height;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    /**
     * 设置滤镜
     *
     * @param isShow 设置滤镜是否可见
     */
    @Override
    public void setFilter(boolean isShow) {
        SinkLogHelper.logStringAndFlag("setFilter isShow : ", isShow, LOG_TAG + "-videoPlayerView");
        DebugFlags.filterVisible = isShow;
    }

    @Override
    public void setOutputPath(String videoPath) {
        // Stores the path and requests a media scan, then sends message 4 to the activity 500 ms
        // later.
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    RecordVideoActivity.RecordCallback recordCallback =
                            (RecordVideoActivity.RecordCallback) callback;
                    TextHelper.logDebugStrings("[Syratec VideoRecord] onFinished videoPath\uff1a", videoPath,
                            "HandoffRecordVideoActivity");
                    recordCallback.activity.videoPath = videoPath;
                    FileUtils.scanFile(videoPath);
                    recordCallback.activity.messageHandler.sendEmptyMessageDelayed(4, 500L);
                }
            }
        });
    }

    public void setMediaStoragePath(String path) {
        FrameBuffer frameBuffer = mp4Processor.frameBuffer;
        if (frameBuffer != null) {
            frameBuffer.storagePath = path;
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        LogUtils.logInfo(LOG_TAG + "-videoPlayerView", "stop");
        if (mp4Processor != null) {
            // Releases the shared static processor, which is the one created by the last
            // constructed view.
            mp4Processor.release();
        } else {
            Log.e(LOG_TAG + "-videoPlayerView", "stop sMp4Processor == null");
        }
    }

    @Override
    public void configure(final int width, final int height) {
        post(new Runnable() {
            @Override
            public void run() {
                // A zero side is logged and skipped, so the ratio below never divides by zero.
                if (height == 0 || width == 0) {
                    String message = TextHelper.startBuilder("videoAspect height = ").append(height)
                            .append(", width = ").append(width).toString();
                    Log.e(LOG_TAG + "-videoPlayerView", message);
                    return;
                }
                // The ratio is always the long side over the short side. Both 720x1280 and
                // 1280x720 give about 1.778, and a square gives 1.0. Only the portrait case copies
                // the width and height into the activity.
                if (width < height) {
                    if (callback != null) {
                        RecordVideoActivity activity = ((RecordVideoActivity.RecordCallback) callback).activity;
                        activity.videoWidth = width;
                        activity.videoHeight = height;
                    }
                    setAspect(1.0 * height / width);
                } else {
                    setAspect(1.0 * width / height);
                }
            }
        });
    }

    @Override
    public void onPreviewError() {
        post(new PlayerErrorTask(this));
    }

    @Override
    public void setDuration(final long duration) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    RecordVideoActivity activity = ((RecordVideoActivity.RecordCallback) callback).activity;
                    if (activity.isFinishing()) {
                        LogUtils.logInfo("HandoffRecordVideoActivity", "onDuration : isFinishing()");
                    } else {
                        Message message = activity.messageHandler.obtainMessage();
                        message.what = 1;
                        // The duration is boxed into a Long in obj and sent as message 1. Nothing
                        // is sent once the activity is finishing.
                        message.obj = duration;
                        activity.messageHandler.sendMessage(message);
                    }
                }
            }
        });
    }

    @Override
    public void setAudioEnabled(boolean isAudio) {
        // The audio flag is stored as the activity's isReceiveFileFrame.
        setIsReceiveFileFrame(isAudio);
    }

    public void setAspect(double aspect) {
        // Ratios of zero or less are ignored entirely. Otherwise requestLayout runs even when no
        // callback is set.
        if (aspect > 0) {
            LogUtils.logInfo(LOG_TAG + "-videoPlayerView", "mAspectRatio" + aspect);
            if (callback != null) {
                RecordVideoActivity activity = ((RecordVideoActivity.RecordCallback) callback).activity;
                LogUtils.logInfo("HandoffRecordVideoActivity", "radio ; " + aspect);
                // isAspectSet is set before the ratio is stored and the layout is adjusted.
                activity.isAspectSet = true;
                if (aspect <= 0.0) {
                    Log.e("HandoffRecordVideoActivity", "radio is error !");
                    activity.finish();
                } else {
                    activity.aspectRatio = aspect;
                    activity.adjustLayout(aspect);
                }
            }
            requestLayout();
        }
    }

    /**
     * Has no effect without a callback.
     */
    private void setIsReceiveFileFrame(boolean isReceiveFileFrame) {
        if (callback != null) {
            ((RecordVideoActivity.RecordCallback) callback).activity.isReceiveFileFrame = isReceiveFileFrame;
        }
    }

    /**
     * An empty marker type; every use in this class casts it to
     * RecordVideoActivity.RecordCallback.
     */
    public interface PlayerCallback {
    }
}
