/*
 * TLV message with tag 0x101 that describes a handoff notification under keys 1 to 18: strings, a
 * long size, thumbnail and icon bytes, dimensions, a duration and four trailing option ints.
 * writeTo always emits every key, but the parser treats keys 15 to 18 as optional, so a sender
 * that omits them still decodes. HandoffMessageFactory maps 0x101 to this parser.
 */
package app.handoff.message;

import app.handoff2.TextHelper;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public class HandoffNotificationNotify extends TlvItem {
    public String name;
    public int mode;
    public String path;
    public long size;
    public String title;
    public String subtitle;
    public byte[] thumbnail;
    public byte[] icon;
    public int type;
    public String url;
    /**
     * A payload string at key 11, separate from the TLV tag 0x101 that getTag returns.
     */
    public String tag;
    public int width;
    public int height;
    public int duration;
    /**
     * option1 to option4 sit at keys 0xf to 0x12 (15 to 18) and are the only fields with decode
     * defaults.
     */
    public int option1;
    public int option2;
    public int option3;
    public int option4;

    public HandoffNotificationNotify() {
    }

    @Override
    public int getTag() {
        return 0x101;
    }


    @Override
    public void writeTo(CommandCodec parcel) {
        ((TlvParcel) parcel).putString(1, name);
        ((TlvParcel) parcel).putInt2(2, mode);
        ((TlvParcel) parcel).putString(3, path);
        ((TlvParcel) parcel).putLong2(4, size);
        ((TlvParcel) parcel).putString(5, title);
        ((TlvParcel) parcel).putString(6, subtitle);
        ((TlvParcel) parcel).putBytes(7, thumbnail);
        ((TlvParcel) parcel).putBytes(8, icon);
        ((TlvParcel) parcel).putInt2(9, type);
        ((TlvParcel) parcel).putString(10, url);
        ((TlvParcel) parcel).putString(11, tag);
        ((TlvParcel) parcel).putInt2(12, width);
        ((TlvParcel) parcel).putInt2(13, height);
        ((TlvParcel) parcel).putInt2(14, duration);
        ((TlvParcel) parcel).putInt2(0xf, option1);
        ((TlvParcel) parcel).putInt2(0x10, option2);
        ((TlvParcel) parcel).putInt2(0x11, option3);
        ((TlvParcel) parcel).putInt2(0x12, option4);
    }


    public static final HandoffNotificationNotifyParser PARSER = new HandoffNotificationNotifyParser();

    /**
     * Private, so other code reaches it only through PARSER.
     */
    private static final class HandoffNotificationNotifyParser implements Creator {
        @Override
        public TlvItem create(CommandCodec parcel) {
            final HandoffNotificationNotify myself = new HandoffNotificationNotify();
            myself.name = ((TlvParcel) parcel).getString(1);
            myself.mode = ((TlvParcel) parcel).getInt(2);
            myself.path = ((TlvParcel) parcel).getString(3);
            myself.size = ((TlvParcel) parcel).getLong(4);
            myself.title = ((TlvParcel) parcel).getString(5);
            myself.subtitle = ((TlvParcel) parcel).getString(6);
            myself.thumbnail = ((TlvParcel) parcel).getBytes(7);
            myself.icon = ((TlvParcel) parcel).getBytes(8);
            myself.type = ((TlvParcel) parcel).getInt(9);
            myself.url = ((TlvParcel) parcel).getString(10);
            myself.tag = ((TlvParcel) parcel).getString(11);
            myself.width = ((TlvParcel) parcel).getInt(12);
            myself.height = ((TlvParcel) parcel).getInt(13);
            myself.duration = ((TlvParcel) parcel).getInt(14);
            // option1 defaults to -1000 and the other three options to -1. For example, a parcel
            // holding only keys 1 to 14 decodes to option1 = -1000 and option2, option3 and
            // option4 = -1.
            myself.option1 = this.readOptionalInt(parcel, 0xf, -1000);
            myself.option2 = this.readOptionalInt(parcel, 0x10, -1);
            myself.option3 = this.readOptionalInt(parcel, 0x11, -1);
            myself.option4 = this.readOptionalInt(parcel, 0x12, -1);
            return myself;
        }

        // returns the default when the parcel has no entry for the key
        private int readOptionalInt(CommandCodec parcel, int key, int defval) {
            // Presence is tested by getBytes(key) returning non-null. Only then is the int read.
            // Otherwise the key is debug-logged and defval is returned.
            if (((TlvParcel) parcel).getBytes(key) != null) {
                return ((TlvParcel) parcel).getInt(key);
            }
            TextHelper.logDebugStringInt("parceler not has id:", key, "HandoffNotificationNotify");
            return defval;
        }
    }
}
