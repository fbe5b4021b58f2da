package app.parcel;

/**
 * The buffer a Packable writes itself into and is unpacked from; ParcelWriter is the one in use.
 */
public interface MessageBuffer {
}
