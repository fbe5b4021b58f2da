package deviceinfo;

/**
 * A trusted device entry as the device list shows it; deleting it removes the device's pairing.
 */
public final class DeviceAppDetail {
    private final String deviceId;

    public DeviceAppDetail(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
