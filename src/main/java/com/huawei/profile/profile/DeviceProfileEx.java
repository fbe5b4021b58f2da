/*
 * Extends a device profile with a list of service profiles, appended after the parent's Parcel
 * data. Reading calls the parent constructor first and then reads the typed list, which matches
 * the write order.
 */
package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceProfileEx extends DeviceProfile {
    public static final Parcelable.Creator<DeviceProfileEx> CREATOR = new Parcelable.Creator<DeviceProfileEx>() {
        @Override
        public final DeviceProfileEx createFromParcel(Parcel source) {
            return new DeviceProfileEx(source);
        }

        @Override
        public final DeviceProfileEx[] newArray(int size) {
            return new DeviceProfileEx[size];
        }
    };
    public ArrayList<ServiceProfileEx> services;

    public DeviceProfileEx() {
        this.services = new ArrayList();
    }

    public DeviceProfileEx(Parcel in) {
        super(in);
        this.services = new ArrayList();
        // A null Parcel leaves services as an empty list instead of failing.
        if (in != null) {
            in.readTypedList(this.services, ServiceProfileEx.CREATOR);
        }
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        List<ServiceProfileEx> tmpSerives = this.services;
        // A null list is written as empty, so the reader always finds a typed list.
        if (tmpSerives == null) {
            tmpSerives = Collections.emptyList();
        }
        dest.writeTypedList(tmpSerives);
    }

    @Override
    public final String toString() {
        return super.toString() + ", services: " + this.services + "]";
    }
}
