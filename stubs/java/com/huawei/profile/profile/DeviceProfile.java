// Stand-in for the phone's device profile service SDK (not available off the phone): profile of one device (id, type, bound sources, entries)
package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceProfile implements Parcelable {
    private static final String KEY_BOUND_SOURCES = "__boundSources__";

    public static final Creator<DeviceProfile> CREATOR = new Creator<DeviceProfile>() {
        @Override
        public DeviceProfile createFromParcel(Parcel source) {
            return new DeviceProfile(source);
        }

        @Override
        public DeviceProfile[] newArray(int size) {
            return new DeviceProfile[size];
        }
    };

    /** Whether the profile is synced to the cloud. */
    public boolean b = true;
    /** Profile entries; bound sources are kept under "__boundSources__". */
    public Map<String, Object> d = new HashMap<>();

    private String id;
    private String type;

    public DeviceProfile() {
    }

    public DeviceProfile(Parcel in) {
        if (in == null) {
            return;
        }
        id = in.readString();
        type = in.readString();
        b = in.readInt() != 0;
        in.readMap(d, DeviceProfile.class.getClassLoader());
    }

    /** Device id. */
    public String c() {
        return id;
    }

    /** Device type. */
    public String d() {
        return type;
    }

    /** Adds a bound source. */
    @SuppressWarnings("unchecked")
    public void e(String boundSource) {
        Object sources = d.get(KEY_BOUND_SOURCES);
        List<String> list = sources instanceof List ? (List<String>) sources : new ArrayList<>();
        if (!list.contains(boundSource)) {
            list.add(boundSource);
        }
        d.put(KEY_BOUND_SOURCES, list);
    }

    /** Sets the device id. */
    public void f(String deviceId) {
        this.id = deviceId;
    }

    /** Sets the device type. */
    public void g(String deviceType) {
        this.type = deviceType;
    }

    /** Adds entries. */
    public void a(Map<String, Object> entries) {
        if (entries != null) {
            d.putAll(entries);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeInt(b ? 1 : 0);
        dest.writeMap(d);
    }

    @Override
    public String toString() {
        return "DeviceProfile[type: " + type + ", entries: " + d.size();
    }
}
