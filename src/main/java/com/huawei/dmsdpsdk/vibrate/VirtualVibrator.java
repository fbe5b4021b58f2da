/*
 * Holds a vibration request's label and duration and moves them across a Parcel as a string
 * followed by an int.
 */
package com.huawei.dmsdpsdk.vibrate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * class for build VirtualVibrator info
 */

public class VirtualVibrator implements Parcelable {
    public String label;

    public int duration;

    public VirtualVibrator() {
    }

    /**
     * Reads the label then the duration, the same order writeToParcel writes them. The no-arg
     * constructor leaves label null and duration 0.
     */
    public VirtualVibrator(Parcel in) {
        this.label = in.readString();
        this.duration = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeInt(duration);
    }

    public static final Creator<VirtualVibrator> CREATOR = new Creator<VirtualVibrator>() {
        @Override
        public VirtualVibrator createFromParcel(Parcel in) {
            return new VirtualVibrator(in);
        }

        @Override
        public VirtualVibrator[] newArray(int size) {
            return new VirtualVibrator[size];
        }
    };
}
