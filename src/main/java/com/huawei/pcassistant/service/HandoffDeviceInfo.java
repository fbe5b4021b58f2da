/*
 * Carries one device's name, address, connected flag and bounded flag as a Parcelable; the Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so the two must
 * always change together.
 */
package com.huawei.pcassistant.service;

import android.os.Parcel;
import android.os.Parcelable;

public class HandoffDeviceInfo implements Parcelable {

    public String deviceName;

    public String deviceAddress;

    public boolean connected;

    public boolean bounded;

    public HandoffDeviceInfo() {

    }

    public HandoffDeviceInfo (Parcel in) {
        deviceName = in.readString();
        deviceAddress = in.readString();
        // Booleans travel as single bytes, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        connected = in.readByte() != 0;
        bounded = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(deviceName);
        parcel.writeString(deviceAddress);
        parcel.writeByte((byte) (connected ? 1 : 0));
        parcel.writeByte((byte) (bounded ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // hashCode is not overridden, so this prints the identity-based default; the result ends
        // with a trailing comma.
        sb.append("hash: ").append(hashCode()).append(",");
        sb.append("devName: ").append(deviceName).append(",");
        sb.append("devAddr: ").append(deviceAddress).append(",");
        sb.append("isConnected: ").append(connected).append(",");
        sb.append("isBounded: ").append(bounded).append(",");
        return sb.toString();
    }

    /**
     * Parcel looks up this static field to rebuild instances; newArray only allocates, leaving
     * every element null.
     */
    public static final Creator<HandoffDeviceInfo> CREATOR = new Creator<HandoffDeviceInfo>() {
        @Override
        public HandoffDeviceInfo createFromParcel(Parcel in) {
            return new HandoffDeviceInfo(in);
        }

        @Override
        public HandoffDeviceInfo[] newArray(int size) {
            return new HandoffDeviceInfo[size];
        }
    };
}
