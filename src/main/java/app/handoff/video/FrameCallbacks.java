package app.handoff.video;

import java.util.List;

/**
 * The callbacks of a VideoProcessor: each rendered frame (and the final end-of-stream frame) goes
 * to every callback in the list, on the GL thread.
 */
public final class FrameCallbacks {
    /**
     * Created by the owner that adds the first callback; null means no callback yet.
     */
    public List<FrameCallback> callbacks;

    public interface FrameCallback {
        void onFrame(FrameParams params);
    }

    public void dispatch(FrameParams params) {
        List<FrameCallback> list = callbacks;
        if (list == null) {
            return;
        }
        for (FrameCallback callback : list) {
            callback.onFrame(params);
        }
    }
}
