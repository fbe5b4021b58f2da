package egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * EGL state of the video surface processor: the display (opened and initialised here), and the
 * config, context and window surface that ProcessorTask fills in. VideoProcessor.releaseEgl tears
 * them down.
 */
public final class BaseStore {
    private static final String TAG = "handoff - videoEglHelper";

    public final int kind;
    public Object display;
    public EGLConfig config;
    public EGLContext context;
    public EGLSurface surface;

    /**
     * Opens and initialises the default EGL display; kind is the holder's purpose (5 for the
     * video processor) and extra is unused.
     */
    public BaseStore(int kind, Object extra) {
        this.kind = kind;
        EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            Log.e(TAG, "eglInitialize failed : " + EGL14.eglGetError());
        }
        this.display = eglDisplay;
    }

    /** A window surface on the given native window (a Surface or SurfaceTexture) with the chosen config. */
    public EGLSurface createWindowSurface(Object nativeWindow) {
        return EGL14.eglCreateWindowSurface((EGLDisplay) display, config, nativeWindow, new int[]{EGL14.EGL_NONE}, 0);
    }
}
