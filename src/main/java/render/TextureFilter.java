/*
 * Renders an external OES texture as a quad through one shader program, either to the bound
 * surface or into an offscreen RGBA texture. Calls need an order. init builds the program and
 * looks up its attribute and uniform handles. resize sets width and height and allocates the frame
 * buffer, and drawToTexture needs both. draw does the actual drawing, and drawToTexture wraps it
 * in a frame buffer bind. destroy frees the GL objects that resize and init created.
 */
package render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import util.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL ES 2.0 filter of the video renderer: draws an external (camera or decoder) texture as a
 * full quad, either straight to the current surface or into its own frame buffer texture.
 * Every method must run on the thread that owns the GL context.
 */
public final class TextureFilter {
    private static final String TAG = "handoff - TextureFilter";

    /**
     * Passes each position through unchanged. Each texture coordinate is multiplied by uTexMatrix,
     * so the transform of the input surface is applied per vertex; only xy of the result is used.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";

    /**
     * samplerExternalOES needs the extension line to come first. It is also why draw binds the
     * input to GL_TEXTURE_EXTERNAL_OES instead of GL_TEXTURE_2D.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Corners in the order of the vertices: top-left, bottom-left, top-right, bottom-right.
     */
    private static final float[] TEXTURE_COORDS = {0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f};

    /**
     * Texture transform of the input surface; identity until the caller fills it.
     */
    public final float[] transformMatrix = new float[16];

    /**
     * Covers all of clip space, from -1 to 1 on both axes. The corner order matches
     * TEXTURE_COORDS, so (-1, 1) pairs with (0, 1), and so on.
     */
    private FloatBuffer vertexBuffer = toBuffer(new float[]{-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f});

    private final FloatBuffer texCoordBuffer = toBuffer(TEXTURE_COORDS);

    private int program;

    private int positionHandle;

    private int texCoordHandle;

    private int texMatrixHandle;

    private int textureHandle;

    private int width;

    private int height;

    /**
     * Holds the GL name of the frame buffer; 0 means none is allocated, which releaseFrameBuffer
     * checks before deleting.
     */
    private final int[] frameBuffer = new int[1];

    private final int[] frameTexture = new int[1];

    public TextureFilter() {
        Matrix.setIdentityM(transformMatrix, 0);
    }

    private static FloatBuffer toBuffer(float[] values) {
        // Each float takes 4 bytes, and GL reads direct buffers in native byte order. position(0)
        // lets the attribute pointer read from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // On failure the info log is written and the shader is deleted, and 0 is returned.
        if (compiled[0] == 0) {
            Log.e(TAG, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Builds the shader program.
     */
    public void init() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Deleting after linking only marks the shaders. They stay attached and usable until the
        // program is deleted in destroy.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix");
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
        LogUtils.logInfo(TAG, "init program: " + program);
    }

    /**
     * Sets the output size and rebuilds the frame buffer texture of that size.
     */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        // Frees the previous frame buffer and texture first, so a repeated resize replaces them
        // instead of keeping the old ones allocated.
        releaseFrameBuffer();
        GLES20.glGenTextures(1, frameTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
        // Null data allocates width × height RGBA storage without filling it; the draw in
        // drawToTexture writes the pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                frameTexture[0], 0);
        // Unbinds both objects so that later draw calls go to the default surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Replaces the quad corners (x, y pairs in clip space, same order as the texture corners).
     */
    public void setVertices(float[] vertices) {
        vertexBuffer = toBuffer(vertices);
    }

    /**
     * Draws the external texture to the current surface.
     */
    public void draw(int texture) {
        GLES20.glUseProgram(program);
        vertexBuffer.position(0);
        // Each vertex has 2 floats, x and y. A stride of 0 means the values are tightly packed.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, transformMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        // Points the sampler at texture unit 0, the unit activated just above.
        GLES20.glUniform1i(textureHandle, 0);
        // Four vertices in a triangle strip form two triangles that fill the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Draws the external texture into the frame buffer and returns the frame buffer's texture.
     */
    public int drawToTexture(int texture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        // The viewport is left at the frame buffer size after this call. A caller that then draws
        // to the surface must set the viewport again.
        GLES20.glViewport(0, 0, width, height);
        draw(texture);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameTexture[0];
    }

    private void releaseFrameBuffer() {
        if (frameBuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            frameBuffer[0] = 0;
        }
        if (frameTexture[0] != 0) {
            GLES20.glDeleteTextures(1, frameTexture, 0);
            frameTexture[0] = 0;
        }
    }

    /**
     * Releases the program and the frame buffer.
     */
    public void destroy() {
        releaseFrameBuffer();
        // program is 0 when init never ran or destroy already ran, so a second destroy does
        // nothing.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
