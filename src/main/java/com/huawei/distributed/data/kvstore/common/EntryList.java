/*
 * Sends a list of entries across Binder as a presence marker, a count, and a 1 before each entry's
 * own parcel form. The constructor reads the same layout back with bounds checks.
 */
package com.huawei.distributed.data.kvstore.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * KvEntry list
 */
public class EntryList implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null and empty lists both go out as -1 alone.
        if (Objects.isNull(entries) || entries.size() == 0) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeInt(entries.size());
            for (Entry i : entries) {
                dest.writeInt(1);
                i.writeToParcel(dest, flags);
            }
        }
    }

    public List<Entry> entries = new ArrayList<>();

    public EntryList() {
    }

    public EntryList(Parcel in) {
        if (in.readInt() != -1) {
            int entryListLen = in.readInt();
            // at most 10000 entries are read
            int MAX_ENTRY_COUNT = 10000;
            // A count below 0 or above 10000 aborts the read, leaving entries as the empty list
            // from its initializer. A count of 0 also yields an empty list.
            if (entryListLen < 0 || entryListLen > MAX_ENTRY_COUNT) {
                return;
            }
            this.entries = new ArrayList<>();
            for (int i = 0; i < entryListLen; i++) {
                // A per-entry marker other than 1 stops the read and keeps the entries read so
                // far. For example, a count of 3 with markers 1, 1, 0 yields two entries.
                if (in.readInt() != 1) {
                    return;
                }
                Entry entry = Entry.CREATOR.createFromParcel(in);
                if (entry != null) {
                    this.entries.add(entry);
                }
            }
        }
    }

    public static final Creator<EntryList> CREATOR = new Creator<EntryList>() {
        @Override
        public EntryList createFromParcel(Parcel source) {
            return new EntryList(source);
        }

        @Override
        public EntryList[] newArray(int size) {
            return new EntryList[size];
        }
    };
}
