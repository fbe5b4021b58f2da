/*
 * Holds one key-value pair and sends it across Binder as a marker 1, the key string and the
 * Value's own parcel form, or as -1 alone when either part is null. Equality and hashing use both
 * key and value.
 */
package com.huawei.distributed.data.kvstore.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * KvEntry data type of key-value pair
 */
public class Entry implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A pair missing its key or its value is sent as -1, so the reader builds an Entry with
        // both fields null.
        if (Objects.isNull(this.value) || Objects.isNull(this.key)) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeString(this.key);
            this.value.writeToParcel(dest, flags);
        }
    }

    public Entry() {
    }

    public Entry(Parcel in) {
        // Only a marker of exactly 1 leads to reading a key and value; any other marker leaves the
        // Entry empty.
        if (in.readInt() == 1) {
            this.key = in.readString();
            this.value = Value.CREATOR.createFromParcel(in);
        }
    }

    public String key;
    public Value value;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        Entry entry = (Entry) o;
        return Objects.equals(key, entry.key) && Objects.equals(value, entry.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    public static final Creator<Entry> CREATOR = new Creator<Entry>() {
        @Override
        public Entry createFromParcel(Parcel source) {
            return new Entry(source);
        }

        @Override
        public Entry[] newArray(int size) {
            return new Entry[size];
        }
    };
}
