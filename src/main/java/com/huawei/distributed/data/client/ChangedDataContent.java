/*
 * Carries three lists of SharedData (added, modified and removed) across Binder. writeToParcel
 * writes the lists in that order and the Parcel constructor reads them back in the same order, so
 * any change to one side must be made to the other.
 */
package com.huawei.distributed.data.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ChangedDataContent implements Parcelable {

    public ChangedDataContent(Parcel source) {
        // Each list is read with SharedData's class loader so that its parcelable elements can be
        // rebuilt as SharedData objects.
        addedData = source.readArrayList(SharedData.class.getClassLoader());
        modifiedData = source.readArrayList(SharedData.class.getClassLoader());
        removedData = source.readArrayList(SharedData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(addedData);
        dest.writeList(modifiedData);
        dest.writeList(removedData);
    }

    public ArrayList addedData;
    public ArrayList modifiedData;
    public ArrayList removedData;

    public static final Creator<ChangedDataContent> CREATOR = new Creator<ChangedDataContent>() {
        @Override
        public ChangedDataContent createFromParcel(Parcel source) {
            return new ChangedDataContent(source);
        }

        @Override
        public ChangedDataContent[] newArray(int size) {
            return new ChangedDataContent[size];
        }
    };
}
