/*
 * Runs on its own thread and builds the whole video pipeline for one processor, then draws decoded
 * frames until the provider closes. It first makes an EGL context current on a window surface. It
 * then creates an external texture and wraps it in a SurfaceTexture that a VideoPlayer decodes
 * into. The player shakes hands with the remote side, reads stream setup, starts a decoder, a
 * MediaWriter muxer and two buffer threads. A frame loop then waits on the provider's semaphore,
 * latches each image, draws every other one offscreen and passes it to the processor's callback,
 * sending a final end-of-stream dispatch before EGL is released.
 */
package app.handoff.video;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import app.handoff.callback.ConnectionCallback;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff15.VideoRecordAuthUtils;

import egl.BaseStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import util.LogUtils;

import app.media.MediaWriter;
import app.media.MuxerExceptionLogger;
import app.media.VideoPlayer;
import app.media.VideoPlayerErrorLogger;
import app.media.VideoPlayerExceptionLogger;

import render.DebugFlags;
import render.TextureFilter;

import handoff.share.HandoffMediaController;

import app.handoff2.TextHelper;

/**
 * Holds only the processor whose fields run() fills in and reads, so the processor's provider and
 * callback must be set before this runs on its thread.
 */
public final class ProcessorTask implements Runnable {
    /**
     * Shared with other code through its fields: eglHelper, inputTextureId, inputSurfaceTexture,
     * width, height, glRenderer and startTime are all written here.
     */
    public final VideoProcessor owner;

    public ProcessorTask(VideoProcessor owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        VideoProcessor processor = this.owner;
        Objects.requireNonNull(processor);
        LogUtils.logInfo("handoff - videoSurfaceProcessor", "start prepareSource");
        // The helper must exist before the config is chosen, because eglChooseConfig below reads
        // its display.
        processor.eglHelper = new BaseStore(5, null);
        EglConfigChooser eglConfigChooser = new EglConfigChooser();
        // This texture only serves as the window target of the EGL surface; decoded frames arrive
        // through a different SurfaceTexture made after the GL texture exists.
        SurfaceTexture inputTexture = new SurfaceTexture(1);
        eglConfigChooser.renderableType = 4;
        // With keepConfig set, the matched config is also stored on the helper, not just used
        // locally.
        eglConfigChooser.keepConfig = true;
        BaseStore baseStore = processor.eglHelper;
        // At most one config is requested; numConfigs reports how many matched, and zero leaves
        // config null so the context is never made.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig((EGLDisplay) baseStore.display, eglConfigChooser.buildAttributes(), 0, configs, 0, configs.length, numConfigs, 0);
        boolean flag;
        EGLConfig config;
        EGLSurface eglSurface;
        boolean prepareFlag;
        // flag ends true only when all four stages pass (config, context, window surface, make
        // current); each failure logs the EGL error and stops the chain.
        flag = false;
        config = null;
        if (numConfigs[0] > 0) {
            config = configs[0];
            if (eglConfigChooser.keepConfig) {
                baseStore.config = configs[0];
            }
        }
        if (config == null) {
            Log.e("handoff - videoEglHelper", TextHelper.startBuilder("getConfig failed : ").append(EGL14.eglGetError()).toString());
        } else {
            // The context asks for client version 2 and shares with no other context.
            baseStore.context = EGL14.eglCreateContext((EGLDisplay) baseStore.display, config, EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            prepareFlag = baseStore.context != EGL14.EGL_NO_CONTEXT;
            flag = prepareFlag;
            if (!prepareFlag) {
                Log.e("handoff - videoEglHelper", TextHelper.startBuilder("createContext failed : ").append(EGL14.eglGetError()).toString());
            } else {
                baseStore.surface = baseStore.createWindowSurface(inputTexture);
                eglSurface = baseStore.surface;
                boolean surfaceCreated = eglSurface != EGL14.EGL_NO_SURFACE;
                flag = surfaceCreated;
                if (!surfaceCreated) {
                    Log.e("handoff - videoEglHelper", TextHelper.startBuilder("createWindowSurface failed : ").append(EGL14.eglGetError()).toString());
                } else {
                    // Draw and read both use the same surface; every GL call later in this method
                    // needs this context to be current on this thread.
                    prepareFlag = EGL14.eglMakeCurrent((EGLDisplay) baseStore.display, eglSurface, eglSurface, baseStore.context);
                    if (!prepareFlag) {
                        flag = prepareFlag;
                        Log.e("handoff - videoEglHelper", TextHelper.startBuilder("eglMakeCurrent failed : ").append(EGL14.eglGetError()).toString());
                    } else {
                        flag = true;
                    }
                }
            }
        }
        SinkLogHelper.logStringAndFlag("prepareSource ret : ", flag, "handoff - videoSurfaceProcessor");
        // On failure no texture or player is set up, and the width and height check further down
        // decides whether the frame loop runs.
        if (!flag) {
            Log.e("handoff - videoSurfaceProcessor", "prepareSource ret is " + flag);
        } else {
            // 36197 is GL_TEXTURE_EXTERNAL_OES
            int[] textureIds = new int[1];
            // One texture name is generated and set up as an external texture with linear
            // filtering and edge clamping, as decoder output needs.
            GLES20.glGenTextures(1, textureIds, 0);
            GLES20.glBindTexture(36197, textureIds[0]);
            GLES20.glTexParameterf(36197, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(36197, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(36197, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(36197, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Kept on the processor because the renderer draws from this texture on every frame.
            processor.inputTextureId = textureIds[0];
            LogUtils.logInfo("handoff - videoSurfaceProcessor", TextHelper.startBuilder("mInputSurfaceTextureId : ").append(processor.inputTextureId).toString());
            // This SurfaceTexture is what the decoder renders into; it can only be made after the
            // texture name exists.
            processor.inputSurfaceTexture = new SurfaceTexture(processor.inputTextureId);
            // Without a provider, EGL is released here and no player is made; the later source
            // check logs the same case and skips the loop.
            if (processor.provider == null) {
                processor.releaseEgl(processor.eglHelper);
                Log.e("handoff - videoSurfaceProcessor", "mProvider is null");
            } else {
                FrameBuffer mp4Provider = processor.provider;
                // Resets the provider for a new run: open again, and a semaphore with zero
                // permits, so the first acquire in the frame loop blocks until a permit is
                // released.
                mp4Provider.isClosed = false;
                mp4Provider.semaphore = new Semaphore(0);
                SurfaceTexture mSurfaceTexture = processor.inputSurfaceTexture;
                mSurfaceTexture.setOnFrameAvailableListener(mp4Provider.frameListener);
                // The player decodes onto a Surface over the input texture, reports back to the
                // provider as its renderer, and takes the provider's storage path as its name,
                // which becomes the MediaWriter directory.
                VideoPlayer vp = new VideoPlayer(new Surface(mSurfaceTexture));
                mp4Provider.player = vp;
                vp.renderer = mp4Provider;
                vp.name = mp4Provider.storagePath;
                // If the player already reports playing, the whole start sequence is skipped and
                // only the sizing step below runs.
                if (vp.playing) {
                    Log.e("Handoff-VideoPlayer", TextHelper.startBuilder("mIsPlaying = ").append(vp.playing).toString());
                } else {
                    LogUtils.logInfo("Handoff-VideoPlayer", "[Syratec VideoRecord] into previewPlaying");
                    boolean checkResult = false;
                    // A source is picked only for a valid surface: the shared connection wins when
                    // it is set, otherwise the shared socket; checkResult is true only if the
                    // picked source is non-null.
                    if (vp.surface == null) {
                        Log.e("Handoff-VideoPlayer", "previewPlaying mSurface == null");
                    } else if (vp.surface.isValid()) {
                        vp.ownsConnection = VideoRecordAuthUtils.connection != null;
                        if (vp.ownsConnection) {
                            vp.connection = VideoRecordAuthUtils.connection;
                            checkResult = vp.connection != null;
                            if (!checkResult) {
                                LogUtils.logInfo("Handoff-VideoPlayer", "[Syratec VideoRecord] previewPlaying getmStreamSession fail mStreamSession = null");
                            }
                        } else {
                            vp.socket = VideoRecordAuthUtils.socket;
                            checkResult = vp.socket != null;
                            if (!checkResult) {
                                Log.e("Handoff-VideoPlayer", "previewPlaying getmSocket fail mSocket = null");
                            }
                        }
                    } else {
                        Log.e("Handoff-VideoPlayer", "previewPlaying mSurface is not Valid");
                    }
                    // readerReady becomes true only after the handshake and decoder setup both
                    // finish without an exception.
                    boolean readerReady = false;
                    if (!checkResult) {
                        SinkLogHelper.logStringAndFlag("[Syratec VideoRecord] checkResult:", checkResult, "Handoff-VideoPlayer");
                    } else {
                        boolean handshakeDone = false;
                        try {
                            // The connection path uses the connection's own streams; the socket
                            // path takes the socket's streams, and both are wrapped in data
                            // streams below.
                            if (vp.ownsConnection) {
                                vp.inputStream = vp.connection.server;
                                vp.outputStream = vp.connection.output;
                                LogUtils.logInfo("Handoff-VideoPlayer", "[Syratec VideoRecord] streamSession has been created, uid:" + vp.connection.streamId);
                            } else {
                                vp.inputStream = vp.socket.getInputStream();
                                vp.outputStream = vp.socket.getOutputStream();
                            }
                            vp.dataInput = new DataInputStream(vp.inputStream);
                            vp.dataOutput = new DataOutputStream(vp.outputStream);
                            // Only the connection path writes the int 1 and flushes before
                            // reading; the socket path goes straight to reading the greeting.
                            if (vp.ownsConnection) {
                                try {
                                    vp.dataOutput.writeInt(1);
                                    vp.dataOutput.flush();
                                } catch (IOException exception) {
                                    Log.e("Handoff-VideoPlayer", "Failed to read or write IO IOException");
                                }
                            }
                            // The greeting must equal the expected string exactly, and the version
                            // after it must be 100 or less; both are then echoed back, and a
                            // failed echo is only logged.
                            String hwUtf = vp.dataInput.readUTF();
                            if (hwUtf.equals("HwLiveStream")) {
                                int version = vp.dataInput.readInt();
                                if (version > 100) {
                                    Log.e("Handoff-VideoPlayer", "[Syratec VideoRecord] version:" + version + "beyond HW_VERSION");
                                } else {
                                    LogUtils.checkModuleLoggable("Handoff-VideoPlayer");
                                    try {
                                        vp.dataOutput.writeUTF(hwUtf);
                                        vp.dataOutput.writeInt(version);
                                        vp.dataOutput.flush();
                                        LogUtils.logInfo("Handoff-VideoPlayer", "[Syratec VideoRecord] send hwUTF and version to PC success");
                                    } catch (IOException exception) {
                                        Log.e("Handoff-VideoPlayer", "Failed to read or write IO IOException");
                                    }
                                    // readPacket is called until it returns false, then the video
                                    // and audio formats are configured; if videoParams is set by
                                    // then, its width and height go to the provider's configure.
                                    while (vp.readPacket()) {
                                    }
                                    vp.configureVideoFormat();
                                    vp.configureAudioFormat();
                                    if (vp.videoParams != null) {
                                        vp.renderer.configure(vp.videoParams.width, vp.videoParams.height);
                                    }
                                    // Any IOException in the block above, a wrong greeting or a
                                    // version above 100 leaves this false, so no decoder is made.
                                    handshakeDone = true;
                                }
                            } else {
                                Log.e("Handoff-VideoPlayer", "[Syratec VideoRecord] hwUTF not equals HW_LIVE_STREAM");
                            }
                        } catch (IOException exception) {
                            Log.e("Handoff-VideoPlayer", "Failed to read or write IO IOException");
                        }
                        if (handshakeDone) {
                            try {
                                // An H.264 decoder is configured with the stream's video format
                                // and renders straight to the player's surface, so decoded frames
                                // land on the input texture.
                                vp.videoCodec = MediaCodec.createDecoderByType("video/avc");
                                if (vp.videoCodec != null) {
                                    vp.videoCodec.configure(vp.videoFormat, vp.surface, null, 0);
                                    vp.videoCodec.start();
                                }
                                readerReady = true;
                            } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException exception) {
                                Log.e("Handoff-VideoPlayer", "previewPlaying createDecoderByType IOException");
                            } catch (MediaCodec.CodecException exception) {
                                Log.e("Handoff-VideoPlayer", "previewPlaying createDecoderByType MediaCodec.CodecException");
                            } catch (IllegalStateException | MediaCodec.CryptoException exception) {
                                Log.e("Handoff-VideoPlayer", "previewPlaying createDecoderByType RuntimeException");
                            }
                        }
                    }
                    // On failure the provider is told through onPreviewError and playing stays
                    // false.
                    if (!readerReady) {
                        Log.e("Handoff-VideoPlayer", "previewPlaying return false");
                        vp.renderer.onPreviewError();
                    } else {
                        vp.playing = true;
                        if (vp.renderer != null) {
                            vp.renderer.setAudioEnabled(false);
                        }
                        // The shared writer takes the player's name as its directory and the
                        // player's two formats; a new file name is made for each start.
                        MediaWriter mediaWriter = MediaWriter.getInstance();
                        mediaWriter.fileName = vp.name;
                        mediaWriter.videoFormat = vp.videoFormat;
                        mediaWriter.audioFormat = vp.audioFormatDescription;
                        boolean muxerStarted = true;
                        // muxerStarted starts true and only turns false when the muxer cannot be
                        // created or started; a missing path or both formats null just log.
                        if (mediaWriter.fileName == null) {
                            Log.e("Handoff-MediaWriter", "no set the storage path of media");
                        } else if (mediaWriter.videoFormat != null || mediaWriter.audioFormat != null) {
                            mediaWriter.outputPath = mediaWriter.createFileName();
                            mediaWriter.outputPath = mediaWriter.createFileName();
                            // The output file is the directory, a separator and the generated
                            // name; if creating it fails the error is logged and the muxer is
                            // still tried on the same path.
                            File procFile = new File(mediaWriter.fileName + File.separator + mediaWriter.outputPath);
                            if (!procFile.exists()) {
                                try {
                                    procFile.createNewFile();
                                } catch (IOException e) {
                                    Log.e("Handoff-MediaWriter", TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("createNewFile IOException e:")));
                                } catch (SecurityException e) {
                                    Log.e("Handoff-MediaWriter", TextHelper.startBuilder("createNewFile SecurityException e:").append(e.getMessage()).toString());
                                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                                    Log.e("Handoff-MediaWriter", TextHelper.startBuilder("createNewFile Exception e:").append(e.getMessage()).toString());
                                }
                            }
                            try {
                                mediaWriter.muxer = new MediaMuxer(mediaWriter.fileName + File.separator + mediaWriter.outputPath, 0);
                            } catch (IOException e) {
                                mediaWriter.muxer = null;
                                Log.e("Handoff-MediaWriter", TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("Failed to create MediaMuxer IOException e:")));
                            } catch (IllegalArgumentException e) {
                                mediaWriter.muxer = null;
                                Log.e("Handoff-MediaWriter", TextHelper.startBuilder("Failed to create MediaMuxer IllegalArgumentException e:").append(e.getMessage()).toString());
                            } catch (IndexOutOfBoundsException e) {
                                mediaWriter.muxer = null;
                                Log.e("Handoff-MediaWriter", TextHelper.startBuilder("Faileed to create MediaMuxer Exception e:").append(e.getMessage()).toString());
                            }
                            if (mediaWriter.muxer == null) {
                                Log.e("Handoff-MediaWriter", "MediaMuxer is null");
                                muxerStarted = false;
                            } else {
                                // Tracks are added before start, as MediaMuxer requires, and the
                                // returned indexes are kept for writing samples; a null format
                                // adds no track.
                                if (mediaWriter.videoFormat != null) {
                                    mediaWriter.videoTrackIndex = mediaWriter.muxer.addTrack(mediaWriter.videoFormat);
                                }
                                if (mediaWriter.audioFormat != null) {
                                    mediaWriter.audioTrackIndex = mediaWriter.muxer.addTrack(mediaWriter.audioFormat);
                                }
                                try {
                                    // A failed start drops the muxer, so no write thread is made
                                    // for it.
                                    mediaWriter.muxer.start();
                                } catch (IllegalStateException e) {
                                    mediaWriter.muxer = null;
                                    Log.e("Handoff-MediaWriter", TextHelper.startBuilder("Failed to start the MediaMuxer IllegalStateException e:").append(e.getMessage()).toString());
                                    muxerStarted = false;
                                }
                                // The write thread and its handler are made once; a later start
                                // reuses a thread that still exists.
                                if (muxerStarted && mediaWriter.handlerThread == null) {
                                    mediaWriter.handlerThread = new HandlerThread("write-mp4-file");
                                    mediaWriter.handlerThread.setUncaughtExceptionHandler(new MuxerExceptionLogger());
                                    mediaWriter.handlerThread.start();
                                    mediaWriter.handler = new Handler(mediaWriter.handlerThread.getLooper());
                                }
                            }
                        } else {
                            Log.e("Handoff-MediaWriter", "start mVideoFormat == null && mAudioFormat == null");
                        }
                        // Each buffer thread is made and started only when absent, with its own
                        // handler for uncaught exceptions.
                        if (vp.putBufferThread == null) {
                            vp.putBufferThread = vp.new PutBufferThread();
                            vp.putBufferThread.setUncaughtExceptionHandler(new VideoPlayerExceptionLogger());
                            vp.putBufferThread.start();
                        }
                        if (vp.getBufferThread == null) {
                            vp.getBufferThread = vp.new GetBufferThread();
                            vp.getBufferThread.setUncaughtExceptionHandler(new VideoPlayerErrorLogger());
                            vp.getBufferThread.start();
                        }
                    }
                }

                // Size comes from the stream when infoLength is non-zero, else a 1920 by 1080
                // fallback; for example a stream reporting 1280 by 720 gives the processor width
                // 1280 and height 720.
                if (mp4Provider.size == null) {
                    mp4Provider.size = new Point();
                }
                if (mp4Provider.player.videoParams.infoLength != 0) {
                    mp4Provider.size.x = mp4Provider.player.videoParams.width;
                    mp4Provider.size.y = mp4Provider.player.videoParams.height;
                } else {
                    mp4Provider.size.x = 1920;
                    mp4Provider.size.y = 1080;
                }
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("Provider Opened . data size (x,y)= ").append(mp4Provider.size.x).append("/"), mp4Provider.size.y, "handoff - videoSurfaceProcessor");
                // A zero or negative size releases EGL and leaves the processor's width and height
                // as they were.
                if (mp4Provider.size.x <= 0 || mp4Provider.size.y <= 0) {
                    processor.releaseEgl(processor.eglHelper);
                } else {
                    processor.width = mp4Provider.size.x;
                    processor.height = mp4Provider.size.y;
                }
            }
        }
        // videoSourceFlag becomes 1 only with a positive size and a provider; otherwise the method
        // ends with no frame loop.
        int videoSourceFlag = 0;
        if (processor.width <= 0 || processor.height <= 0) {
            Log.e("handoff - videoSurfaceProcessor", "video source return inaccurate size to SurfaceTextureActuator");
        } else if (processor.provider != null) {
            videoSourceFlag = 1;
        } else {
            Log.e("handoff - videoSurfaceProcessor", "mProvider is null");
        }
        if (videoSourceFlag != 0) {
            // The renderer is created once with no connection callback, then reset, closed and
            // sized to the processor's width and height before the loop.
            if (processor.glRenderer == null) {
                processor.glRenderer = new HandoffMediaController((ConnectionCallback) null);
            }
            processor.glRenderer.resetFilterVertices();
            processor.glRenderer.onClosed();
            HandoffMediaController renderer = processor.glRenderer;
            renderer.onEvent(processor.width, processor.height);
            Objects.requireNonNull(processor.provider);
            renderer.resetFilterVertices();
            // One FrameParams object is filled once and mutated on each dispatch, so receivers see
            // the same instance every time.
            FrameParams frameParams = new FrameParams();
            LogUtils.logInfo("handoff - videoSurfaceProcessor", "start setRbParams");
            frameParams.eglHelper = processor.eglHelper;
            frameParams.width = processor.width;
            frameParams.height = processor.height;
            frameParams.endOfStream = false;
            Thread.currentThread().getId();
            // startTime is the base for the frame-rate limit; it moves only when a frame passes
            // that limit.
            processor.startTime = System.currentTimeMillis();
            // One offscreen frame is reused for every drawn frame and bound to the processor's
            // size each time.
            OffscreenFrame offscreenFrame = new OffscreenFrame();
            // The outer loop only restarts the inner one with showFlag cleared after a
            // latched-only frame; the method leaves only through the return below.
            while (true) {
                // A drawn frame sets showFlag; the next frame is only latched and resets it.
                boolean showFlag = false;
                while (true) {
                    FrameBuffer provider = processor.provider;
                    // Each pass blocks for one permit; an interrupt is logged and the pass goes on
                    // without a permit.
                    if (provider.semaphore != null) {
                        try {
                            provider.semaphore.acquire();
                        } catch (InterruptedException interrupted) {
                            Log.e("Mp4Provider", "InterruptedException");
                        }
                    }
                    // While the provider is open and the processor runs, frames are handled;
                    // otherwise control falls to the shutdown block.
                    if (!provider.isClosed && processor.running) {
                        if (processor.inputSurfaceTexture != null) {
                            // The image is latched before the limit and showFlag checks, so even a
                            // skipped frame updates the texture to the newest image.
                            processor.inputSurfaceTexture.updateTexImage();
                        }
                        boolean shouldYield = false;
                        // Frames arriving within 16 ms of the previous one are skipped.
                        if (DebugFlags.limitFrameRate) {
                            // Example: with startTime 1000, a frame at 1010 is 10 ms later and
                            // skipped with startTime kept; a frame at 1020 is 20 ms later, passes,
                            // and sets startTime to 1020.
                            long targetFrameTime = System.currentTimeMillis();
                            if (targetFrameTime - processor.startTime < 16) {
                                LogUtils.checkModuleLoggable("handoff - videoSurfaceProcessor");
                                shouldYield = true;
                            } else {
                                processor.startTime = targetFrameTime;
                            }
                        }
                        if (shouldYield) {
                            continue;
                        }
                        SinkLogHelper.logStringAndFlag("isShowFlag : ", showFlag, "handoff - videoSurfaceProcessor");
                        if (showFlag) {
                            break;
                        }
                        if (processor.inputSurfaceTexture != null) {
                            // The texture's transform matrix is copied into the filter before
                            // drawing; this cast needs the renderer's delegate to be a
                            // TextureFilter.
                            processor.inputSurfaceTexture.getTransformMatrix(((TextureFilter) processor.glRenderer.delegate).transformMatrix);
                            // The input texture is drawn into the offscreen frame at the full
                            // processor size through onStateChanged.
                            offscreenFrame.bind(processor.width, processor.height);
                            GLES20.glViewport(0, 0, processor.width, processor.height);
                            processor.glRenderer.onStateChanged(processor.inputTextureId);
                            int[] frameIds = offscreenFrame.ids;
                            if (frameIds != null) {
                                // After drawing, the framebuffer at index 3 of the frame's ids is
                                // bound, while index 1 is the texture handed to the callback.
                                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameIds[3]);
                            }
                            LogUtils.logInfo("handoff - videoSurfaceProcessor", "start setRbTimeParams");
                            // With no callback the frame is still drawn but not passed on.
                            if (processor.callback != null) {
                                // textureId is -1 when offscreenFrame holds no frame buffer yet.
                                frameParams.textureId = frameIds != null ? frameIds[1] : -1;
                                TextHelper.logDebugBuilderLong(TextHelper.startBuilder("mProvider.getTimeStamp() : "), processor.provider.decoderPts, "handoff - videoSurfaceProcessor");
                                LogUtils.logInfo("handoff - videoSurfaceProcessor", TextHelper.startBuilder("mInputSurfaceTexture.getTimestamp() : ").append(processor.inputSurfaceTexture.getTimestamp()).toString());
                                processor.callback.dispatch(frameParams);
                            }
                        }
                        // Marks this frame as drawn, so the next latched frame breaks to the outer
                        // loop and is not drawn.
                        showFlag = true;
                        continue;
                    }
                    // Shutdown runs under the shared lock: a final dispatch with endOfStream set,
                    // the renderer's onStart, then EGL release; with no callback the task returns
                    // without these steps.
                    synchronized (VideoProcessor.LOCK) {
                        FrameCallbacks callback = processor.callback;
                        if (callback != null) {
                            frameParams.endOfStream = true;
                            callback.dispatch(frameParams);
                            processor.glRenderer.onStart();
                            processor.releaseEgl(processor.eglHelper);
                            LogUtils.logInfo("handoff - videoSurfaceProcessor", "gl thread exit");
                        }
                        return;
                    }
                }
            }
        }
    }
}
