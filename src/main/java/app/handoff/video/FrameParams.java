package app.handoff.video;

import egl.BaseStore;

/**
 * One rendered frame handed to the frame callbacks: the EGL state of the GL thread, the frame
 * size, the texture holding the frame, and whether the stream has ended.
 */
public final class FrameParams {
    public BaseStore eglHelper;
    public int width;
    public int height;
    public int textureId = -1;
    public boolean endOfStream;
}
