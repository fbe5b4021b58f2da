package app.handoff.video;

import android.opengl.EGL14;

/**
 * Attribute list for eglChooseConfig: an RGBA8888 window config of the given renderable type
 * (4 = EGL_OPENGL_ES2_BIT). keepConfig says whether the chosen config is stored in the EGL holder.
 */
public final class EglConfigChooser {
    public int renderableType = 4;
    public boolean keepConfig;

    public int[] buildAttributes() {
        return new int[]{
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, renderableType,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_NONE
        };
    }
}
