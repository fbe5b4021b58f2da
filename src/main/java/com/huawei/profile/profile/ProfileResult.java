/*
 * Parcelable result holding a format version and a result code, written and read as two ints in
 * that order.
 */
package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

public class ProfileResult implements Parcelable {
    public static final Creator<ProfileResult> CREATOR = new Creator<ProfileResult>() {
        @Override
        public final ProfileResult createFromParcel(Parcel parcel) {
            return new ProfileResult(parcel);
        }

        @Override
        public final ProfileResult[] newArray(int size) {
            return new ProfileResult[size];
        }
    };
    /**
     * Fixed at 1 for new instances; a parcelled copy keeps the sender's value.
     */
    public final int version;
    /**
     * Left at 0 by the no-argument constructor.
     */
    public int resultCode;

    public ProfileResult(Parcel parcel) {
        this.version = parcel.readInt();
        this.resultCode = parcel.readInt();
    }

    public ProfileResult() {
        this.version = 1;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.version);
        dest.writeInt(this.resultCode);
    }
}
