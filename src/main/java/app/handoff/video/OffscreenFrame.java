package app.handoff.video;

import android.opengl.GLES20;

/**
 * Off-screen frame buffer the GL thread draws each decoded frame into, so the frame callbacks get
 * it as a plain 2D texture. ids holds {frame buffer, texture, width, window frame buffer (0)}; it
 * is null until the first bind.
 */
public final class OffscreenFrame {
    public int[] ids;

    private int height;

    /**
     * Creates the frame buffer on first use (or when the size changes) and binds it.
     */
    public void bind(int width, int height) {
        if (ids == null || ids[2] != width || this.height != height) {
            release();
            int[] frameBuffer = new int[1];
            int[] texture = new int[1];
            GLES20.glGenFramebuffers(1, frameBuffer, 0);
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                texture[0], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            ids = new int[]{frameBuffer[0], texture[0], width, 0};
            this.height = height;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
    }

    public void release() {
        if (ids != null) {
            GLES20.glDeleteFramebuffers(1, new int[]{ids[0]}, 0);
            GLES20.glDeleteTextures(1, new int[]{ids[1]}, 0);
            ids = null;
        }
    }
}
