/*
 * Parcelable wrapper for a file name, a path and an optional file descriptor: writeToParcel writes
 * both strings, then a boolean presence flag, and then the descriptor only when it is not null.
 */
package com.huawei.distributed.file;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * 文件描述符包装类型
 */

public class FileTokenParcel implements Parcelable {

    private String name = null;

    private String path = null;

    private ParcelFileDescriptor fd = null;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.path);
        if (null == this.fd) {
            dest.writeBoolean(false);
            return;
        }
        dest.writeBoolean(true);
        this.fd.writeToParcel(dest, flags);
    }
}
