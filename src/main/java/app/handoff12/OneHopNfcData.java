/*
 * Decodes a device hand-off record, delivered by an NFC tag discovery intent, into a serializable
 * value object. isTargetMimetype screens the intent by checking the tag's cached NDEF records for
 * one of two MIME types. parseNfcData builds an instance from the tag ID and three byte-array
 * extras: a 4-byte device info block, an optional 6-byte MAC and a type-length-value list. Each
 * TLV entry goes through applyTlv, which fills the matching field, and setMacAddress keeps the raw
 * and string MAC forms together. Getters hand out copies of byte arrays and fall back to empty
 * arrays, "", 0 or -1 when a value never arrived.
 */
package app.handoff12;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.util.Log;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import app.onehop.DeviceDataUtils;
import app.device.HandoffUtils;
import app.handoff11.AppLogger;
import app.handoff2.TextHelper;
import util.CommUtils;
import util.HexUtils;
import util.LogUtils;

import java.io.IOException;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Instances are filled by parseNfcData, but applyTlv and setMacAddress are public and overwrite
 * fields in place, so a later call replaces an earlier value of the same kind.
 */
public final class OneHopNfcData implements Serializable {
    public static final int FIELD_LENGTH_DEVICE_ID = 4;
    public static final int FIELD_LENGTH_DEVICE_TYPE = 3;
    public static final int FIELD_LENGTH_SUB_DEVICE_TYPE = 1;
    private static final long serialVersionUID = -4154630995107873879L;
    private static final String TAG = "OnehopNfcData";
    /**
     * Holds the text form of mMacAddr; it stays null until setMacAddress runs, whereas mMacAddr
     * starts as six zero bytes.
     */
    private String mBtMacAddress;
    private String mDeviceBssid;
    private byte[] mDeviceFreq;
    private byte[] mDeviceId;
    private String mDeviceIpAddr;
    private byte mDeviceSubId;
    private byte[] mDeviceTypeId;
    private String mDeviceType;
    private byte[] mFlags;
    private byte[] mMacAddr;
    private byte[] mSecCode;
    private String mUid;
    private byte[] mDeviceName = null;
    private byte[] mDeviceSsid = null;
    private byte[] mDevicePwd = null;
    private byte[] mDevicePort = null;

    /**
     * Preallocates the fixed-size arrays that parseNfcData and setMacAddress copy into, so a fresh
     * object reports a zero MAC, a zero ID and empty IP and BSSID strings rather than null; the
     * TLV-backed arrays stay null until their TLV arrives.
     */
    public OneHopNfcData() {
        this.mMacAddr = new byte[6];
        this.mDeviceId = new byte[4];
        this.mDeviceTypeId = new byte[3];
        this.mDeviceSubId = (byte) 0;
        this.mDeviceIpAddr = "";
        this.mDeviceBssid = "";
        this.mFlags = null;
        this.mSecCode = null;
        this.mDeviceFreq = null;
    }

    public static boolean isTargetMimetype(Intent intent) {
        LogUtils.logInfo(TAG, "enter isTargetMimetype");
        if (intent == null) {
            Log.e(TAG, "intent is null");
            return false;
        }
        Tag tag = (Tag) CollaborationUtils.readParcelableExtra(intent, "android.nfc.extra.TAG");
        if (tag == null) {
            Log.e(TAG, "tag is null");
            return false;
        }
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            Log.e(TAG, "NFC Tag is not ndef format");
            return false;
        }
        // getCachedNdefMessage returns the message read when the tag was discovered, so no tag I/O
        // happens here; the handle is closed right after, and a failed close is only logged.
        NdefMessage cachedNdefMessage = ndef.getCachedNdefMessage();
        try {
            ndef.close();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, TextHelper.startBuilder("ndef close failed or device NFC is disconnected e:")
                    .append(e.getMessage())
                    .toString());
        }
        if (cachedNdefMessage == null) {
            Log.e(TAG, "Get ndef cached message failed ,ndefmsg is null");
            return false;
        }
        NdefRecord[] records = cachedNdefMessage.getRecords();
        if (records == null || records.length == 0) {
            Log.e(TAG, "None ndef record");
            return false;
        }
        // Records are scanned in order and the first one with either accepted MIME type decides
        // the result; null records and records without a MIME type are skipped.
        for (NdefRecord ndefRecord : records) {
            if (ndefRecord != null) {
                String type = ndefRecord.toMimeType();
                if (type == null) {
                    LogUtils.checkModuleLoggable(TAG);
                } else if (type.equals("app/hwonehop")) {
                    byte[] payload = ndefRecord.getPayload();
                    // The third payload byte is passed on only if it exists, and the method
                    // reports a match either way, so a short payload still counts.
                    if (payload.length > 2) {
                        HandoffUtils.parseNfcTagType(type, payload[2]);
                    }
                    return true;
                } else if (type.equals("application/vnd.bluetooth.ep.oob")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null only when the intent, the tag or a 4-byte DeviceInfo extra is missing; problems
     * with the TLV list or the MAC extra are logged and the partly filled object is still
     * returned.
     */
    public static OneHopNfcData parseNfcData(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "intent is null");
            return null;
        }
        Tag tag = (Tag) CollaborationUtils.readParcelableExtra(intent, "android.nfc.extra.TAG");
        if (tag == null) {
            Log.e(TAG, "tag is null");
            return null;
        }
        byte[] deviceInfo = null;
        byte[] macAddress = null;
        byte[] tlvList = null;
        try {
            deviceInfo = AppLogger.getByteArrayExtra(intent, "DeviceInfo");
            macAddress = AppLogger.getByteArrayExtra(intent, "MacAddress");
            tlvList = AppLogger.getByteArrayExtra(intent, "TLVList");
        } catch (ArrayIndexOutOfBoundsException e) {
            String message = TextHelper.startBuilder("FIELD_DEVICE_INFO ArrayIndexOutOfBoundsException : ")
                    .append(e.getMessage())
                    .toString();
            Log.e(TAG, message);
        } catch (IndexOutOfBoundsException e) {
            String message = TextHelper.startBuilder("FIELD_DEVICE_INFO IndexOutOfBoundsException : ")
                    .append(e.getMessage())
                    .toString();
            Log.e(TAG, message);
        }
        if (deviceInfo == null || deviceInfo.length != FIELD_LENGTH_DEVICE_ID) {
            Log.e(TAG, "deviceInfo is invalid");
            return null;
        }
        byte[] deviceInfoCopy = Arrays.copyOf(deviceInfo, deviceInfo.length);
        byte[] id = tag.getId();
        byte[] uidBytes = Arrays.copyOf(tag.getId(), id.length);
        if (deviceInfoCopy.length != 4) {
            String message = TextHelper.startBuilder("deviceInfo length invalid length : ")
                    .append(deviceInfoCopy.length)
                    .toString();
            Log.e(TAG, message);
            return null;
        }
        OneHopNfcData oneHopNfcData = new OneHopNfcData();
        int length = deviceInfoCopy.length;
        boolean tlvParsed = false;
        // The 4 DeviceInfo bytes become the device ID, its first 3 bytes are also the device type,
        // and the last byte is the sub ID. For example, {0x01, 0x02, 0x03, 0x04} gives type bytes
        // 01 02 03 and sub ID 0x04.
        if (length == 4) {
            System.arraycopy(deviceInfoCopy, 0, oneHopNfcData.mDeviceId, 0, 4);
            System.arraycopy(deviceInfoCopy, 0, oneHopNfcData.mDeviceTypeId, 0, 3);
            oneHopNfcData.mDeviceSubId = oneHopNfcData.mDeviceId[3];
            oneHopNfcData.mDeviceType = HexUtils.bytesToHexCompact(oneHopNfcData.mDeviceTypeId, 3);
        } else {
            String message = TextHelper.startBuilder("setDeviceId: invalid deviceId length ")
                    .append(deviceInfoCopy.length)
                    .toString();
            Log.e(TAG, message);
        }
        // The tag's hardware ID becomes the UID string.
        oneHopNfcData.mUid = HexUtils.bytesToHexCompact(uidBytes, uidBytes.length);
        if (tlvList == null) {
            Log.e(TAG, "byte[] tlvList= null");
        } else {
            ByteBuffer buffer = ByteBuffer.wrap(tlvList);
            try {
                // Each entry is one type byte, one length byte and that many value bytes; masking
                // with 255 reads both as unsigned 0..255. For example, {0x0A, 0x02, 0x1F, 0x90} is
                // type 10 with a 2-byte value. A truncated final entry throws
                // BufferUnderflowException, which leaves tlvParsed false but keeps every entry
                // applied before it.
                while (buffer.remaining() > 0) {
                    int tlvType = buffer.get() & 255;
                    int tlvLength = buffer.get() & 255;
                    byte[] value = new byte[tlvLength];
                    buffer.get(value);
                    oneHopNfcData.applyTlv(tlvType, value, tlvLength);
                }
                tlvParsed = true;
            } catch (IllegalArgumentException e) {
                LogUtils.logInfo(TAG, "illegalArgumentException");
            } catch (BufferUnderflowException e) {
                LogUtils.logInfo(TAG, "bufferUnderflowException");
            }
        }
        // Applied after the TLV list, so a valid 6-byte MacAddress extra overrides any MAC set by
        // TLV type 3; other lengths are logged and ignored.
        if (macAddress != null) {
            if (macAddress.length == 6) {
                oneHopNfcData.setMacAddress(macAddress);
            } else {
                Log.e(TAG, "MacAddr is invalid");
            }
        }
        if (!tlvParsed) {
            Log.e(TAG, "TLVlist parse failed or Parameter format is not standard");
        }
        return oneHopNfcData;
    }

    /**
     * Stores one decoded TLV value by type, and a later entry of the same type replaces an earlier
     * one. length must not exceed value.length, or the array copies throw; parseNfcData always
     * passes an array of exactly that length.
     */
    public final void applyTlv(int type, byte[] value, int length) {
        // Type 1 is known but nothing is kept from it
        if (type == 1) {
            return;
        }
        if (type == 2) {
            this.mSecCode = new byte[length];
            System.arraycopy(value, 0, this.mSecCode, 0, length);
        } else if (type == 17) {
            this.mFlags = new byte[length];
            System.arraycopy(value, 0, this.mFlags, 0, length);
        } else if (type == 8) {
            this.mDeviceFreq = new byte[length];
            System.arraycopy(value, 0, this.mDeviceFreq, 0, length);
        } else if (type == 9) {
            if (length != 4) {
                String message = TextHelper.concatStringInt("setDeviceIp: incorrect length ", length);
                Log.e(TAG, message);
                return;
            }
            int ip;
            if (value.length < 4) {
                ip = Integer.MIN_VALUE;
            } else {
                ByteBuffer buffer = ByteBuffer.allocate(4);
                buffer.put(value, 0, 4);
                ((Buffer) buffer).flip();
                ip = buffer.getInt();
            }
            this.mDeviceIpAddr = (ip >> 24 & 0xff) + "." + (ip >> 16 & 0xff) + "."
                    + (ip >> 8 & 0xff) + "." + (ip & 0xff);
        } else if (type == 10) {
            this.mDevicePort = new byte[length];
            System.arraycopy(value, 0, this.mDevicePort, 0, length);
        } else if (type == 11) {
            this.mDeviceSsid = new byte[length];
            System.arraycopy(value, 0, this.mDeviceSsid, 0, length);
        } else if (type == 12) {
            this.mDevicePwd = new byte[length];
            System.arraycopy(value, 0, this.mDevicePwd, 0, length);
        } else if (type == 5) {
            this.mDeviceName = new byte[length];
            System.arraycopy(value, 0, this.mDeviceName, 0, length);
        } else if (type == 3) {
            // Only a 6-byte value is accepted, which matches the fixed copy size in setMacAddress.
            if (value == null || value.length != 6) {
                String message = TextHelper.concatStringInt("setMacAddress: incorrect length ", length);
                Log.e(TAG, message);
                return;
            }
            setMacAddress(value);
        } else if (type != 4) {
            String message = TextHelper.concatStringInt("TLV type is error. type: ", type);
            Log.e(TAG, message);
        } else {
            this.mDeviceBssid = CommUtils.macBytesToString(value);
        }
    }

    /**
     * Precondition: mac holds at least 6 bytes, or the copy throws. Only the first 6 are stored,
     * while the string form is derived from the whole array passed in.
     */
    public final void setMacAddress(byte[] mac) {
        System.arraycopy(mac, 0, this.mMacAddr, 0, 6);
        this.mBtMacAddress = HexUtils.macToString(mac);
    }

    public String getBtMacAddress() {
        return this.mBtMacAddress;
    }

    /**
     * Reads the stored bytes as one hex number: if the hex helper yields "096C", the result is
     * 2412. Returns -1 when no frequency TLV arrived or the text can't be parsed, for example 4
     * bytes whose hex value exceeds the int range.
     */
    public int getDeviceFreq() {
        byte[] deviceFreq = this.mDeviceFreq;
        if (deviceFreq == null) {
            return -1;
        }
        String hex = HexUtils.bytesToHexCompact(deviceFreq, deviceFreq.length);
        int freq = -1;
        try {
            freq = Integer.valueOf(hex, 16).intValue();
        } catch (NumberFormatException e) {
            Log.e(TAG, "number format error!");
        }
        return freq;
    }

    /**
     * Returns a copy, so changes made by the caller never reach the stored bytes; the other
     * byte-array getters below follow the same copy-or-empty pattern.
     */
    public byte[] getDeviceId() {
        byte[] deviceId = this.mDeviceId;
        return deviceId != null ? (byte[]) deviceId.clone() : new byte[0];
    }

    public String getDeviceIpAddr() {
        return this.mDeviceIpAddr;
    }

    /**
     * Decodes as UTF-8, where malformed sequences become replacement characters instead of
     * failing; returns "" when no name TLV arrived.
     */
    public String getDeviceName() {
        byte[] deviceName = this.mDeviceName;
        return deviceName != null ? new String(deviceName, StandardCharsets.UTF_8) : "";
    }

    /**
     * Only an exactly 2-byte value is read, big-endian: {0x1F, 0x90} gives 31 * 256 + 144 = 8080.
     * Any other length, or no port TLV, gives 0.
     */
    public int getDevicePort() {
        byte[] devicePort = this.mDevicePort;
        if (devicePort == null || devicePort.length != 2) {
            return 0;
        }
        return (devicePort[0] & 255) << 8 | (devicePort[1] & 255);
    }

    public byte[] getDevicePwd() {
        byte[] devicePwd = this.mDevicePwd;
        return devicePwd != null ? (byte[]) devicePwd.clone() : new byte[0];
    }

    public byte[] getDeviceSsid() {
        byte[] deviceSsid = this.mDeviceSsid;
        return deviceSsid != null ? (byte[]) deviceSsid.clone() : new byte[0];
    }

    public byte getDeviceSubId() {
        return this.mDeviceSubId;
    }

    public byte[] getFlags() {
        byte[] flags = this.mFlags;
        return flags != null ? (byte[]) flags.clone() : new byte[0];
    }

    /**
     * Returns six zero bytes rather than an empty array when no MAC was ever set, because the
     * constructor preallocates the array.
     */
    public byte[] getMacAddress() {
        byte[] macAddr = this.mMacAddr;
        return macAddr != null ? (byte[]) macAddr.clone() : new byte[0];
    }

    public byte[] getSecCode() {
        byte[] secCode = this.mSecCode;
        return secCode != null ? (byte[]) secCode.clone() : new byte[0];
    }

    /**
     * Set from the first 3 DeviceInfo bytes by parseNfcData; null on an instance built only
     * through the constructor.
     */
    public String getDeviceType() {
        return this.mDeviceType;
    }

    /**
     * Leaves the mapping of the type string, including a null one, to DeviceDataUtils.
     */
    public int getDeviceTypeInt() {
        return DeviceDataUtils.convertToDeviceType(this.mDeviceType);
    }

    /**
     * Null until parseNfcData fills it from the tag ID.
     */
    public String getUid() {
        return this.mUid;
    }

    /**
     * Returns the BSSID from TLV type 4, or "" if none arrived.
     */
    public String getWifiMac() {
        return this.mDeviceBssid;
    }
}
