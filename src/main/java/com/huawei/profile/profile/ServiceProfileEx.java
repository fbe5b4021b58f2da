/*
 * Extends a service profile with at most one characteristic profile, appended after the parent's
 * Parcel data. The single value travels as a typed list of zero or one element, so an absent
 * characteristic needs no separate marker.
 */
package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ServiceProfileEx extends ServiceProfile {
    public static final Parcelable.Creator<ServiceProfileEx> CREATOR = new Parcelable.Creator<ServiceProfileEx>() {
        @Override
        public final ServiceProfileEx createFromParcel(Parcel source) {
            return new ServiceProfileEx(source);
        }

        @Override
        public final ServiceProfileEx[] newArray(int size) {
            return new ServiceProfileEx[size];
        }
    };
    public ServiceCharacteristicProfile characteristic;

    public ServiceProfileEx(Parcel in) {
        super(in);
        // A null Parcel leaves characteristic null.
        if (in != null) {
            ArrayList<ServiceCharacteristicProfile> tmpCharacteristics = new ArrayList();
            in.readTypedList(tmpCharacteristics, ServiceCharacteristicProfile.CREATOR);
            // Only the first element is kept; an empty list means no characteristic.
            this.characteristic = tmpCharacteristics.isEmpty() ? null : (ServiceCharacteristicProfile) tmpCharacteristics.get(0);
        }
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ServiceCharacteristicProfile tmpCharacteristic = this.characteristic;
        // Null is written as an empty list, matching the reader's empty check.
        dest.writeTypedList(tmpCharacteristic == null ? Collections.emptyList() : Arrays.asList(new ServiceCharacteristicProfile[]{tmpCharacteristic}));
    }

    public ServiceProfileEx() {
    }

    @Override
    public final String toString() {
        return super.toString() + ", characters: " + this.characteristic;
    }
}
