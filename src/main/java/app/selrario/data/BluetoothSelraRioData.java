/*
 * Builds Bluetooth announcement records from one of two sources: an NFC tag payload with the
 * Intent that launched it, or a parsed MessageData. Each record adds the Bluetooth MAC to the base
 * type and name. Each factory checks its inputs in turn. At the first missing or malformed field
 * it logs and returns an empty Optional, so callers get either a fully populated record or
 * nothing.
 */
package app.selrario.data;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.Optional;

import app.handoff12.OneHopNfcData;
import app.device.HandoffUtils;

import util.LogUtils;
import util.MessageData;

/**
 * 语音播报数据
 */
public final class BluetoothSelraRioData extends BaseSelraRioData {
    private static final String TAG = "handoff-SelraRio-BluetoothSelraRioData";

    private String mBtMacAddress;

    public BluetoothSelraRioData(String deviceType, String deviceName, String btMacAddress) {
        super(deviceType, deviceName);

        mBtMacAddress = btMacAddress;
    }

    /**
     * The MAC must pass the platform's colon-separated address format check, and the device type
     * comes from the tag. The display name comes from the Intent's headsetname extra rather than
     * from the tag.
     */
    public static Optional<BluetoothSelraRioData> createSelraRioData(OneHopNfcData oneHopNfcData,
                                                                       Intent intent) {
        if (oneHopNfcData == null) {
            Log.e(TAG,
                    "OnehopNfcData is invalid.");
            return Optional.empty();
        }

        String btMacAddress = oneHopNfcData.getBtMacAddress();
        if (!BluetoothAdapter.checkBluetoothAddress(btMacAddress)) {
            Log.e(TAG,
                    "BtMacAddress is invalid.");
            return Optional.empty();
        }

        String deviceType = oneHopNfcData.getDeviceType();
        if (TextUtils.isEmpty(deviceType)) {
            Log.e(TAG,
                    "DeviceType is invalid.");
            return Optional.empty();
        }

        String deviceName = intent.getStringExtra("headsetname");
        if (TextUtils.isEmpty(deviceName)) {
            Log.w(TAG,
                    "HeadSetName is empty.");
            return Optional.empty();
        }

        return Optional.of(new BluetoothSelraRioData(deviceType, deviceName, btMacAddress));
    }

    /**
     * Here the device name is the message's decoded string, which is not checked for emptiness.
     * The MAC parsed from the message is only required to be non-empty; its format is not checked,
     * unlike in the NFC factory.
     */
    public static Optional<BluetoothSelraRioData> createSelraRioData(MessageData messageData) {
        if (messageData == null) {
            Log.e(TAG,
                    "HiDotData is invalid.");
            return Optional.empty();
        }

        String deviceType = HandoffUtils.parseDeviceType(messageData);
        if (TextUtils.isEmpty(deviceType)) {
            Log.e(TAG,
                    "DeviceType is invalid.");
            return Optional.empty();
        }

        String btMacAddress = HandoffUtils.parseBtMac(messageData.getExtraBytes(3));
        if (TextUtils.isEmpty(btMacAddress)) {
            Log.e(TAG, "invalid mac");
            return Optional.empty();
        }

        LogUtils.logInfo(TAG,
                new StringBuilder()
                        .append("DeviceType: ")
                        .append(deviceType)
                        .append(" DeviceName: ")
                        .append(messageData.getDecodedString())
                        .toString());

        return Optional.of(new BluetoothSelraRioData(deviceType, messageData.getDecodedString(),
                btMacAddress));
    }

    public String getBtMacAddress() {
        return mBtMacAddress;
    }
}
