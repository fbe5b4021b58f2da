/*
 * Carries the added, updated and deleted entries of a key-value store change across Binder. Each
 * list takes a slot made of a marker int, followed by an EntryList in its own format unless the
 * marker is -1. The constructor reads the three slots in the same fixed order.
 */
package com.huawei.distributed.data.kvstore.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ChangeNotification implements Parcelable {
    /**
     * Start as empty lists, so a slot marked -1 leaves an empty list rather than null.
     */
    public List<Entry> addedEntries = new ArrayList<>();
    public List<Entry> updatedEntries = new ArrayList<>();
    public List<Entry> deletedEntries = new ArrayList<>();

    public ChangeNotification(Parcel in) {
        // Any marker other than -1 means an EntryList follows; writeToParcel writes only -1 or 1.
        if (in.readInt() != -1) {
            EntryList list = EntryList.CREATOR.createFromParcel(in);
            if (list == null) {
                return;
            }
            this.addedEntries = list.entries;
        }
        if (in.readInt() != -1) {
            EntryList list = EntryList.CREATOR.createFromParcel(in);
            if (list == null) {
                return;
            }
            this.updatedEntries = list.entries;
        }
        if (in.readInt() != -1) {
            EntryList list = EntryList.CREATOR.createFromParcel(in);
            if (list == null) {
                return;
            }
            this.deletedEntries = list.entries;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null or empty list is sent as -1 alone, so both arrive as an empty list.
        if (Objects.isNull(addedEntries) || addedEntries.size() == 0) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            // Wrapping in EntryList reuses its length-prefixed format, which adds its own leading
            // 1. For example, two added entries write 1, 1, 2, then a 1 plus the entry for each.
            EntryList list = new EntryList();
            list.entries = this.addedEntries;
            list.writeToParcel(dest, flags);
        }
        if (Objects.isNull(updatedEntries) || updatedEntries.size() == 0) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            EntryList list = new EntryList();
            list.entries = this.updatedEntries;
            list.writeToParcel(dest, flags);
        }
        if (Objects.isNull(deletedEntries) || deletedEntries.size() == 0) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            EntryList list = new EntryList();
            list.entries = this.deletedEntries;
            list.writeToParcel(dest, flags);
        }
    }

    public static final Creator<ChangeNotification> CREATOR = new Creator<ChangeNotification>() {
        @Override
        public ChangeNotification createFromParcel(Parcel source) {
            return new ChangeNotification(source);
        }

        @Override
        public ChangeNotification[] newArray(int size) {
            return new ChangeNotification[size];
        }
    };
}
