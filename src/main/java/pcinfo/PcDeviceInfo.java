package pcinfo;

/**
 * What is known of the connected PC: the capability bytes it announced when paired (byte 15 set
 * to 1 means it supports Wi-Fi direct). Null while no PC has announced them.
 */
public final class PcDeviceInfo {
    public static volatile byte[] capabilityBytes;

    private PcDeviceInfo() {
    }
}
