// Stand-in for the phone's hidden framework class android.emcom.OnehopDeviceInfo (not available off the phone): a device seen by the one-hop channel.
package android.emcom;

public class OnehopDeviceInfo {
    public String deviceId;
    public String deviceName;
    public int deviceType;
    public int capabilityBitmapNum;
    public int[] capabilityBitmap;
}
