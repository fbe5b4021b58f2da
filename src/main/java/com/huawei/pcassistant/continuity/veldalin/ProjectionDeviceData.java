/*
 * Holds one projection device's name, address, priority, capability and type, and carries them
 * across processes as a Parcelable. updateTransportLevel derives the transport level from
 * capability bits, and isConnectable reads that level. Static helpers turn an address into a short
 * SHA-256 hex id and match an address against either a raw address or such an id.
 */
package com.huawei.pcassistant.continuity.veldalin;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.huawei.dmsdpsdk.DMSDPDevice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;


public class ProjectionDeviceData implements Parcelable {

    public String devName;

    public String deviceAddress;

    public DMSDPDevice device;

    public int eventId;

    public int priority;

    public int transportLevel;

    public int capability;

    public int deviceType;

    /**
     * Starts empty, so an instance built by the field constructor never has a null value here.
     */
    public String extraInfo = "";

    /**
     * Leaves deviceType and transportLevel at 0 and device null, so isPcDevice is false until
     * deviceType is set to 2.
     */
    public ProjectionDeviceData(int eventId, String devname, String deviceAddress, int priority, int capability) {
        this.eventId = eventId;
        this.devName = devname;
        this.deviceAddress = deviceAddress;
        this.priority = priority;
        this.capability = capability;
    }

    /**
     * True only for type 2 with a non-null device and bit 0x10 set in transportLevel.
     */
    public final boolean isConnectable() {
        return isPcDevice() && device != null
                && (transportLevel & 0x10) == 16;
    }

    public final boolean isPcDevice() {
        return deviceType == 2;
    }

    public static String toHex(byte[] src) {
        // Accepts exactly 8 bytes; null or any other length logs and returns "".
        if (src == null || src.length != 8) {
            Log.e("ProjectionDeviceData", "Fail to byteArray to HEX : the length of byteArray is not 8");
            return "";
        }
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

        char[] chars = new char[src.length * 2];
        int out = 0;

        for (byte b : src) {
            // The mask removes the sign extension from negative bytes, so byte 0xAF gives "AF".
            chars[out++] = hexDigits[(b >>> 4) & 0x0f];
            chars[out++] = hexDigits[b & 0x0f];
        }

        return new String(chars);
    }

    /**
     * A non-empty address gives 16 uppercase hex characters; null or empty gives "" without
     * hashing.
     */
    public static String getHashId(String deviceAddr) {
        if (deviceAddr == null || deviceAddr.isEmpty()) {
            return "";
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(deviceAddr.getBytes(StandardCharsets.UTF_8));
            byte[] b = messageDigest.digest();
            return toHex(Arrays.copyOf(b, 8)); // 取哈希摘要的前8个字节
        } catch (NoSuchAlgorithmException e) {
            Log.e("ProjectionDeviceData", "Fail to getHashId ： NoSuchAlgorithmException");
            return "";
        }
    }

    /**
     * Matches when either argument is the hash id of the other or both are equal as raw strings.
     * deviceAddr must be non-null, since it is dereferenced.
     */
    public static boolean isSameDevice(String deviceAddr, String hashInfo) {
        return getHashId(deviceAddr).equals(hashInfo) || deviceAddr.equals(getHashId(hashInfo))
                || deviceAddr.equals(hashInfo);
    }

    /**
     * The highest-priority bit wins: on a PC, capability 0x803 gives 8, 0x3 gives 4 and 0x2 gives
     * 2, while a non-PC always gets 1.
     */
    public final void updateTransportLevel() {
        if (isPcDevice() && (capability & 0x800) != 0) {
            transportLevel = 8;
        } else if (isPcDevice() && (capability & 1) != 0) {
            transportLevel = 4;
        } else if (isPcDevice() && (capability & 2) != 0) {
            transportLevel = 2;
        } else {
            transportLevel = 1;
        }
    }

    @Override
    public final String toString() {
        return "mEventId = " + eventId + " " + "mDevName:" + devName + " mPriority:" + priority + " mCapability:" +
                capability + " mDeviceType:" + deviceType;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. device and
        // transportLevel are not written, so an unparcelled copy has a null device and
        // transportLevel 0.
        dest.writeInt(eventId);
        dest.writeString(devName);
        dest.writeString(deviceAddress);
        dest.writeInt(priority);
        dest.writeInt(capability);
        dest.writeInt(deviceType);
        dest.writeString(extraInfo);
    }

    public static final Creator<ProjectionDeviceData> CREATOR = new Creator<ProjectionDeviceData>() {
        @Override
        public ProjectionDeviceData createFromParcel(Parcel source) {
            return new ProjectionDeviceData(source);
        }

        @Override
        public ProjectionDeviceData[] newArray(int size) {
            return new ProjectionDeviceData[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    public ProjectionDeviceData(Parcel in) {
        eventId = in.readInt();
        devName = in.readString();
        deviceAddress = in.readString();
        priority = in.readInt();
        capability = in.readInt();
        deviceType = in.readInt();
        extraInfo = in.readString();
    }
}
