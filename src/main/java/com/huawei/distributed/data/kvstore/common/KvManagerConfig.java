/*
 * Holds the settings for a key-value manager: a user, a package name and an encryption flag. It
 * sends them across Binder in that order and compares configurations by all three fields.
 */
package com.huawei.distributed.data.kvstore.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class KvManagerConfig implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // userInfo is written first through its own writeToParcel, so it must be set. The
        // constructor likewise reads it first with UserInfo's creator, before the string and the
        // boolean.
        userInfo.writeToParcel(dest, flags);
        dest.writeString(this.packageName);
        dest.writeBoolean(this.encrypted);
    }

    public KvManagerConfig(Parcel in) {
        this.userInfo = UserInfo.CREATOR.createFromParcel(in);
        this.packageName = in.readString();
        this.encrypted = in.readBoolean();
    }

    public UserInfo userInfo;
    public String packageName;
    public boolean encrypted = false;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        KvManagerConfig that = (KvManagerConfig) o;
        return Objects.equals(this.userInfo, that.userInfo) && Objects
            .equals(this.packageName, that.packageName) && Objects
            .equals(this.encrypted, that.encrypted);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal configurations share a hash
        // code.
        return Objects.hash(this.packageName, this.userInfo, this.encrypted);
    }

    public static final Creator<KvManagerConfig> CREATOR = new Creator<KvManagerConfig>() {
        @Override
        public KvManagerConfig createFromParcel(Parcel source) {
            return new KvManagerConfig(source);
        }

        @Override
        public KvManagerConfig[] newArray(int size) {
            return new KvManagerConfig[size];
        }
    };
}
