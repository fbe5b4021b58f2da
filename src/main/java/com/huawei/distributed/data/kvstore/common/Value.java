/*
 * Typed byte payload of the store that crosses processes as a parcel and compares by content: type
 * and bytes are written and read in that order, and equals and hashCode look at the array's
 * contents, not its identity.
 */
package com.huawei.distributed.data.kvstore.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

/**
 * A value of the distributed key-value store: its type and its bytes.
 */
public class Value implements Parcelable {
    public int type;

    public byte[] data;

    public Value() {
    }

    public Value(Parcel in) {
        this.type = in.readInt();
        // createByteArray pairs with writeByteArray; a null array that was written comes back as
        // null.
        this.data = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeByteArray(data);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Value other = (Value) o;
        // Arrays.equals compares element by element, so equal bytes held in distinct arrays are
        // equal, and two null arrays also match.
        return type == other.type && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, Arrays.hashCode(data));
    }

    public static final Creator<Value> CREATOR = new Creator<Value>() {
        @Override
        public Value createFromParcel(Parcel source) {
            return new Value(source);
        }

        @Override
        public Value[] newArray(int size) {
            return new Value[size];
        }
    };
}
