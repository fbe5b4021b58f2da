package app.garnetor;

/**
 * Plain mutable holder with no validation; port and state default to 0.
 */
public final class DeviceInfo2 {
    public String name;

    /** The device's id from its profile (the PC's udid). */
    public String deviceId;

    public String address;
    public int port;
    public int state;
}
