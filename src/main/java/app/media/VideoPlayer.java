/*
 * Reads a framed media stream from dataInput, decodes its video to the surface, and hands each
 * sample to the shared MediaWriter for recording. readPacket reads the parameter records into
 * videoParams and audioParams. configureVideoFormat and configureAudioFormat turn those records
 * into MediaFormat objects. PutBufferThread reads frame packets, feeds video frames to videoCodec
 * and passes every packet it finishes to the writer's handler. GetBufferThread drains decoded
 * buffers to the surface. Both threads loop while the volatile playing flag is set, and release
 * clears that flag once, joins the threads, closes the streams and codec, and queues the muxer
 * stop behind pending writes.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.huawei.pcassistant.contentshare.pictureshare.ui.RecordVideoActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import app.handoff11.AppLogger;
import app.handoff2.TextHelper;
import app.syratec.session.StreamSession;
import util.LogUtils;

public final class VideoPlayer {
    public Surface surface;
    public MediaCodec videoCodec = null;
    public GetBufferThread getBufferThread;
    public PutBufferThread putBufferThread;
    /**
     * Read by both buffer threads on every loop pass and cleared only inside release's
     * synchronized block, so the first release call alone runs the teardown.
     */
    public volatile boolean playing = false;
    public String name;
    public VideoFormatParameter videoParams = new VideoFormatParameter();
    public AudioFormatParameter audioParams = new AudioFormatParameter();
    public MediaFormat videoFormat;
    public MediaFormat audioFormatDescription;
    public Recorder renderer;
    public InputStream inputStream;
    public OutputStream outputStream;
    public DataInputStream dataInput;
    public DataOutputStream dataOutput;
    public Socket socket;

    public StreamSession connection;

    /**
     * When true, release only drops the connection reference; when false it closes socket instead.
     */
    public boolean ownsConnection;

    public VideoPlayer(Surface surface) {
        this.surface = surface;
    }

    /**
     * Reads packets of type byte, int length, long timestamp, long duration and payload from
     * dataInput until playing is cleared, the stream ends, a read fails or no decoder input buffer
     * frees up.
     */
    public final class PutBufferThread extends Thread {
        /**
         * Runs for each packet the loop finishes, video or not, so the writer also receives
         * non-video samples; a null frame is only logged.
         */
        public final void dispatchFrame(byte[] frame, int frameLength, long timeStamp, byte key, long duration) {
            if (renderer != null) {
                renderer.setDuration(timeStamp);
            }
            if (frame != null) {
                MediaWriter.SampleData sampleData = new MediaWriter.SampleData(key, frameLength, timeStamp, frame);
                MediaWriter mediaWriter = MediaWriter.getInstance();
                Handler handler = mediaWriter.handler;
                if (handler == null) {
                    Log.e("Handoff-MediaWriter", "mediaWriter's mHandler is null");
                } else {
                    // Writing happens later on the handler's thread, in post order, which release
                    // relies on when it posts MuxerStopTask.
                    handler.post(new SampleWriteTask(mediaWriter, sampleData));
                    // A video frame handed to the writer makes the recording worth keeping.
                    RecordVideoActivity activity = AppLogger.currentRecordActivity;
                    if (activity != null && (key == MediaWriter.TYPE_VIDEO_KEY_FRAME || key == MediaWriter.TYPE_VIDEO_FRAME)) {
                        activity.isFirstVideoFrame = true;
                    }
                }
            } else {
                Log.e("Handoff-VideoPlayer", "PutBufferThread AVData frameData = null");
            }
        }

        /**
         * Copies one frame into the codec input buffer at bufferIndex and queues it, flagging key
         * frames, so the decoder owns that buffer again afterwards.
         */
        public final void queueInputBuffer(int bufferIndex, byte[] data, int length, long timeCounter, byte value) {
            try {
                ByteBuffer inputBuffer = videoCodec.getInputBuffer(bufferIndex);
                // A frame larger than the buffer's remaining space is not copied; the buffer is
                // still queued with zero length so the index goes back to the codec rather than
                // staying held.
                if (inputBuffer != null && data != null && length <= inputBuffer.remaining()) {
                    inputBuffer.put(data, 0, length);
                    videoCodec.queueInputBuffer(bufferIndex, 0, length, timeCounter,
                        (value == MediaWriter.TYPE_VIDEO_KEY_FRAME) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                } else {
                    Log.e("Handoff-VideoPlayer", "PutBufferThread inputBuffer is null");
                    videoCodec.queueInputBuffer(bufferIndex, 0, 0, timeCounter, 0);
                }
            } catch (IllegalStateException e) {
                Log.e("Handoff-VideoPlayer", "getInputBuffer or queueInputBuffer IllegalStateException");
            } catch (Exception e) {
                Log.e("Handoff-VideoPlayer", "PutBufferThread mVideoCodec getInputBuffer or queueInputBuffer Exception");
            }
        }

        @Override
        public final void run() {
            byte useRender;
            int size;
            long timeStamp;
            long duration;
            byte[] frame;
            LogUtils.logInfo("Handoff-VideoPlayer", "PutBufferThread begin");

            while (playing) {
                try {
                    if (dataInput == null) {
                        Log.e("Handoff-VideoPlayer", "PutBufferThread run mDataInputStream == null");
                        return;
                    } else {
                        // The first byte selects the packet kind; the server-error and end markers
                        // carry no header and stop the loop at once.
                        useRender = dataInput.readByte();
                        if (useRender == MediaWriter.TYPE_SERVER_ERROR) {
                            Log.e("Handoff-VideoPlayer", "PutBufferThread Server error");
                            RecordVideoActivity activity = AppLogger.currentRecordActivity;
                            if (activity != null) {
                                // The server-error path breaks without calling release, so the
                                // codec and streams stay open until something else releases the
                                // player.
                                activity.sendStopBroadcast(3);
                            }
                            break;
                        } else if (useRender == MediaWriter.TYPE_END) {
                            Log.e("Handoff-VideoPlayer", "PutBufferThread read the end of stream");
                            // Called from this thread, release skips joining it, then tears down
                            // everything before the loop breaks.
                            VideoPlayer.this.release();
                            break;
                        }
                    }
                    // The length field counts 16 bytes beyond the payload, matching the two longs
                    // read next; a field of 1016 gives a 1000-byte frame.
                    size = dataInput.readInt() - 16;
                    timeStamp = dataInput.readLong();
                    duration = dataInput.readLong();
                    LogUtils.logInfo("Handoff-VideoPlayer", "useRender = "
                            + useRender + ";length = " + size + ";timeStamp = " + timeStamp + ";duration = " + duration);
                    // frame is null when size is out of range. In that case queueInputBuffer hands
                    // the codec its buffer back empty and dispatchFrame only logs.
                    frame = readByteArray(size);
                    // Audio is enabled on the renderer from the first key frame on; earlier frames
                    // do not turn it on.
                    if (useRender == MediaWriter.TYPE_VIDEO_KEY_FRAME && renderer != null) {
                        renderer.setAudioEnabled(true);
                    }
                    if (useRender == MediaWriter.TYPE_VIDEO_KEY_FRAME || useRender == MediaWriter.TYPE_VIDEO_FRAME) {
                        if (videoCodec == null) {
                            Log.e("Handoff-VideoPlayer", "PutBufferThread run mVideoCodec == null");
                            return;
                        } else {
                            // Blocks up to several seconds; a negative result means the decoder
                            // never freed a buffer, and the player is released.
                            int bufferIndex = dequeueInputBuffer(VideoPlayer.this);
                            if (bufferIndex < 0) {
                                release();
                                break;
                            }
                            queueInputBuffer(bufferIndex, frame, size, timeStamp, useRender);
                        }
                    }
                } catch (IOException e) {
                    // Any read failure, including end of stream inside a header, ends playback
                    // through release.
                    Log.e("Handoff-VideoPlayer",
                            "[Syratec VideoRecord] PutBufferThread Failed IOException to read IOException");
                    VideoPlayer.this.release();
                    break;
                }
                dispatchFrame(frame, size, timeStamp, useRender, duration);
            }
            LogUtils.logInfo("Handoff-VideoPlayer", "PutBufferThread end");
        }
    }

    /**
     * Polls the codec for a free input buffer and returns its index, or a negative value if none
     * appeared or the codec threw.
     */
    public static int dequeueInputBuffer(VideoPlayer player) {
        int status = -1;
        try {
            status = player.videoCodec.dequeueInputBuffer(5000);
            // The counter drops by 5 per retry, giving 600 retries, each waiting up to 5 ms in the
            // codec plus a 5 ms sleep, so about 6 seconds in the worst case.
            int loopCount = 3000;
            while (status < 0 && loopCount > 0) {
                status = player.videoCodec.dequeueInputBuffer(5000);
                loopCount -= 5;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; retrying continues.
                    Log.e("Handoff-VideoPlayer", "PutBufferThread Thread sleep InterruptedException");
                }
            }
        } catch (IllegalStateException e) {
            Log.e("Handoff-VideoPlayer", "PutBufferThread mVideoCodec dequeueInputBuffer IllegalStateException");
        } catch (Exception e) {
            Log.e("Handoff-VideoPlayer", "PutBufferThread mVideoCodec dequeueInputBuffer Exception");
        }
        LogUtils.checkModuleLoggable("Handoff-VideoPlayer");
        return status;
    }

    /**
     * Pulls decoded output from videoCodec with a 5 ms wait and renders each ready buffer to the
     * surface the codec was configured with, until playing is cleared or the codec is gone.
     */
    public final class GetBufferThread extends Thread {

        @Override
        public final void run() {
            LogUtils.logInfo("Handoff-VideoPlayer", "GetBufferThread begin");
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (playing) {
                // Read once per pass so a null codec ends the thread instead of failing mid-call.
                MediaCodec codec = videoCodec;
                if (codec == null) {
                    Log.e("Handoff-VideoPlayer", "GetBufferThread run mVideoCodec == null");
                    return;
                }
                int outputIndex = -1;
                try {
                    outputIndex = codec.dequeueOutputBuffer(info, 5000);
                } catch (IllegalStateException e) {
                    Log.e("Handoff-VideoPlayer", "GetBufferThread mVideoCodec dequeueOutputBuffer IllegalStateException");
                    // A codec exception skips to the next pass, so the thread keeps polling until
                    // playing is cleared.
                    continue;
                } catch (Exception e) {
                    Log.e("Handoff-VideoPlayer", "GetBufferThread mVideoCodec dequeueOutputBuffer Exception");
                    continue;
                }

                // The negative values are MediaCodec's try-again, output-format-changed and
                // output-buffers-changed codes; they are only logged, and any index from zero up
                // is a real buffer.
                switch (outputIndex) {
                    case -1:
                        Log.e("Handoff-VideoPlayer", "timeout");
                        break;
                    case -2:
                        Log.e("Handoff-VideoPlayer", "format changed");
                        break;
                    case -3:
                        Log.e("Handoff-VideoPlayer", "output buffers changed");
                        break;
                    default:
                        try {
                            // Passing true renders the buffer to the surface and returns it to the
                            // codec in one call.
                            videoCodec.releaseOutputBuffer(outputIndex, true);
                        } catch (IllegalStateException e) {
                            Log.e("Handoff-VideoPlayer",
                                "GetBufferThread mVideoCodec releaseOutputBuffer IllegalStateException");
                        } catch (Exception e) {
                            Log.e("Handoff-VideoPlayer", "GetBufferThread mVideoCodec releaseOutputBuffer Exception");
                        }
                        break;
                }
            }
            LogUtils.logDebug("Handoff-VideoPlayer", "GetBufferThread end");
        }
    }

    /**
     * Stops playback once: joins the buffer threads, closes the streams, the socket or connection
     * and the codec, then queues the muxer stop and passes the recording path to the renderer.
     */
    public final void release() {
        // The check and clear happen under the lock so two callers cannot both pass; a second call
        // only logs and returns.
        synchronized (this) {
            if (!playing) {
                TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("stop mIsPlaying = "), playing, "Handoff-VideoPlayer");
                return;
            }
            playing = false;
        }
        try {
            // A buffer thread that stops the player must not wait for itself
            if (Thread.currentThread() != getBufferThread) {
                // The wait is capped at 2 seconds per thread, so a thread still blocked on a read
                // does not hold up release for long.
                getBufferThread.join(2000);
            }
            if (Thread.currentThread() != putBufferThread) {
                putBufferThread.join(2000);
            }
        } catch (InterruptedException e) {
            Log.e("Handoff-VideoPlayer", TextHelper.startBuilder("stop BufferThread.join InterruptedException e:")
                    .append(e.getMessage()).toString());
            // An interrupt here returns before any stream, socket or codec is closed.
            return;
        } catch (IllegalArgumentException e) {
            Log.e("Handoff-VideoPlayer", TextHelper.startBuilder("BufferThread.join IllegalArgumentException e:")
                    .append(e.getMessage()).toString());
            return;
        }
        try {
            // Closing the input stream also unblocks a buffer thread still waiting in a read,
            // which then ends through its IOException path.
            if (dataInput != null) {
                dataInput.close();
                inputStream = null;
                dataInput = null;
            }
            if (dataOutput != null) {
                dataOutput.close();
                outputStream = null;
                dataOutput = null;
            }
            if (ownsConnection) {
                connection = null;
            } else {
                AppLogger.closeQuietly(socket);
                socket = null;
            }
            if (videoCodec != null) {
                // The codec is stopped before it is released; the field is nulled so
                // GetBufferThread sees null and exits.
                videoCodec.stop();
                videoCodec.release();
                videoCodec = null;
            }
        } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException  e) {
            Log.e("Handoff-VideoPlayer", TextHelper.startBuilder("release stream close Exception e")
                    .append(e.getMessage()).toString());
            // A close failure returns early, so later resources in this block and the muxer stop
            // are skipped.
            return;
        } catch (IllegalStateException e) {
            Log.e("Handoff-VideoPlayer", "release stream close IllegalStateException");
            return;
        }

        MediaWriter mediaWriter = MediaWriter.getInstance();
        Handler handler = mediaWriter.handler;
        if (handler == null) {
            Log.e("Handoff-MediaWriter", "mMediaMuxer's mHandler is null");
        } else {
            // This is posted after any SampleWriteTask already queued on the same handler, so
            // pending samples reach the writer before the muxer is released.
            handler.post(new MuxerStopTask(mediaWriter));
        }
        if (renderer != null) {
            LogUtils.logInfo("Handoff-VideoPlayer", "[Syratec VideoRecord] release onPlayFinished");
            MediaWriter writer = MediaWriter.getInstance();
            // The muxer wrote to the storage folder (fileName) joined with the file's name
            // (outputPath).
            renderer.setOutputPath(writer.fileName + File.separator + writer.outputPath);
        }
    }

    public static final class VideoFormatParameter {
        public int infoLength; // Video info length

        public int codecId; // Video codec id, 0 means no video codec

        public int width; // Video image width

        public int height; // Video image height

        public int frameRate; // Video frame rate

        /**
         * Byte count read ahead of extraData; extraData stays null when it is zero or less.
         */
        public int extraSize;

        public byte[] extraData;
    }

    public static final class AudioFormatParameter{

        public int infoLength;

        public int codecId; // Audio codec id, 32768 means no audio codec

        public int sampleRate; // Audio sample rate

        public int channelMask; // Audio channel mask

        public int extraSize;

        public byte[] extraData;
    }

    public final void configureAudioFormat() {
        if (audioParams == null) {
            Log.e("Handoff-VideoPlayer", "configureAudioFormat mAudioFormatParameter == null");
            return;
        }
        // The existing comment marks this codec id as "no audio codec", so no audio format is
        // built.
        if (audioParams.codecId == 32768) {
            Log.e("Handoff-VideoPlayer", "configureAudioFormat mAudioFormatParameter mmAudioCodecID == CODEC_ID_AUDIO_NONE");
            return;
        }
        // Channel count is fixed at 2 here whatever the mask says; the mask is set separately
        // below.
        audioFormatDescription = MediaFormat.createAudioFormat("audio/mp4a-latm", audioParams.sampleRate, 2);
        audioFormatDescription.setInteger(MediaFormat.KEY_CHANNEL_MASK, audioParams.channelMask);
        audioFormatDescription.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);
        if (audioParams.extraData != null && audioParams.extraData.length > 0) {
            Arrays.toString(audioParams.extraData);
            LogUtils.checkModuleLoggable("Handoff-VideoPlayer");
            // The extra data, when present, becomes the codec-specific data buffer csd-0 as is.
            audioFormatDescription.setByteBuffer("csd-0", ByteBuffer.wrap(audioParams.extraData));
        }
    }

    public final void configureVideoFormat() {
        if (videoParams == null) {
            Log.e("Handoff-VideoPlayer", "configureVideoFormat mVideoFormatParameter == null");
            return;
        }
        // A codec id of 0 means no video, so videoFormat is left unchanged.
        if (videoParams.codecId == 0) {
            Log.e("Handoff-VideoPlayer", "configureVideoFormat mVideoFormatParameter mmVideoCodecID == CODEC_ID_VIDEO_NONE");
            return;
        }
        videoFormat = MediaFormat.createVideoFormat("video/avc", videoParams.width, videoParams.height);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoParams.frameRate);
        byte[] config = videoParams.extraData;
        byte[] H264_NAL = new byte[]{0, 0, 0, 1};
        ArrayList arrayList = null;
        // Start codes are searched only when there are at least four bytes of extra data.
        if (config != null && config.length > 0 && config.length >= 4) {
            ArrayList nalPositions = new ArrayList();
            int i = 0;
            // Records every offset where the 4-byte start code begins; the bound stops before a
            // start code could end on the last byte.
            while (i + 4 < config.length) {
                int j = 0;
                while (j < 4 && config[i + j] == H264_NAL[j]) {
                    j++;
                }
                if (j == 4) {
                    nalPositions.add(i);
                }
                i++;
            }
            arrayList = nalPositions;
        }
        // With two or more start codes, the bytes before the second become csd-0 and the rest
        // csd-1; for 30 bytes with codes at 0 and 18, csd-0 is bytes 0–17 and csd-1 bytes 18–29.
        // With fewer, no csd buffers are set.
        if (arrayList != null && arrayList.size() >= 2) {
            byte[] csd0 = Arrays.copyOfRange(videoParams.extraData, 0, ((Integer) arrayList.get(1)).intValue());
            Arrays.toString(csd0);
            LogUtils.checkModuleLoggable("Handoff-VideoPlayer");
            byte[] csd1 = Arrays.copyOfRange(videoParams.extraData, ((Integer) arrayList.get(1)).intValue(), videoParams.extraData.length);
            Arrays.toString(csd1);
            LogUtils.checkModuleLoggable("Handoff-VideoPlayer");
            videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
            videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));
        }
    }

    /**
     * Returns a new array of exactly length bytes read from dataInput, or null if the length is
     * not positive, is above the fixed cap, or the stream is missing.
     */
    public final byte[] readByteArray(int length) throws IOException {
        if (length <= 0 || length > 104857600) {
            Log.e("Handoff-VideoPlayer", "readByteArray length <= 0");
            return null;
        } else if (dataInput == null) {
            Log.e("Handoff-VideoPlayer", "readByteArray mDataInputStream == null");
            return null;
        } else {
            byte[] buffer = new byte[length];
            int readLength = 0;
            // DataInputStream.read may return fewer bytes than asked, so reading repeats until the
            // array is full.
            do {
                int read = dataInput.read(buffer, readLength, length - readLength);
                if (read == -1) {
                    Log.e("Handoff-VideoPlayer", "readByteArray readLen == -1");
                    // At end of stream the partly filled array is returned, its unread tail left
                    // as zeros.
                    return buffer;
                } else {
                    readLength += read;
                }
            } while (readLength < length);
            return buffer;
        }
    }

    /**
     * Reads one parameter record and stores its values; returns false only on the end-of-list
     * code, so callers loop until then.
     */
    public final boolean readPacket() throws IOException {
        byte code = dataInput.readByte();
        LogUtils.checkModuleLoggable("Handoff-VideoPlayer");
        switch (code) {
            case -1: // end of the parameter list
                LogUtils.logInfo("Handoff-VideoPlayer", "read code info end");
                return false;
            case -128: // render info
                try {
                    int length = dataInput.readInt();
                    // Only the lowest bit of this int matters; the length before it is logged but
                    // not used to skip bytes.
                    int value = dataInput.readInt() & 0x01;
                    LogUtils.logInfo("Handoff-VideoPlayer", "Render length = " + length + "value & 0x01 : " + value);
                    if (renderer == null) {
                        Log.e("Handoff-VideoPlayer", "render info with no renderer");
                    } else if (value != 0) {
                        renderer.setFilter(true);
                    } else {
                        renderer.setFilter(false);
                    }
                } catch (IOException e) {
                    Log.e("Handoff-VideoPlayer", "use render exception");
                }
                break;
            case 1: // video codec parameters
                try {
                    videoParams.infoLength = dataInput.readInt();
                    videoParams.codecId = dataInput.readInt();
                    if (videoParams.codecId != 0) {
                        videoParams.width = dataInput.readInt();
                        videoParams.height = dataInput.readInt();
                        videoParams.frameRate = dataInput.readInt();

                        LogUtils.checkModuleLoggable("Handoff-VideoPlayer");
                    }
                    // infoLength counts from codecId onward, so the four ints read take 16 bytes
                    // and the rest is skipped; an infoLength of 20 skips 4 bytes.
                    if (videoParams.codecId != 0 && videoParams.infoLength - 16 > 0) {
                        for (int i = 0; i < videoParams.infoLength - 16; i++) {
                            dataInput.readByte();
                        }
                    }
                } catch (IOException e) {
                    Log.e("Handoff-VideoPlayer", "code info exception");
                }
                break;
            case 2: // video codec extra data
                try {
                    videoParams.extraSize = dataInput.readInt();
                    if (videoParams.extraSize > 0) {
                        videoParams.extraData = readByteArray(videoParams.extraSize);
                    }
                } catch (IOException e) {
                    Log.e("Handoff-VideoPlayer", "video code extra info exception");
                }
                break;
            case 9: // audio codec parameters
                try {
                    audioParams.infoLength = dataInput.readInt();
                    audioParams.codecId = dataInput.readInt();
                    if (audioParams.codecId != 32768) {
                        audioParams.sampleRate = dataInput.readInt();
                        audioParams.channelMask = dataInput.readInt();

                        LogUtils.checkModuleLoggable("Handoff-VideoPlayer");
                    }
                    // The three audio ints take 12 bytes, so anything beyond that in infoLength is
                    // skipped.
                    if (audioParams.codecId != 32768 && audioParams.infoLength - 12 > 0) {
                        for (int i = 0; i < audioParams.infoLength - 12; i++) {
                            dataInput.readByte();
                        }
                    }
                } catch (IOException e) {
                    Log.e("Handoff-VideoPlayer", "video info exception");
                }
                break;
            case 10: // audio codec extra data
                try {
                    audioParams.extraSize = dataInput.readInt();
                    if (audioParams.extraSize > 0) {
                        // Extra data goes through readByteArray, so a size over its cap leaves
                        // extraData null.
                        audioParams.extraData = readByteArray(audioParams.extraSize);
                    }
                } catch (IOException e) {
                    Log.e("Handoff-VideoPlayer", "audio code extra info exception");
                }
                break;
            default:
                // Unknown parameter type: skip its payload
                int skipLength = dataInput.readInt();
                Log.w("Handoff-VideoPlayer", "read other media format parameter: media useRender = " + code + ";length = " + skipLength);

                // A length of zero or less skips nothing, so the next byte is read as a new record
                // code.
                if (skipLength <= 0) {
                    Log.e("Handoff-VideoPlayer", "skip length <= 0");
                } else if (dataInput != null) {
                    // Bytes are skipped one at a time; hitting end of stream stops the skip but
                    // still returns true.
                    for (int i = 0; i < skipLength; i++) {
                        if (dataInput.read() == -1) {
                            Log.e("Handoff-VideoPlayer", "read mDataInputStream to the end");
                            return true;
                        }
                    }
                    return true;
                } else {
                    Log.e("Handoff-VideoPlayer", "skip mDataInputStream == null");
                }
        }
        return true;
    }
}
