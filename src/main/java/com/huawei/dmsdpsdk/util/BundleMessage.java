/*
 * Wraps a Bundle and a lifetime value into a Parcelable message. It turns a message into raw bytes
 * by writing it to a pooled Parcel and marshalling it.
 */
package com.huawei.dmsdpsdk.util;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 消息内容封装成Bundle对象
 */
public class BundleMessage implements Parcelable {
    /**
     * Defaults to 40 and is always written ahead of the bundle, so both directions read it first.
     */
    public long lifetime = 40;

    public Bundle bundle = null;

    public BundleMessage() {
        bundle = new Bundle();
    }

    public BundleMessage(Parcel source) {
        this.lifetime = source.readLong();
        // readBundle yields null when a null bundle was written, which is why setMsgType checks
        // before writing.
        this.bundle = source.readBundle();
    }

    /**
     * msg to bytes
     */
    public static byte[] toByteArray(BundleMessage msg) {
        // The Parcel goes back to the pool right after marshall, so only the returned array is
        // kept. Its bytes are in Parcel format and are read back with Parcel.unmarshall.
        Parcel parcel = Parcel.obtain();
        msg.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    public final void setMsgType(int type) {
        BaseBundle baseBundle = this.bundle;
        if (baseBundle != null) {
            // Stored under the key "MsgType"; nothing happens when the bundle is null.
            baseBundle.putInt("MsgType", type);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(lifetime);
        dest.writeBundle(bundle);
    }

    public static final Creator<BundleMessage> CREATOR = new Creator<BundleMessage>() {
        @Override
        public BundleMessage createFromParcel(Parcel source) {
            return new BundleMessage(source);
        }

        @Override
        public BundleMessage[] newArray(int size) {
            return new BundleMessage[size];
        }
    };
}
