/*
 * Encodes the PC projection capabilities as TLV item 1410 with int and string sub-tags 1 to 20.
 * Most sub-tags copy a field, but sub-tag 12 is worked out on write from the board platform
 * property and the codec_type setting of the shared MultiscreenCapabilityParser. PARSER reads
 * every sub-tag except 7, 8 and 12, so reserved3 and reserved4 keep 0 after parsing and the
 * computed value is not stored.
 */
package protocol;

import android.util.Log;

import com.huawei.android.os.SystemPropertiesEx;

import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import com.huawei.pcassistant.collaboration.util.MultiscreenCapabilityParser;

public final class PcCapabilityPacket extends TlvItem
{
    private static final String MT_PLATFORM_MT6885 = "mt6885";
    private static final String MT_PLATFORM_MT6889 = "mt6889";

    public int audioChannels = 0;
    public int encoderLevel = 1080;
    public int frameLatency = 0;
    public int hdrSupport = 0;
    public int keyboardSupport = 0;
    public int maxBitrate = 0;
    public String platformName = "";
    public int protocolVersion = 0;
    public int reserved1 = 0;
    public int reserved2 = 0;
    public int reserved3 = 0;
    public int reserved4 = 0;
    public int sampleRate = 0;
    public int screenDensity = 0;
    public int screenHeight = 0;
    public int screenWidth = 0;
    public int sessionTimeout = 0;
    public int touchSupport = 0;
    public int videoCodec = 0;

    public PcCapabilityPacket()
    {
    }

    @Override
    public void writeTo(CommandCodec codec)
    {
        TlvParcel parcel = (TlvParcel) codec;
        // Sub-tag numbers do not follow field order: width goes under 3, height under 1 and
        // density under 2, and PARSER uses the same mapping.
        parcel.putInt2(3, screenWidth);
        parcel.putInt2(1, screenHeight);
        parcel.putInt2(2, screenDensity);
        parcel.putString(4, platformName);
        parcel.putInt2(5, reserved1);
        parcel.putInt2(6, reserved2);
        parcel.putInt2(7, reserved3);
        parcel.putInt2(8, reserved4);
        parcel.putInt2(9, hdrSupport);
        parcel.putInt2(10, touchSupport);
        parcel.putInt2(11, keyboardSupport);

        // The property defaults to UNDEFINED, which matches neither MT platform name.
        String platformInfo = SystemPropertiesEx.get("ro.board.platform", "UNDEFINED");
        // The shared parser is created on first use, with a second null check under the class lock
        // so threads that waited do not create another.
        if (MultiscreenCapabilityParser.instance == null) {
            synchronized (MultiscreenCapabilityParser.class) {
                if (MultiscreenCapabilityParser.instance == null) {
                    MultiscreenCapabilityParser.instance = new MultiscreenCapabilityParser();
                }
            }
        }
        // A missing key yields "-1"; the map value is cast to String.
        String codecTypeString = (String) MultiscreenCapabilityParser.instance.configs.getOrDefault("codec_type", "-1");
        // Starting from -1 means an unparseable setting ends up like a missing one.
        int codecType = Integer.parseInt("-1");
        try {
            codecType = Integer.parseInt(codecTypeString);
        } catch (NumberFormatException exception) {
            Log.e("Handoff-PcProjectionCapabilityUtils", "getCodecType: codecTypeString = " + codecTypeString + ", can not cast to Integer!");
        }
        // Any value of 1 or less becomes Integer.MAX_VALUE, so only an exact 2 can select 2 below.
        if (codecType <= 1) {
            codecType = Integer.MAX_VALUE;
        }
        boolean isMtkPlatform = MT_PLATFORM_MT6885.equalsIgnoreCase(platformInfo) || MT_PLATFORM_MT6889.equalsIgnoreCase(platformInfo);
        // Sub-tag 12 is 2 on MT6885 or MT6889 boards, matched ignoring case, or when codec_type is
        // "2"; otherwise 1. For example "abc" parses to -1, is raised to MAX_VALUE and gives 1 on
        // other platforms, as does "3".
        parcel.putInt2(12, isMtkPlatform || codecType == 2 ? 2 : 1);
        parcel.putInt2(13, maxBitrate);
        parcel.putInt2(14, audioChannels);
        parcel.putInt2(15, videoCodec);
        parcel.putInt2(16, encoderLevel);
        parcel.putInt2(17, sampleRate);
        parcel.putInt2(18, frameLatency);
        parcel.putInt2(19, sessionTimeout);
        parcel.putInt2(20, protocolVersion);
    }

    @Override
    public int getTag() {
        return 1410;
    }

    public static final TlvItem.Creator PARSER = new TlvItem.Creator() {
        @Override
        public TlvItem create(CommandCodec codec) {
            PcCapabilityPacket head = new PcCapabilityPacket();
            TlvParcel parcel = (TlvParcel) codec;
            head.screenWidth = parcel.getInt(3);
            head.screenHeight = parcel.getInt(1);
            head.screenDensity = parcel.getInt(2);
            head.platformName = parcel.getString(4);
            head.reserved1 = parcel.getInt(5);
            head.reserved2 = parcel.getInt(6);
            head.hdrSupport = parcel.getInt(9);
            head.touchSupport = parcel.getInt(10);
            head.keyboardSupport = parcel.getInt(11);
            head.maxBitrate = parcel.getInt(13);
            head.audioChannels = parcel.getInt(14);
            head.videoCodec = parcel.getInt(15);
            head.encoderLevel = parcel.getInt(16);
            head.sampleRate = parcel.getInt(17);
            head.frameLatency = parcel.getInt(18);
            head.sessionTimeout = parcel.getInt(19);
            head.protocolVersion = parcel.getInt(20);
            return head;
        }
    };
}
