// Stand-in for the phone's system server device-access service (not available off the phone): one address of a device
package com.huawei.systemserver.dmaccessservice.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectAddr implements Parcelable {
    public enum ConnectType {
        BR
    }

    public static final Creator<ConnectAddr> CREATOR = new Creator<ConnectAddr>() {
        @Override
        public ConnectAddr createFromParcel(Parcel in) {
            ConnectAddr addr = new ConnectAddr();
            addr.address = in.readString();
            String type = in.readString();
            addr.connectType = type == null ? null : ConnectType.valueOf(type);
            return addr;
        }

        @Override
        public ConnectAddr[] newArray(int size) {
            return new ConnectAddr[size];
        }
    };

    private String address;
    private ConnectType connectType;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setConnectType(ConnectType connectType) {
        this.connectType = connectType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(connectType == null ? null : connectType.name());
    }
}
