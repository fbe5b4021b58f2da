// Stand-in for the phone's device virtualization (DMSDP) system SDK (not available off the phone): a peer device the SDK connects to
package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class DMSDPDevice implements Parcelable {
    public static final Creator<DMSDPDevice> CREATOR = new Creator<DMSDPDevice>() {
        @Override
        public DMSDPDevice createFromParcel(Parcel in) {
            DMSDPDevice device = new DMSDPDevice(in.readString(), in.readInt());
            device.c = in.readString();
            device.f = in.readString();
            device.g = in.readString();
            device.h = in.readInt();
            device.k = in.createByteArray();
            in.readMap(device.properties, DMSDPDevice.class.getClassLoader());
            return device;
        }

        @Override
        public DMSDPDevice[] newArray(int size) {
            return new DMSDPDevice[size];
        }
    };

    /** Device id. */
    public String a;
    /** Device type. */
    public int b;
    /** Device name. */
    public String c;
    /** Device model. */
    public String d;
    /** Extra device info. */
    public String e;
    /** Source (local) address. */
    public String f;
    /** Peer IP address. */
    public String g;
    /** Peer server port. */
    public int h;
    /** Session key. */
    public byte[] k;

    private final Map<Integer, Object> properties = new HashMap<>();

    public DMSDPDevice(String deviceId, int deviceType) {
        this.a = deviceId;
        this.b = deviceType;
    }

    /** Adds a property. */
    public void a(int key, int value) {
        properties.put(key, value);
    }

    /** Adds a property. */
    public void a(int key, Boolean value) {
        properties.put(key, value);
    }

    /** Adds a property. */
    public void a(int key, String value) {
        properties.put(key, value);
    }

    /** Reads a property, null when absent. */
    public Object b(int key) {
        return properties.get(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(a);
        dest.writeInt(b);
        dest.writeString(c);
        dest.writeString(f);
        dest.writeString(g);
        dest.writeInt(h);
        dest.writeByteArray(k);
        dest.writeMap(properties);
    }

    @Override
    public String toString() {
        return "DMSDPDevice{type=" + b + ", properties=" + properties + "}";
    }
}
