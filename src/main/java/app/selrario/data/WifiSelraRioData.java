/*
 * Builds Wi-Fi announcement records from either a parsed MessageData or an NFC tag payload with
 * its launching Intent. Each record combines the name and type with a derived device ID and a safe
 * token. Both factories validate name, MAC, type and token in turn, logging and returning an empty
 * Optional at the first failure. The device ID is built from the raw ID bytes and the MAC, and the
 * token is set on the new instance after construction because the constructor does not take it.
 */
package app.selrario.data;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.Optional;

import app.handoff12.OneHopNfcData;
import app.device.HandoffUtils;

import util.CommUtils;
import util.LogUtils;
import util.MessageData;

/**
 * 语音播报数据
 */
public final class WifiSelraRioData extends BaseSelraRioData {
    private static final String TAG = "handoff-WifiSelraRio-data";

    private String mDeviceId;

    private String mSafeToken;

    /**
     * Parameter order is name, ID, type, the reverse of the base constructor's type-then-name, so
     * callers must pass arguments in this order.
     */
    public WifiSelraRioData(String deviceName, String deviceId, String deviceType) {
        super(deviceType, deviceName);

        mDeviceId = deviceId;
    }

    public static Optional<WifiSelraRioData> createSelraRioData(MessageData messageData) {
        if (messageData == null) {
            Log.e(TAG,
                    "HiDotData is null.");
            return Optional.empty();
        }

        String deviceName = messageData.getDecodedString();
        if (TextUtils.isEmpty(deviceName)) {
            Log.w(TAG, "HeadSetName is empty");
            return Optional.empty();
        }

        // An address that fails the format check is cleared to an empty string, so the empty check
        // below rejects it as well as a missing one.
        String btMacAddress = HandoffUtils.parseBtMac(messageData.getExtraBytes(3));
        if (!BluetoothAdapter.checkBluetoothAddress(btMacAddress)) {
            Log.e(TAG,
                    "BtMacAddress is invalid.");
            btMacAddress = "";
        }
        if (TextUtils.isEmpty(btMacAddress)) {
            return Optional.empty();
        }

        String deviceType = HandoffUtils.parseDeviceType(messageData);
        if (TextUtils.isEmpty(deviceType)) {
            Log.e(TAG,
                    "DeviceType is invalid.");
            return Optional.empty();
        }

        String safeToken = CommUtils.bytesToUtf8String(messageData.getExtraBytes(2));
        if (TextUtils.isEmpty(safeToken)) {
            Log.e(TAG,
                    "SafeToken is invalid");
            return Optional.empty();
        }

        LogUtils.logInfo(TAG,
                new StringBuilder()
                        .append("DeviceType ")
                        .append(deviceType)
                        .append(" HeadSetName ")
                        .append(deviceName)
                        .toString());

        // The ID bytes come from the message's main data. If fewer than four bytes are present the
        // ID is an empty string, but the record is still built.
        String deviceId = buildDeviceId(messageData.getData(), btMacAddress);

        WifiSelraRioData data = new WifiSelraRioData(deviceName, deviceId, deviceType);

        data.mSafeToken = safeToken;
        return Optional.of(data);
    }

    public static Optional<WifiSelraRioData> createSelraRioData(OneHopNfcData oneHopNfcData, Intent intent) {
        if (oneHopNfcData == null || intent == null) {
            Log.e(TAG, "Error input.");
            return Optional.empty();
        }

        String deviceName = intent.getStringExtra("headsetname");
        if (TextUtils.isEmpty(deviceName)) {
            Log.w(TAG, "HeadSetName is empty.");
            return Optional.empty();
        }

        LogUtils.logInfo(TAG,
                new StringBuilder()
                        .append("HeadSetName ")
                        .append(deviceName)
                        .toString());

        String btMacAddress = oneHopNfcData.getBtMacAddress();
        if (!BluetoothAdapter.checkBluetoothAddress(btMacAddress)) {
            Log.e(TAG, "BtMacAddress is invalid.");
            return Optional.empty();
        }

        String deviceType = oneHopNfcData.getDeviceType();
        if (TextUtils.isEmpty(deviceType)) {
            Log.e(TAG,
                    "ProductId is invalid.");
            return Optional.empty();
        }

        LogUtils.logInfo(TAG,
                new StringBuilder()
                        .append("DeviceType ")
                        .append(deviceType)
                        .toString());

        String deviceId = buildDeviceId(oneHopNfcData.getDeviceId(), btMacAddress);

        // An empty security code becomes an empty token, which the next check rejects.
        byte[] secCode = oneHopNfcData.getSecCode();
        String safeToken;
        if (secCode.length == 0) {
            Log.e(TAG, "SafeToken is empty.");
            safeToken = "";
        } else {
            safeToken = CommUtils.bytesToUtf8String(secCode);
        }

        if (TextUtils.isEmpty(safeToken)) {
            Log.e(TAG, "SafeToken is invalid.");
            return Optional.empty();
        }

        WifiSelraRioData data = new WifiSelraRioData(deviceName, deviceId, deviceType);
        data.mSafeToken = safeToken;

        return Optional.of(data);
    }

    /**
     * Concatenates the UTF-8 text of the ID bytes with the MAC, minus its colons and its first
     * four hex digits. For example, bytes reading "AB12" and MAC AA:BB:CC:DD:EE:FF give "AB12" +
     * "CCDDEEFF" = "AB12CCDDEEFF". Inputs shorter than four bytes give an empty string.
     */
    public static String buildDeviceId(byte[] bytes, String btMacAddress) {
        if (bytes.length < 4) {
            return "";
        }

        return CommUtils.bytesToUtf8String(bytes)
                + btMacAddress.replace(":", "").substring(4);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getSafeToken() {
        return mSafeToken;
    }
}
