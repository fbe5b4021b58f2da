package frame;

/**
 * One slot of the CMTP frame table, indexed by frame sequence number: the frame's data size and
 * the slot's value.
 */
public final class FrameSlot {
    public int size;

    public Object value;

    public FrameSlot(int size, Object value) {
        this.size = size;
        this.value = value;
    }
}
