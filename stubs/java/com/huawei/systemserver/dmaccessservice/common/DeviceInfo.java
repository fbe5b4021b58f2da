// Stand-in for the phone's system server device-access service (not available off the phone): description of a device to authenticate
package com.huawei.systemserver.dmaccessservice.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DeviceInfo implements Parcelable {
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            DeviceInfo info = new DeviceInfo();
            info.connectAddrs = in.createTypedArrayList(ConnectAddr.CREATOR);
            info.devIdHash = in.readString();
            info.deviceName = in.readString();
            String type = in.readString();
            info.deviceType = type == null ? null : DeviceType.valueOf(type);
            return info;
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    private ArrayList<ConnectAddr> connectAddrs;
    private String devIdHash;
    private String deviceName;
    private DeviceType deviceType;

    public void putConnectAddrs(ArrayList<ConnectAddr> connectAddrs) {
        this.connectAddrs = connectAddrs;
    }

    public void putDevIdHash(String devIdHash) {
        this.devIdHash = devIdHash;
    }

    public void putDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void putDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(connectAddrs);
        dest.writeString(devIdHash);
        dest.writeString(deviceName);
        dest.writeString(deviceType == null ? null : deviceType.name());
    }
}
