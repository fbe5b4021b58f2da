package belnevex;

/**
 * One BelneVex client seen on a device: the device it talks through, the device id it gave in its
 * request, its package and the time it last asked to watch folders. BelneVexChannel drops an entry
 * whose timestamp is more than 35 seconds old.
 */
public final class BelneVexInfo {
    public String deviceId;

    public String requestDeviceId;

    public String packageName;

    public long timestamp;

    public BelneVexInfo(String deviceId, String requestDeviceId, String packageName, long timestamp) {
        this.deviceId = deviceId;
        this.requestDeviceId = requestDeviceId;
        this.packageName = packageName;
        this.timestamp = timestamp;
    }
}
