// Stand-in for the phone's device profile service SDK (not available off the phone): profile of one service of a device
package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ServiceProfile implements Parcelable {
    /** Device id. */
    public String a;
    /** Service entries. */
    public Map<String, Object> d = new HashMap<>();
    /** Service id. */
    public String e;
    /** Service type. */
    public String f;

    public ServiceProfile() {
    }

    public ServiceProfile(Parcel in) {
        if (in == null) {
            return;
        }
        a = in.readString();
        e = in.readString();
        f = in.readString();
        in.readMap(d, ServiceProfile.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(a);
        dest.writeString(e);
        dest.writeString(f);
        dest.writeMap(d);
    }

    @Override
    public String toString() {
        return "ServiceProfile[serviceId: " + e + ", type: " + f;
    }
}
