// Stand-in for the phone's device profile service SDK (not available off the phone): characteristics of one service of a device
package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ServiceCharacteristicProfile implements Parcelable {
    public static final Creator<ServiceCharacteristicProfile> CREATOR = new Creator<ServiceCharacteristicProfile>() {
        @Override
        public ServiceCharacteristicProfile createFromParcel(Parcel source) {
            ServiceCharacteristicProfile profile = new ServiceCharacteristicProfile();
            profile.a = source.readString();
            profile.e = source.readString();
            source.readMap(profile.f, ServiceCharacteristicProfile.class.getClassLoader());
            return profile;
        }

        @Override
        public ServiceCharacteristicProfile[] newArray(int size) {
            return new ServiceCharacteristicProfile[size];
        }
    };

    /** Device id. */
    public String a;
    /** Parent service id. */
    public String e;
    /** Characteristics. */
    public Map<String, Object> f = new HashMap<>();

    /** Characteristics. */
    public Map<String, Object> a() {
        return f;
    }

    public Map<String, Object> getCharacteristics() {
        return f;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(a);
        dest.writeString(e);
        dest.writeMap(f);
    }

    @Override
    public String toString() {
        return "ServiceCharacteristicProfile[serviceId: " + e + ", characteristics: " + f.keySet() + "]";
    }
}
