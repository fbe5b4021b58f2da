package drag;

/**
 * Told when a drag between phone and PC starts or ends. Both default to nothing.
 */
public interface DragStateListener {
    default void onDragStart() {
    }

    default void onDragEnd() {
    }
}
