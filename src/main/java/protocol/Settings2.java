/*
 * Reads a group of fifteen settings from a TLV item with tag 0x2101. PARSER fills a new Settings2
 * from keys 1 to 15 in field order, taking ints through getInt and strings through getString.
 */
package protocol;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

public final class Settings2 extends TlvItem {
    /**
     * Every field starts at 0 or the empty string; PARSER replaces all fifteen, so these defaults
     * only show on objects made with new.
     */
    public int mode = 0;
    public int volume = 0;
    public int brightness = 0;
    public int theme = 0;
    public int fontSize = 0;
    public int language = 0;
    public int vibration = 0;
    public int autoSync = 0;
    public int notifications = 0;
    public String ringtone = "";
    public String backupEmail = "";
    public int retention = 0;
    public String region = "";
    public String timezone = "";
    public String profileName = "";

    @Override
    public int getTag() {
        return 0x2101;
    }

    @Override
    public void writeTo(CommandCodec dest) {
    }

    public static final Creator PARSER = new Creator() {
        @Override
        public TlvItem create(CommandCodec src) {
            Settings2 item = new Settings2();
            // Keys 1 to 9 hold the int settings, mode through notifications, in field order.
            item.mode = ((TlvParcel) src).getInt(1);
            item.volume = ((TlvParcel) src).getInt(2);
            item.brightness = ((TlvParcel) src).getInt(3);
            item.theme = ((TlvParcel) src).getInt(4);
            item.fontSize = ((TlvParcel) src).getInt(5);
            item.language = ((TlvParcel) src).getInt(6);
            item.vibration = ((TlvParcel) src).getInt(7);
            item.autoSync = ((TlvParcel) src).getInt(8);
            item.notifications = ((TlvParcel) src).getInt(9);
            // Key 12 is an int between string keys 10, 11 and 13 to 15, so each key's getter must
            // match the type stored there.
            item.ringtone = ((TlvParcel) src).getString(10);
            item.backupEmail = ((TlvParcel) src).getString(11);
            item.retention = ((TlvParcel) src).getInt(12);
            item.region = ((TlvParcel) src).getString(13);
            item.timezone = ((TlvParcel) src).getString(14);
            item.profileName = ((TlvParcel) src).getString(15);
            return item;
        }
    };
}
