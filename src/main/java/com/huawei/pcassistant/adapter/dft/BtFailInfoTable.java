/*
 * Translates a raw Bluetooth error code into a reason key and a numeric fail code, using two
 * static lookup tables that are filled once when the class loads. Both tables hold the same 17
 * codes, so any code that has a reason key also has a numeric code, and each lookup falls back to
 * a default for an unlisted code.
 */
package com.huawei.pcassistant.adapter.dft;

import java.util.HashMap;

/**
 * 蓝牙错误原因映射表
 */
public final class BtFailInfoTable extends FailInfoTable {
    /**
     * Reason keys by raw code. Several codes share one key; for example, 5, 9 and 13 all give
     * "resetLocalBluetooth". The map is a raw HashMap, so keys are boxed Integers and values are
     * read back with a cast.
     */
    public static HashMap btFailMessages = new HashMap(50);
    /**
     * Numeric fail codes by raw code, grouped the same way as the reason keys. Every
     * "resetLocalBluetooth" code maps to 22, every "resetPeerBluetooth" code to 23, and 35
     * ("resetBothBluetooth") to 24.
     */
    public static HashMap btFailCodes = new HashMap(50);

    static {
        btFailMessages.put(4, "closeDeviceAndCheckBtEnable");
        btFailMessages.put(8, "resetLocalBluetoothAndCloseDeivce");
        btFailMessages.put(5, "resetLocalBluetooth");
        btFailMessages.put(9, "resetLocalBluetooth");
        btFailMessages.put(13, "resetLocalBluetooth");
        btFailMessages.put(15, "resetLocalBluetooth");
        btFailMessages.put(16, "resetLocalBluetooth");
        btFailMessages.put(42, "resetLocalBluetooth");
        btFailMessages.put(58, "resetLocalBluetooth");
        btFailMessages.put(62, "resetLocalBluetooth");
        btFailMessages.put(82, "resetLocalBluetooth");
        btFailMessages.put(85, "resetLocalBluetooth");
        btFailMessages.put(20, "resetPeerBluetooth");
        btFailMessages.put(34, "resetPeerBluetooth");
        btFailMessages.put(56, "resetPeerBluetooth");
        btFailMessages.put(83, "resetPeerBluetooth");
        btFailMessages.put(35, "resetBothBluetooth");

        btFailCodes.put(4, 16);
        btFailCodes.put(8, 25);
        btFailCodes.put(5, 22);
        btFailCodes.put(9, 22);
        btFailCodes.put(13, 22);
        btFailCodes.put(15, 22);
        btFailCodes.put(16, 22);
        btFailCodes.put(42, 22);
        btFailCodes.put(58, 22);
        btFailCodes.put(62, 22);
        btFailCodes.put(82, 22);
        btFailCodes.put(85, 22);
        btFailCodes.put(20, 23);
        btFailCodes.put(34, 23);
        btFailCodes.put(56, 23);
        btFailCodes.put(83, 23);
        btFailCodes.put(35, 24);
    }

    @Override
    public String getFailMessage(int errorCode) {
        // An unlisted code, such as 7, gives "bluetoothConnFail". That is the string
        // ConnectFailInfo.findBy resolves to ERRORCODE_BT_CONNECT_FAIL.
        return (String) btFailMessages.getOrDefault(errorCode, "bluetoothConnFail");
    }

    @Override
    public int getFailCode(int errorCode, int garnetorFailCode) {
        // An unlisted code returns garnetorFailCode unchanged. For example, getFailCode(7, 99) gives
        // 99.
        return (Integer) btFailCodes.getOrDefault(errorCode, garnetorFailCode);
    }
}
