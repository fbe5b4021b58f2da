/*
 * Holds static Bluetooth identifiers built from UUID strings: one named BluetoothAccepter and two
 * HandoffBtConnector objects, plus one shared BleUuids instance that is created lazily.
 */
package app.ble;

import handoff10.BluetoothAccepter;
import handoff10.HandoffBtConnector;

public final class BleUuids {

    public static BluetoothAccepter bluetoothSecure = new BluetoothAccepter("F959A6A0-A895-499D-8C90-F9237D6EE564",
            "BluetoothSecure");

    public static HandoffBtConnector uuidFe37 = new HandoffBtConnector("0000FE37-0000-1000-8000-00805F9B34FB");

    public static HandoffBtConnector uuidA849 = new HandoffBtConnector("A84961C7-82CB-4712-A98E-879CCEA822E2");

    public static BleUuids instance;

    /**
     * Synchronized so that concurrent first calls still create just one instance.
     */
    public static synchronized BleUuids getInstance() {
        if (instance == null) {
            instance = new BleUuids();
        }
        return instance;
    }
}
