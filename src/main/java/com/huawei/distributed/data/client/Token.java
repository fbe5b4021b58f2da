/*
 * Carries a readiness flag and an id string across Binder, written as an int of 1 or 0 followed by
 * the id.
 */
package com.huawei.distributed.data.client;

import android.os.Parcel;
import android.os.Parcelable;

public class Token implements Parcelable {
    public Token() {
        // The id joins Object's default toString (class name plus hash) with the current time in
        // milliseconds.
        tokenId = toString() + System.currentTimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ready ? 1 : 0);
        dest.writeString(tokenId);
    }

    public boolean ready = false;
    public String tokenId;

    /**
     * For binder data transmission
     */
    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel source) {
            return new Token(source);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };

    public Token(Parcel source) {
        // Any int other than exactly 1 reads as not ready.
        ready = source.readInt() == 1;
        tokenId = source.readString();
    }
}
