package wifi;

import java.nio.ByteBuffer;

import app.tlv.TlvParcel;
import protocol.Settings2;

/**
 * Turns the PC's Wi-Fi AP notice (tag 8449) into the configuration bytes handed to
 * WifiManagerEx.setPeerWifiCfgInfo: the fifteen fields as tag-length-value records, numbered 1 to
 * 15 as they came from the PC.
 */
public final class ApInfoConverter {
    private ApInfoConverter() {
    }

    public static byte[] toBytes(Settings2 info) {
        if (info == null) {
            return new byte[0];
        }
        TlvParcel parcel = new TlvParcel();
        parcel.putInt2(1, info.mode);
        parcel.putInt2(2, info.volume);
        parcel.putInt2(3, info.brightness);
        parcel.putInt2(4, info.theme);
        parcel.putInt2(5, info.fontSize);
        parcel.putInt2(6, info.language);
        parcel.putInt2(7, info.vibration);
        parcel.putInt2(8, info.autoSync);
        parcel.putInt2(9, info.notifications);
        parcel.putString(10, info.ringtone);
        parcel.putString(11, info.backupEmail);
        parcel.putInt2(12, info.retention);
        parcel.putString(13, info.region);
        parcel.putString(14, info.timezone);
        parcel.putString(15, info.profileName);
        ByteBuffer out = ByteBuffer.allocate(parcel.byteCount);
        for (Object buffer : parcel.buffers) {
            if (buffer != null) {
                out.put(((ByteBuffer) buffer).array());
            }
        }
        return out.array();
    }
}
