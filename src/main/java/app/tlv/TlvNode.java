/*
 * One parsed tag-length-value entry; plain tags keep raw bytes in value, high-bit tags keep nested
 * entries in children.
 */
package app.tlv;

import java.util.List;

public final class TlvNode {
    public int tag;
    public int length;
    public byte[] value;
    public List<TlvNode> children;
    public TlvNode(int tag, int length, byte[] value, List<TlvNode> children) {
        this.tag = tag;
        this.length = length;
        this.value = value;
        this.children = children;
    }
}
