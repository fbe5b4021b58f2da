// Stand-in for the phone's hidden framework class android.bluetooth.BluetoothAdapterEx (not available off the phone): vendor Bluetooth adapter extras.
package android.bluetooth;

public class BluetoothAdapterEx {
    /** Adds a device to the pairing white list; without the vendor Bluetooth stack nothing is added. */
    public static boolean addPairWhiteList(String address) {
        return false;
    }
}
