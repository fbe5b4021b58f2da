/*
 * Holds the state a ProcessorTask run shares with its users: EGL store, input texture, frame size,
 * renderer, provider and callback, plus releaseEgl for teardown.
 */
package app.handoff.video;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

import egl.BaseStore;

import handoff.share.HandoffMediaController;

public final class VideoProcessor {
    // Guards the shutdown of the GL thread.
    public static final Object LOCK = new Object();
    public boolean running = false;
    public FrameBuffer provider;
    public HandoffMediaController glRenderer;
    public FrameCallbacks callback = new FrameCallbacks();
    public BaseStore eglHelper;
    public SurfaceTexture inputSurfaceTexture;
    public int inputTextureId;
    public long startTime;
    public int width;
    public int height;

    /**
     * Clears running so the frame loop exits, then unbinds the current context, destroys it and
     * terminates the stored display.
     */
    public final void releaseEgl(BaseStore baseStore) {
        running = false;
        EGL14.eglMakeCurrent((EGLDisplay) baseStore.display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext((EGLDisplay) baseStore.display, (EGLContext) baseStore.context);
        EGL14.eglTerminate((EGLDisplay) baseStore.display);
    }
}
