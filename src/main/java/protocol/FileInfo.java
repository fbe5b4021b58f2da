/*
 * Carries one file's metadata as a TLV item with tag 1. TLV_CREATOR reads inner tags 1 to 11 into
 * fields and writeTo writes the same tags, leaving out 6 to 9 when their string is null. id is
 * never encoded, so it does not survive a write and read round trip. Equality uses name and size
 * only, and the hash uses name alone.
 */
package protocol;

import android.util.Log;

import app.handoff2.TextHelper;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class FileInfo
extends TlvItem
implements Cloneable {
    /**
     * Reads all eleven tags in order with the getter matching each field's type, mirroring
     * writeTo.
     */
    public static final TlvItem.Creator TLV_CREATOR = new TlvItem.Creator(){

        @Override
        public final TlvItem create(CommandCodec commandCodec) {
            FileInfo fileInfo = new FileInfo();
            TlvParcel tlvParcel = (TlvParcel)commandCodec;
            fileInfo.type = tlvParcel.getInt(1);
            fileInfo.name = tlvParcel.getString(2);
            fileInfo.digest = tlvParcel.getBytes(3);
            fileInfo.size = tlvParcel.getLong(4);
            fileInfo.modified = tlvParcel.getLong(5);
            fileInfo.path = tlvParcel.getString(6);
            fileInfo.mime = tlvParcel.getString(7);
            fileInfo.thumb = tlvParcel.getString(8);
            fileInfo.owner = tlvParcel.getString(9);
            fileInfo.created = tlvParcel.getLong(10);
            fileInfo.status = tlvParcel.getInt(11);
            return fileInfo;
        }
    };
    public long created;
    public byte[] digest;
    /**
     * Set only through the full constructor; neither the creator nor writeTo touches it.
     */
    public Long id;
    public String mime;
    public long modified;
    public String name;
    public String owner;
    public String path;
    public long size;
    public int status;
    public String thumb;
    public int type;

    public FileInfo() {
    }

    /**
     * The digest array is copied, so later changes to the caller's array do not reach this object.
     */
    public FileInfo(int type, Long id, String name, long size, byte[] digest, long modified, String path, String mime, String thumb, String owner, int status, long created) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.size = size;
        this.digest = digest != null ? digest.clone() : null;
        this.modified = modified;
        this.path = path;
        this.mime = mime;
        this.thumb = thumb;
        this.owner = owner;
        this.created = created;
        this.status = status;
    }

    @Override
    public final int getTag() {
        return 1;
    }

    @Override
    public final void writeTo(CommandCodec commandCodec) {
        int type = this.type;
        TlvParcel tlvParcel = (TlvParcel)commandCodec;
        tlvParcel.putInt2(1, type);
        tlvParcel.putString(2, this.name);
        tlvParcel.putBytes(3, this.digest);
        tlvParcel.putLong2(4, this.size);
        tlvParcel.putLong2(5, this.modified);
        // each optional string field is written only when it is present
        if (this.path != null) {
            tlvParcel.putString(6, this.path);
        }
        if (this.mime != null) {
            tlvParcel.putString(7, this.mime);
        }
        if (this.thumb != null) {
            tlvParcel.putString(8, this.thumb);
        }
        if (this.owner != null) {
            tlvParcel.putString(9, this.owner);
        }
        tlvParcel.putLong2(10, this.created);
        tlvParcel.putInt2(11, this.status);
    }

    /**
     * The copy comes from the full constructor, so it gets its own digest array and carries id
     * across, which an encode and decode would lose.
     */
    @Override
    public final FileInfo clone() {
        try {
            super.clone();
        }
        catch (CloneNotSupportedException cloneNotSupportedException) {
            StringBuilder stringBuilder = TextHelper.startBuilder("FileInfo : ");
            stringBuilder.append(cloneNotSupportedException.getMessage());
            Log.e("Handoff-FileInfo", stringBuilder.toString());
        }
        return new FileInfo(this.type, this.id, this.name, this.size, this.digest, this.modified, this.path, this.mime, this.thumb, this.owner, this.status, this.created);
    }

    /**
     * Two entries with the same name and size, for example both "a.txt" of 100 bytes, are equal
     * even when their paths, digests or times differ.
     */
    @Override
    public final boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object instanceof FileInfo) {
            FileInfo fileInfo = (FileInfo)object;
            return this.name.equals(fileInfo.name) && this.size == fileInfo.size;
        }
        return false;
    }

    /**
     * Hashing the name alone stays consistent with equals, because equal objects always share a
     * name.
     */
    @Override
    public final int hashCode() {
        return this.name.hashCode();
    }
}
