/*
 * Carries a typed list and three optional string tags across a Parcel. The constructor reads the
 * fields in exactly the order writeToParcel writes them: first the element Class as a
 * Serializable, then the list. Each tag follows as an int flag, 1 for present and 0 for absent,
 * with the string after it when present. CREATOR rebuilds instances through that constructor.
 */
package com.huawei.profile.container;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

public class ObjectContainer<T> implements Parcelable {
    public static final Creator<ObjectContainer<?>> CREATOR = new Creator<ObjectContainer<?>>() {
        @Override
        public final ObjectContainer<?> createFromParcel(Parcel parcel) {
            return new ObjectContainer(parcel);
        }

        @Override
        public final ObjectContainer<?>[] newArray(int size) {
            return new ObjectContainer[size];
        }
    };
    public List<T> items;
    public String firstTag;
    public String secondTag;
    public String thirdTag;
    public Class<T> type;

    public ObjectContainer(Parcel parcel) {
        this.type = (Class) parcel.readSerializable();
        if (this.type != null) {
            // The element class's loader resolves the list items. With no type the list is still
            // read so that the following flags stay aligned, but it is dropped in favour of an
            // immutable empty list.
            this.items = parcel.readArrayList(this.type.getClassLoader());
        } else {
            parcel.readArrayList(ObjectContainer.class.getClassLoader());
            this.items = Collections.emptyList();
        }
        if (parcel.readInt() == 1) {
            this.firstTag = parcel.readString();
        } else {
            this.firstTag = null;
        }
        if (parcel.readInt() == 1) {
            this.secondTag = parcel.readString();
        } else {
            this.secondTag = null;
        }
        if (parcel.readInt() == 1) {
            this.thirdTag = parcel.readString();
        } else {
            this.thirdTag = null;
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.type);
        dest.writeList(this.items);
        if (this.firstTag != null) {
            dest.writeInt(1);
            dest.writeString(this.firstTag);
        } else {
            dest.writeInt(0);
        }
        if (this.secondTag != null) {
            dest.writeInt(1);
            dest.writeString(this.secondTag);
        } else {
            dest.writeInt(0);
        }
        if (this.thirdTag != null) {
            dest.writeInt(1);
            dest.writeString(this.thirdTag);
            // Returning here only skips the absent-tag write below, which would otherwise append a
            // trailing 0.
            return;
        }
        dest.writeInt(0);
    }
}
