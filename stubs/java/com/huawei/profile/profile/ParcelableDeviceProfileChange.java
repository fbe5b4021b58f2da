// Stand-in for the phone's device profile service SDK (not available off the phone): one change of a subscribed device profile
package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableDeviceProfileChange implements Parcelable {
    public static final Creator<ParcelableDeviceProfileChange> CREATOR = new Creator<ParcelableDeviceProfileChange>() {
        @Override
        public ParcelableDeviceProfileChange createFromParcel(Parcel source) {
            int changeType = source.readInt();
            DeviceProfile profile = source.readInt() != 0 ? DeviceProfile.CREATOR.createFromParcel(source) : null;
            return new ParcelableDeviceProfileChange(changeType, profile);
        }

        @Override
        public ParcelableDeviceProfileChange[] newArray(int size) {
            return new ParcelableDeviceProfileChange[size];
        }
    };

    public final int changeType;
    public final DeviceProfile profile;

    public ParcelableDeviceProfileChange(int changeType, DeviceProfile profile) {
        this.changeType = changeType;
        this.profile = profile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(changeType);
        if (profile == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            profile.writeToParcel(dest, flags);
        }
    }
}
