/*
 * Reads a table from a ByteBuffer through its vtable. init finds the vtable by subtracting the int
 * stored at the table offset from that offset, then reads the vtable length from the first short
 * there. A null buffer zeroes every position, so each lookup returns 0. The constructor also fills
 * app.device.HandoffUtils.instance when it is null.
 */
package app.rentatia;

import java.nio.ByteBuffer;

public class FlatTable {
    public int offset;
    public ByteBuffer buffer;
    public int tableStart;
    public int vtableLength;

    public FlatTable() {
        if (app.device.HandoffUtils.instance == null) {
            app.device.HandoffUtils.instance = new app.device.HandoffUtils();
        }
    }

    public final void init(int offset, ByteBuffer buffer) {
        this.buffer = buffer;
        if (buffer != null) {
            this.offset = offset;
            int vtableOffset = offset - buffer.getInt(offset);
            this.tableStart = vtableOffset;
            this.vtableLength = this.buffer.getShort(vtableOffset);
        } else {
            this.offset = 0;
            this.tableStart = 0;
            this.vtableLength = 0;
        }
    }

    /**
     * index is a byte offset into the vtable. An index at or past the vtable length returns 0
     * instead of reading the buffer.
     */
    public final int getFieldOffset(int index) {
        if (index < this.vtableLength) {
            return this.buffer.getShort(this.tableStart + index);
        }
        return 0;
    }
}
