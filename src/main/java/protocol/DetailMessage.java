package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import java.util.ArrayList;

/**
 * DetailMessage — TLV item carrying extended metadata.
 *
 * Field layout:
 *   1 = title     (String)
 *   2 = kind      (int)
 *   3 = host      (String)
 *   4 = path      (String)
 *   5 = token     (String)
 *   6 = entries   (list of FileInfo items)
 *   7 = flags     (int)
 *   8 = status    (int)
 *   9 = code      (int)
 *  10 = label     (String)
 *  11 = startTime (long)
 *  12 = retries   (int)
 *  13 = priority  (int)
 *  14 = endTime   (long)
 *  15 = body      (bytes)
 *  16 = version   (int)
 *
 * Frame type constant: 0x0A02 (2562).
 */
public final class DetailMessage extends TlvItem {

    /**
     * Reads tags 1 to 16 with the same type per tag as writeTo. A tag or type change must be made
     * on both sides.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            DetailMessage obj = new DetailMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.title       = p.getString(1);
            obj.kind       = p.getInt(2);
            obj.host      = p.getString(3);
            obj.path    = p.getString(4);
            obj.token   = p.getString(5);
            // Raw ArrayList from FileInfo.FACTORY that may be null. The loop below checks for null
            // before casting each element to FileInfo.
            obj.entries    = (ArrayList) p.getParcelableList(6, FileInfo.TLV_CREATOR);
            obj.flags      = p.getInt(7);
            obj.status       = p.getInt(8);
            obj.code      = p.getInt(9);
            obj.label     = p.getString(10);
            // startTime and endTime use getLong and putLong2, while ExtendedMessage uses
            // getUnsignedInt and putLongValue. Keep each read paired with its own writer.
            obj.startTime       = p.getLong(11);
            obj.retries       = p.getInt(12);
            obj.priority    = p.getInt(13);
            obj.endTime      = p.getLong(14);
            obj.body = p.getBytes(15);

            if (obj.entries != null) {
                for (Object o : obj.entries) {
                    FileInfo info = (FileInfo) o;
                    long m = info.modified;
                }
            }

            obj.version       = p.getInt(16);
            return obj;
        }
    };

    public String  title;
    public int     kind;
    public String  host;
    public String  path;
    public String  token;
    public ArrayList entries;
    public int     flags;
    public int     status;
    public int     code;
    public String  label;
    public long    startTime;
    public int     retries;
    public int     priority;
    public long    endTime;
    public byte[]  body;
    public int     version;

    /**
     * Explicit 0 equals Java's int default. FACTORY overwrites version from tag 16.
     */
    public DetailMessage() {
        this.version = 0;
    }

    @Override
    public final int getTag() {
        // EmptyMessage returns the same 0x0A02, so the tag alone does not distinguish the two.
        return 0x0A02;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putString(1, title);
        p.putInt2(2, kind);
        p.putString(3, host);
        p.putString(4, path);
        p.putString(5, token);
        p.putParcelableList(6, entries);
        p.putInt2(7, flags);
        p.putInt2(8, status);
        p.putInt2(9, code);
        p.putString(10, label);
        p.putLong2(11, startTime);
        p.putInt2(12, retries);
        p.putInt2(13, priority);
        p.putLong2(14, endTime);
        p.putBytes(15, body);
        p.putInt2(16, version);
    }
}
