/*
 * Called once per frame on the GL thread, onFrame creates the window surface lazily and rebuilds
 * it whenever the surface field points to a different Surface object. It then makes that surface
 * current with the GL thread's context, draws the frame texture with a program compiled on first
 * use, swaps, and restores the GL thread's own surface. windowSurface, windowTarget and program
 * persist across calls and are touched only from onFrame and its helpers.
 */
package app.handoff.video;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import egl.BaseStore;

import util.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Frame callback that shows each rendered frame on the player view's surface: it keeps an EGL
 * window surface on that surface (sharing the GL thread's context), draws the frame texture over
 * the whole view and swaps. The end-of-stream frame releases the window surface.
 */
public final class SurfaceShower implements FrameCallbacks.FrameCallback {
    private static final String TAG = "e";

    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Triangle-strip corners paired index by index with TEX_COORDS: (-1,-1) takes (0,0), (1,-1)
     * takes (1,0), (-1,1) takes (0,1) and (1,1) takes (1,1), so the two triangles cover the whole
     * clip space with the whole texture.
     */
    private static final float[] VERTICES = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    private static final float[] TEX_COORDS = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

    /**
     * Set when the player view starts playing.
     */
    public volatile boolean opened = false;

    /**
     * Cleared when the pipeline is released; no frame is shown after that.
     */
    public volatile boolean isShowing = true;

    /**
     * The player view's surface and its size (the first size seen is kept as the original).
     */
    public volatile Surface surface;
    public boolean isFirstChange = true;
    public int originalWidth;
    public int originalHeight;
    /**
     * Viewport size used by onFrame; while it is 0 the viewport is empty and nothing visible is
     * drawn.
     */
    public volatile int viewWidth;
    public volatile int viewHeight;

    /**
     * windowTarget records the Surface that windowSurface was created on, so a new Surface object
     * is detected by reference comparison.
     */
    private EGLSurface windowSurface;
    private Surface windowTarget;
    /**
     * 0 means not built yet; a failed build stays 0 and is tried again on the next frame.
     */
    private int program;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    @Override
    public void onFrame(FrameParams params) {
        BaseStore egl = params.eglHelper;
        if (egl == null) {
            return;
        }
        if (params.endOfStream) {
            releaseWindow(egl);
            return;
        }
        // Reading the volatile field once means the validity check and the surface creation both
        // use the same Surface, even if the field changes meanwhile.
        Surface target = surface;
        // A textureId below 0, such as the -1 default of FrameParams, means the frame carries no
        // texture to draw.
        if (!opened || !isShowing || target == null || !target.isValid() || params.textureId < 0) {
            return;
        }
        EGLDisplay display = (EGLDisplay) egl.display;
        if (windowSurface == null || windowTarget != target) {
            releaseWindow(egl);
            EGLSurface created = egl.createWindowSurface(target);
            // windowSurface stays null on failure, so the next frame tries to create it again.
            if (created == null || created == EGL14.EGL_NO_SURFACE) {
                Log.e(TAG, "createWindowSurface failed : " + EGL14.eglGetError());
                return;
            }
            windowSurface = created;
            windowTarget = target;
        }
        EGLContext context = egl.context;
        // The GL thread's context is made current on the window surface, so the frame texture can
        // be sampled while drawing to the view.
        if (!EGL14.eglMakeCurrent(display, windowSurface, windowSurface, context)) {
            Log.e(TAG, "eglMakeCurrent failed : " + EGL14.eglGetError());
            return;
        }
        // Binding frame buffer 0 sends drawing to the window surface instead of any off-screen
        // frame buffer, such as OffscreenFrame's, that was left bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawTexture(params.textureId);
        EGL14.eglSwapBuffers(display, windowSurface);
        // Back to the GL thread's own surface for the next frame.
        EGL14.eglMakeCurrent(display, egl.surface, egl.surface, context);
    }

    private void drawTexture(int texture) {
        // The vertex buffers are created together with the program, so they are non-null whenever
        // program is non-zero.
        if (program == 0) {
            program = createProgram();
            if (program == 0) {
                return;
            }
            vertexBuffer = toBuffer(VERTICES);
            texCoordBuffer = toBuffer(TEX_COORDS);
        }
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // glVertexAttribPointer reads from the buffer's current position, so both buffers are
        // rewound before each draw.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Sampler unit 0 matches the GL_TEXTURE0 unit activated above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Does nothing when no window surface exists. Clearing windowTarget as well forces the next
     * shown frame to create a new surface.
     */
    private void releaseWindow(BaseStore egl) {
        if (windowSurface != null) {
            LogUtils.logInfo(TAG, "SurfaceShower release window surface");
            EGL14.eglDestroySurface((EGLDisplay) egl.display, windowSurface);
            windowSurface = null;
            windowTarget = null;
        }
    }

    /**
     * Returns 0 when either shader fails to compile or the program fails to link, and drawTexture
     * then skips the frame.
     */
    private static int createProgram() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int created = GLES20.glCreateProgram();
        GLES20.glAttachShader(created, vertexShader);
        GLES20.glAttachShader(created, fragmentShader);
        GLES20.glLinkProgram(created);
        int[] status = new int[1];
        GLES20.glGetProgramiv(created, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(created));
            GLES20.glDeleteProgram(created);
            return 0;
        }
        return created;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 is GL_FALSE; the failed shader is deleted and 0 is returned to the caller.
        if (status[0] == 0) {
            Log.e(TAG, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static FloatBuffer toBuffer(float[] values) {
        // A direct buffer in native byte order, 4 bytes per float, is needed for GL to read the
        // data; the 8 coordinates take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
