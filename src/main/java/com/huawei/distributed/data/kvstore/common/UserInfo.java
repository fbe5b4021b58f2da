/*
 * Parcelable user record with value equality: writeToParcel puts userId then userType, the Parcel
 * constructor reads them back in that order, and equals and hashCode compare both fields, so equal
 * users can serve as the same map key.
 */
package com.huawei.distributed.data.kvstore.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * The user a key-value store manager works for: user id and user type.
 */
public class UserInfo implements Parcelable {
    public String userId;

    public int userType;

    public UserInfo() {
    }

    /**
     * The order must match writeToParcel: the string first, then the int.
     */
    public UserInfo(Parcel in) {
        this.userId = in.readString();
        this.userType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(userType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserInfo other = (UserInfo) o;
        // Objects.equals lets two users with null ids compare equal when their types match.
        return userType == other.userType && Objects.equals(userId, other.userId);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal users hash alike.
        return Objects.hash(userId, userType);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
