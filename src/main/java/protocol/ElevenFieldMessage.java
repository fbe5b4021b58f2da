/*
 * Maps twelve members to parcel fields: version under field 127, then title, width, height, depth,
 * quality, caption, rotation, bitrate, frames, colors and preview under fields 1 to 11 in
 * declaration order. FACTORY reads them back by the same numbers that writeTo writes, so
 * renumbering one side without the other would shift values into the wrong members.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class ElevenFieldMessage extends TlvItem {

    public int version;
    public String title;
    public int width;
    public int height;
    public int depth;
    public int quality;
    public String caption;
    public int rotation;
    public int bitrate;
    public int frames;
    public int colors;
    public byte[] preview;

    public static final TlvItem.Creator FACTORY = new TlvItem.Creator() {
        @Override
        public final TlvItem create(CommandCodec codec) {
            ElevenFieldMessage msg = new ElevenFieldMessage();
            // A codec that is not a TlvParcel makes this cast throw ClassCastException.
            TlvParcel parcel = (TlvParcel) codec;
            msg.version = parcel.getInt(127);
            msg.title = parcel.getString(1);
            msg.width = parcel.getInt(2);
            msg.height = parcel.getInt(3);
            msg.depth = parcel.getInt(4);
            msg.quality = parcel.getInt(5);
            msg.caption = parcel.getString(6);
            msg.rotation = parcel.getInt(7);
            msg.bitrate = parcel.getInt(8);
            msg.frames = parcel.getInt(9);
            msg.colors = parcel.getInt(10);
            msg.preview = parcel.getBytes(11);
            return msg;
        }
    };

    @Override
    public final void writeTo(CommandCodec codec) {
        TlvParcel parcel = (TlvParcel) codec;
        // Writes follow the same sequence that FACTORY reads in, starting with 127 and then 1 to
        // 11.
        parcel.putInt2(127, this.version);
        parcel.putString(1, this.title);
        parcel.putInt2(2, this.width);
        parcel.putInt2(3, this.height);
        parcel.putInt2(4, this.depth);
        parcel.putInt2(5, this.quality);
        parcel.putString(6, this.caption);
        parcel.putInt2(7, this.rotation);
        parcel.putInt2(8, this.bitrate);
        parcel.putInt2(9, this.frames);
        parcel.putInt2(10, this.colors);
        parcel.putBytes(11, this.preview);
    }

    @Override
    public final int getTag() {
        return 1922;
    }
}
