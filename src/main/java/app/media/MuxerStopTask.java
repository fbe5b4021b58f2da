/*
 * Runnable that shuts down a MediaWriter: it stops and releases the muxer, then quits the handler
 * thread and clears both handler fields.
 */
package app.media;

import android.util.Log;

import util.LogUtils;

public final class MuxerStopTask implements Runnable {
    public final MediaWriter writer;

    public MuxerStopTask(MediaWriter writer) {
        this.writer = writer;
    }

    @Override
    public final void run() {
        if (writer.muxer != null) {
            try {
                writer.muxer.stop();
                writer.muxer.release();
                writer.muxer = null;
            } catch (IllegalStateException e) {
                Log.e("Handoff-MediaWriter", "mMediaMuxer stop IllegalStateException e:" + e.getMessage());
                // The muxer is released and set to null even when stop fails, so later null checks
                // treat it as gone.
                writer.muxer.release();
                writer.muxer = null;
            }
        }
        if (writer.handlerThread != null) {
            // quitSafely lets messages already queued run before the looper stops.
            writer.handlerThread.quitSafely();
            LogUtils.checkModuleLoggable("Handoff-MediaWriter");
            writer.handlerThread = null;
            writer.handler = null;
        }
    }
}
