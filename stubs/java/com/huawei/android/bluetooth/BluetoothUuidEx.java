// Stand-in for the vendor framework class com.huawei.android.bluetooth.BluetoothUuidEx (not available off the phone): Bluetooth UUID helpers.
package com.huawei.android.bluetooth;

import android.os.ParcelUuid;

public class BluetoothUuidEx {
    public static boolean isUuidPresent(ParcelUuid[] uuids, ParcelUuid uuid) {
        if (uuids == null || uuid == null) {
            return false;
        }
        for (ParcelUuid item : uuids) {
            if (uuid.equals(item)) {
                return true;
            }
        }
        return false;
    }
}
