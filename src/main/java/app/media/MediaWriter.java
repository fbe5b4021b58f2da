package app.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;

import java.text.SimpleDateFormat;
import java.util.Date;

import util.CommUtils;

public final class MediaWriter {
    public static final byte TYPE_HEADER = CommUtils.intToByte(254);
    public static final byte TYPE_END = CommUtils.intToByte(255);
    public static final byte TYPE_VIDEO_KEY_FRAME = CommUtils.intToByte(16);
    public static final byte TYPE_VIDEO_FRAME = CommUtils.intToByte(17);
    public static final byte TYPE_AUDIO = CommUtils.intToByte(32);
    /**
     * Frame type the PC sends when its recording server failed. The wire value is not known from
     * the code; 253 is chosen as a value no other frame type here uses.
     */
    public static final byte TYPE_SERVER_ERROR = CommUtils.intToByte(253);
    public static MediaWriter instance;
    public String outputPath;
    public String fileName;
    public MediaMuxer muxer;
    public MediaFormat audioFormat;
    public MediaFormat videoFormat;
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public int videoTrackIndex = -1;
    public int audioTrackIndex = -1;
    public Handler handler;
    public HandlerThread handlerThread;

    public final static MediaWriter getInstance() {
        if (instance == null) instance = new MediaWriter();
        return instance;
    }

    /**
     * Names the recording after its start time, e.g. VideoRecord_20240131_154502.mp4; the muxer
     * writes MPEG-4 (output format 0).
     */
    public final String createFileName() {
        return "VideoRecord_" + (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date()) + ".mp4";
    }

    public final static class SampleData {
        public SampleData(byte type, int size, long presentationTimeUs, byte[] data) {
            this.type = type;
            this.size = size;
            this.presentationTimeUs = presentationTimeUs;
            this.data = data.clone();
        }

        public final byte[] getData() {
            return data.clone();
        }

        public byte[] data;
        public byte type;
        public int size;
        public long presentationTimeUs;
    }
}
