package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

/**
 * SummaryMessage — TLV item carrying a summary.
 *
 * Field layout:
 *   1 = title    (String)
 *   2 = rank     (int)
 *   3 = score    (int)
 *   4 = author   (String)
 *   5 = summary  (String)
 *   6 = revision (int)
 *
 * Frame type constant: 0x0301 (769).
 */
public final class SummaryMessage extends TlvItem {

    /**
     * Strings sit at tags 1, 4 and 5 and ints at tags 2, 3 and 6. writeTo uses the same type for
     * each tag.
     */
    public static final Creator FACTORY = new Creator() {
        @Override
        public final TlvItem create(CommandCodec parcel) {
            SummaryMessage obj = new SummaryMessage();
            TlvParcel p = (TlvParcel) parcel;
            obj.title     = p.getString(1);
            obj.rank   = p.getInt(2);
            obj.score   = p.getInt(3);
            obj.author  = p.getString(4);
            obj.summary = p.getString(5);
            obj.revision   = p.getInt(6);
            return obj;
        }
    };

    public String title;
    public int    rank;
    public int    score;
    public String author;
    public String summary;
    public int    revision;

    @Override
    public final int getTag() {
        // IntPairMessage returns the same 0x0301, so dispatching on the tag cannot tell the two
        // apart.
        return 0x0301;
    }

    @Override
    public final void writeTo(CommandCodec parcel) {
        TlvParcel p = (TlvParcel) parcel;
        p.putString(1, title);
        p.putInt2(2, rank);
        p.putInt2(3, score);
        p.putString(4, author);
        p.putString(5, summary);
        p.putInt2(6, revision);
    }
}
