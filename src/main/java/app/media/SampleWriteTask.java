/*
 * Writes one received media sample into the writer's MediaMuxer. It fills the writer's shared
 * BufferInfo from the sample and copies the sample bytes into a new heap buffer. Audio samples go
 * to the audio track and every other type goes to the video track. A write is skipped with a log
 * line when the muxer is null or the target track index is still -1, so tracks must be added
 * before samples arrive.
 */
package app.media;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;

import app.handoff11.AppLogger;
import util.LogUtils;

public final class SampleWriteTask implements Runnable {
    public final MediaWriter writer;
    public final MediaWriter.SampleData sample;

    public SampleWriteTask(MediaWriter writer, MediaWriter.SampleData sample) {
        this.writer = writer;
        this.sample = sample;
    }

    @Override
    public final void run() {
        // bufferInfo is a single instance on the writer, so each run overwrites all its fields;
        // offset 0 and the declared size cover the whole sample.
        writer.bufferInfo.offset = 0;
        writer.bufferInfo.size = sample.size;
        writer.bufferInfo.presentationTimeUs = sample.presentationTimeUs;
        if (sample.type == MediaWriter.TYPE_VIDEO_KEY_FRAME) {
            writer.bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
        } else if (sample.type == MediaWriter.TYPE_VIDEO_FRAME) {
            writer.bufferInfo.flags = 0;
        } else if (sample.type == MediaWriter.TYPE_AUDIO) {
            writer.bufferInfo.flags = 0;
        } else {
            // An unknown type keeps the flags the previous sample set and still falls through to
            // the video path below.
            Log.e("Handoff-MediaWriter", "unknown avData.getType do nothing");
        }

        ByteBuffer byteBuffer = null;
        try {
            byteBuffer = ByteBuffer.allocate(sample.size);
        } catch (IllegalArgumentException e) {
            Log.e("Handoff-MediaWriter", "put byteBuffer allocate IllegalArgumentException e:" + e.getMessage());
            return;
        }
        byteBuffer.put(sample.getData(), 0, sample.size);
        int sequenceCounterInt;
        if (sample.type == MediaWriter.TYPE_AUDIO) {
            if (writer.muxer != null && writer.audioTrackIndex != -1) {
                writer.muxer.writeSampleData(writer.audioTrackIndex, byteBuffer, writer.bufferInfo);
            } else {
                Log.e("Handoff-MediaWriter", "mMediaMuxer is null or there is no the audio track: mWriteAudioIndex" + writer.audioTrackIndex);
            }
            byteBuffer.clear();
        } else {
            // the video sample starts at the first match of the sequence, if there is one
            int sampleOffset = 0;
            boolean ifex = true;
            byte[] source = sample.getData();
            byte[] sequence = new byte[]{};
            if (source.length <= 0) {
                ifex = false;
                Log.e("Handoff-MediaWriter", "the source is null or source.length <= 0");
            } else if (AppLogger.indexOf(source, sequence) < 0) {
                ifex = false;
            }
            if (ifex) {
                sequenceCounterInt = AppLogger.indexOf(sample.getData(), sequence);
                LogUtils.checkModuleLoggable("Handoff-MediaWriter");
                // With no match, sampleOffset stays 0 and the whole sample is written; with a
                // match at index 4 and a size of 100, the offset is 4 and the size is 96.
                if (sequenceCounterInt >= 0) {
                    sampleOffset = sequenceCounterInt;
                }
            }
            writer.bufferInfo.offset = sampleOffset;
            writer.bufferInfo.size = sample.size - sampleOffset;
            if (writer.muxer != null && writer.videoTrackIndex != -1) {
                writer.muxer.writeSampleData(writer.videoTrackIndex, byteBuffer, writer.bufferInfo);
            } else {
                Log.e("Handoff-MediaWriter", "mMediaMuxer is null or there is no the video track: mWriteVideoIndex" + writer.videoTrackIndex);
            }
            byteBuffer.clear();
        }
    }
}
