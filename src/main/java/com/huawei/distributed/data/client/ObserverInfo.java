/*
 * Describes one observer subscription, made of an observed name, a subscribe mode and an optional
 * tag. It crosses Binder as string, int, string and compares by value.
 */
package com.huawei.distributed.data.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ObserverInfo implements Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them. A tag that was null on the sending side
     * arrives as an empty string.
     */
    public ObserverInfo(Parcel source) {
        this.observedName = source.readString();
        this.subscribeMode = source.readInt();
        this.tag = source.readString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (!(obj instanceof ObserverInfo)) {
            return false;
        }
        ObserverInfo observerInfo = (ObserverInfo) obj;
        // Objects.equals on the boxed subscribeMode compares values, not references, so two
        // separately boxed modes of 3 are equal.
        return Objects.equals(observedName, observerInfo.observedName)
                && Objects.equals(subscribeMode, observerInfo.subscribeMode)
                && Objects.equals(tag, observerInfo.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(observedName, subscribeMode, tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(observedName);
        // writeInt unboxes subscribeMode, so the mode must be set before parceling or a
        // NullPointerException is thrown.
        dest.writeInt(subscribeMode);
        dest.writeString(tag == null ? "" : tag);
    }

    public String observedName;
    public Integer subscribeMode;
    public String tag;

    public static final Creator<ObserverInfo> CREATOR = new Creator<ObserverInfo>() {
        @Override
        public ObserverInfo createFromParcel(Parcel source) {
            return new ObserverInfo(source);
        }

        @Override
        public ObserverInfo[] newArray(int size) {
            return new ObserverInfo[size];
        }
    };
}
