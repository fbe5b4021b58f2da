/*
 * Base for messages that serialize themselves into a MessageBuffer under a numeric type.
 */
package app.parcel;

public abstract class Packable {
    public int messageType;

    public interface Unpacker<T extends Packable> {
        T unpack(MessageBuffer buf);
    }

    public abstract void write(MessageBuffer buf);
}
