package frame;

/**
 * One slot of the CMTP frame table, indexed by frame sequence number: the frame's data size and
 * the slot's value. A null value given to the constructor stands for the slot's default, an empty
 * data holder, so every slot the receiver sets up takes a frame.
 */
public final class FrameSlot {
    public int size;

    public Object value;

    public FrameSlot(int size, Object value) {
        this.size = size;
        this.value = value != null ? value : new byte[0];
    }
}
