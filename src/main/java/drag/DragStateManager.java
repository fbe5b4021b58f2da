package drag;

import util.LogUtils;

/**
 * Whether a drag between phone and PC is under way; the listener is told of changes.
 */
public final class DragStateManager {
    private static final String TAG = "DragStateManager";

    public static volatile DragStateListener listener;

    private static volatile boolean dragging = false;

    private DragStateManager() {
    }

    public static void setDragging(boolean isDragging) {
        dragging = isDragging;
        DragStateListener current = listener;
        if (current != null) {
            if (isDragging) {
                current.onDragStart();
            } else {
                current.onDragEnd();
            }
        }
    }

    public static boolean isDragging() {
        return dragging;
    }

    /**
     * Forgets the drag state and the listener, when share screen stops.
     */
    public static void reset() {
        LogUtils.logInfo(TAG, "reset");
        dragging = false;
        listener = null;
    }
}
