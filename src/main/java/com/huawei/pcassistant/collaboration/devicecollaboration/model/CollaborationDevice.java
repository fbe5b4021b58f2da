package com.huawei.pcassistant.collaboration.devicecollaboration.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device found for collaboration (camera, audio, projection), as handed to the binder clients
 * of CollaborationService and back from them.
 */
public class CollaborationDevice implements Parcelable {
    public static final Creator<CollaborationDevice> CREATOR = new Creator<CollaborationDevice>() {
        @Override
        public CollaborationDevice createFromParcel(Parcel in) {
            CollaborationDevice device = new CollaborationDevice();
            device.deviceId = in.readString();
            device.deviceName = in.readString();
            device.deviceType = in.readInt();
            device.deviceModel = in.readString();
            device.extraInfo = in.readString();
            device.isConvergence = in.readInt() != 0;
            return device;
        }

        @Override
        public CollaborationDevice[] newArray(int size) {
            return new CollaborationDevice[size];
        }
    };

    public String deviceId;

    public String deviceName;

    public int deviceType;

    public String deviceModel;

    public String extraInfo;

    public boolean isConvergence;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        dest.writeInt(deviceType);
        dest.writeString(deviceModel);
        dest.writeString(extraInfo);
        dest.writeInt(isConvergence ? 1 : 0);
    }

    /**
     * Reads back the fields a binder client returned for this device, in writeToParcel's order.
     */
    public void readFromParcel(Parcel in) {
        deviceId = in.readString();
        deviceName = in.readString();
        deviceType = in.readInt();
        deviceModel = in.readString();
        extraInfo = in.readString();
        isConvergence = in.readInt() != 0;
    }

    @Override
    public String toString() {
        // The id and name identify a peer, so only the type and flags are logged.
        return "CollaborationDevice{deviceType=" + deviceType + ", isConvergence=" + isConvergence + "}";
    }
}
