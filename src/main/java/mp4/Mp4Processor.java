/*
 * Wires a frame buffer into a video pipeline whose callback list feeds a surface shower, then
 * tears that chain down on release. Construction connects provider and callback. Release first
 * stops the display, then stops the pipeline and its frame source under the pipeline's shared
 * lock.
 */
package mp4;

import app.handoff.video.FrameBuffer;
import app.handoff.video.FrameCallbacks;
import app.handoff.video.SurfaceShower;
import app.handoff.video.VideoProcessor;
import app.media.VideoPlayer;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import util.LogUtils;

public final class Mp4Processor {
    public SurfaceShower surfaceShower;
    public FrameBuffer frameBuffer;
    public VideoProcessor pipeline;

    public Mp4Processor() {
        LogUtils.logInfo("Handoff-Mp4Processor", "Mp4Processor init");
        this.surfaceShower = new SurfaceShower();
        this.frameBuffer = new FrameBuffer();
        this.pipeline = new VideoProcessor();
        // 连接管道
        this.pipeline.provider = this.frameBuffer;
        FrameCallbacks callbacks = this.pipeline.callback;
        // The callback list may start out null; it is created on demand so the shower can be
        // registered as a frame consumer.
        if (callbacks.callbacks == null) {
            callbacks.callbacks = new ArrayList<>(0);
        }
        callbacks.callbacks.add(this.surfaceShower);
    }

    public final void release() {
        SurfaceShower shower = this.surfaceShower;
        if (shower != null) {
            // 关闭显示
            LogUtils.logInfo("e", "SurfaceShower close");
            // The display is stopped before the pipeline, outside the lock, so the shower can stop
            // rendering even while another thread holds LOCK.
            shower.isShowing = false;
        }
        VideoProcessor processor = this.pipeline;
        if (processor != null) {
            // 关闭播放管道
            synchronized (VideoProcessor.LOCK) {
                // Checking running under LOCK makes a second release, or a concurrent one, skip
                // the teardown of the player and buffer.
                if (processor.running) {
                    processor.running = false;
                    FrameBuffer provider = processor.provider;
                    if (provider != null) {
                        FrameBuffer buffer = provider;
                        VideoPlayer player = buffer.player;
                        if (player != null) {
                            player.release();
                        }
                        Semaphore semaphore = buffer.semaphore;
                        if (semaphore != null) {
                            // drainPermits sets the count to zero and release adds one, so exactly
                            // one permit is left. This wakes a thread blocked in acquire, and the
                            // permit count does not pile up.
                            semaphore.drainPermits();
                            buffer.semaphore.release();
                        }
                        // Marked closed after the player and semaphore are handled, so a thread
                        // woken by the permit can see the buffer as closed.
                        buffer.isClosed = true;
                    }
                }
            }
        }
    }
}
