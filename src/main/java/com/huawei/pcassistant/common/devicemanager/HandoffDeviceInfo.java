/*
 * Carries a device's name, address, connected flag and bonded flag between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must stay in step: both handle the two
 * strings first, then the connected byte, then the bonded byte. CREATOR routes unparcelling
 * through that constructor.
 */
package com.huawei.pcassistant.common.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import util.CommUtils;

public class HandoffDeviceInfo implements Parcelable {
    /**
     * device name
     */
    public String devName;

    /**
     * device address
     */
    public String devAddr;

    /**
     * connected flag
     */
    public boolean isConnected;

    /**
     * bounded flag
     */
    public boolean isBounded;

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

    @Override
    public final String toString() {
        return "hash: " + hashCode() +
                ",devName: " + devName +
                ",devAddr: " + devAddr +
                ",isConnected: " + isConnected +
                ",isBounded: " + isBounded +
                ",";
    }


    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Each boolean becomes one byte, 1 for true and 0 for false. Reordering these writes without
     * reordering the Parcel constructor's reads would misassign every value read back.
     */
    @Override
    public final void writeToParcel(Parcel parcel,int flag){
        parcel.writeString(devName);
        parcel.writeString(devAddr);
        if(isConnected){
            parcel.writeByte(CommUtils.intToByte(1));
        }else {
            parcel.writeByte(CommUtils.intToByte(0));
        }

        if(isBounded){
            parcel.writeByte(CommUtils.intToByte(1));
        }else {
            parcel.writeByte(CommUtils.intToByte(0));
        }
    }

    public HandoffDeviceInfo(Parcel in){
        devName = in.readString();
        devAddr = in.readString();
        // Any nonzero byte reads as true, so the 1 written for a connected device restores
        // isConnected as true.
        isConnected = in.readByte()!=0;
        isBounded = in.readByte()!=0;
    }

    public HandoffDeviceInfo() {

    }
}
