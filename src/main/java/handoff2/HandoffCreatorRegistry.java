/*
 * Maps numeric command IDs to TLV item creators so incoming messages can be decoded by type. The
 * table is static and filled once when the class loads. findCreator, an override of TlvCodec,
 * looks up one ID, and newParcel supplies the parcel type that the codec works with. INSTANCE is
 * the shared entry point.
 */
package handoff2;

import android.util.SparseArray;

import protocol.SessionState;
import protocol.RangeMessage;
import protocol.StringIntStringMessage;
import protocol.RecordMessage;
import protocol.IntMessage;
import protocol.QuadIntMessage;
import protocol.BlobMessage;
import protocol.SummaryMessage;
import protocol.NamedIntMessage;
import protocol.PairMessage;
import protocol.ConnectionConfigPacket;
import protocol.PcCapabilityPacket;

import app.handoff.message.Message8961;
import app.handoff.message.IntPairMessage;
import app.handoff.message.ModeIntPairMessage;
import app.handoff.message.CodeIntMessage;
import app.handoff.message.QuadIntStringMessage;
import app.handoff.message.StringMessage;
import app.handoff.message.BatteryInfoNotifyMessage;
import app.handoff.message.FiveIntMessage;
import app.handoff.message.IntPairMessage2;
import app.handoff.message.IntAndBytesMessage;
import app.handoff.message.StringIntIntMessage;
import app.handoff.message.ShortIntMessage;
import app.handoff.message.ExtendedDetailedMessage;
import app.handoff.message.TypedIntStringMessage;
import app.handoff.message.DisplayResultMessage;
import message.GenericMessage;

import app.handoff8.MultiDisplayPCCastServerInfoNotification;
import app.handoff8.MultiDisplayModifyWindowRequest;
import app.handoff8.MultiDisplayModifyWindowResponse;
import app.handoff8.MultiDisplayWindowUpdateNotification;
import app.handoff8.MultiDisplayRemoteConfigXmlNotification;
import app.handoff8.TripleIntMessage;
import app.handoff8.MultiDisplayPcResolutionChangeResponse;
import app.handoff8.HandoffEmptyRequest;
import app.handoff8.HandoffEmptyCommand;
import app.handoff8.MultiDisplayAppResourceResponse;
import app.handoff8.MultiDisplayWindowRemoveNotification;
import app.handoff8.MultiStreamDisplaySizeRequest;
import app.handoff8.MultiStreamDisplaySizeResponse;
import app.handoff8.PairIntMessage;
import app.handoff8.CodecResponse;

import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.CommandCodec;
import app.tlv.TlvParcel;

import util.LogUtils;

/**
 * 按命令号提供不同协议下消息的创建器
 */
public final class HandoffCreatorRegistry extends TlvCodec {
    /**
     * Shared instance; the creator table is static, so every instance would see the same mappings.
     */
    public static HandoffCreatorRegistry INSTANCE = new HandoffCreatorRegistry();
    /**
     * Keyed by command ID; SparseArray stores int keys without boxing, and a second put under the
     * same key would replace the first, so each ID must appear once.
     */
    public static SparseArray<TlvItem.Creator<?>> creators = new SparseArray<>();

    static {
        // The first group registers creators from the protocol package; the order of put calls
        // does not affect lookup.
        creators.put(258, RecordMessage.FACTORY);
        creators.put(386, IntMessage.FACTORY);
        creators.put(513, NamedIntMessage.FACTORY);
        creators.put(769, SummaryMessage.FACTORY);

        // Creators from the multi-display message package are registered under their own IDs, one
        // put per ID.
        creators.put(22, MultiDisplayPCCastServerInfoNotification.CREATOR);

        creators.put(1025, PairMessage.FACTORY);
        creators.put(1282, ConnectionConfigPacket.PARSER);
        creators.put(1410, PcCapabilityPacket.PARSER);
        creators.put(1537, SessionState.TLV_CREATOR);
        creators.put(1793, StringIntStringMessage.FACTORY);
        creators.put(2049, RangeMessage.TLV_CREATOR);
        creators.put(2305, QuadIntMessage.FACTORY);
        creators.put(2561, BlobMessage.FACTORY);

        creators.put(3074, MultiDisplayModifyWindowRequest.CREATOR);
        creators.put(3202, MultiDisplayModifyWindowResponse.CREATOR);
        creators.put(3329, MultiDisplayWindowUpdateNotification.DECODER);
        creators.put(3585, MultiDisplayRemoteConfigXmlNotification.CREATOR);
        creators.put(3842, TripleIntMessage.CREATOR);
        creators.put(3970, MultiDisplayPcResolutionChangeResponse.CREATOR);
        creators.put(4098, HandoffEmptyRequest.DECODER);
        creators.put(6658, HandoffEmptyCommand.DECODER);
        creators.put(4226, MultiDisplayAppResourceResponse.DECODER);
        creators.put(4353, MultiDisplayWindowRemoveNotification.DECODER);
        creators.put(7170, MultiStreamDisplaySizeRequest.DECODER);
        creators.put(7298, MultiStreamDisplaySizeResponse.DECODER);

        // This group registers creators from the app message package.
        creators.put(8193, StringMessage.CREATOR);
        creators.put(8449, QuadIntStringMessage.CREATOR);
        // Fully qualified to tell it apart from protocol.IntMessage, which is registered under
        // 386.
        creators.put(8578, app.handoff.message.IntMessage.CREATOR);

        // Parsers and creators are both TlvItem.Creator values here, so a field named PARSER,
        // CREATOR, DECODER or FACTORY registers the same way.
        creators.put(34, CodeIntMessage.PARSER);
        creators.put(8961, Message8961.PARSER);
        creators.put(9217, IntPairMessage.PARSER);
        creators.put(37, GenericMessage.PARSER);
        creators.put(9729, ModeIntPairMessage.PARSER);
        creators.put(9985, IntPairMessage2.CREATOR);

        creators.put(40, ShortIntMessage.CREATOR);
        creators.put(10497, StringIntIntMessage.CREATOR);
        creators.put(12289, FiveIntMessage.CREATOR);
        creators.put(6914, PairIntMessage.CREATOR);
        creators.put(7042, CodecResponse.CREATOR);
        creators.put(12802, TypedIntStringMessage.PARSER);
        creators.put(12930, ExtendedDetailedMessage.PARSER);
        creators.put(13059, IntAndBytesMessage.CREATOR);
        creators.put(13313, DisplayResultMessage.CREATOR);
        creators.put(12545, BatteryInfoNotifyMessage.CREATOR);
    }

    @Override
    public final CommandCodec newParcel() {
        return new TlvParcel();
    }

    @Override
    public final TlvItem.Creator<?> findCreator(int cmdID) {
        LogUtils.logInfo("handoff-HandoffShareScreenModelCreatorLoaderNew", "getCreator");

        return creators.get(cmdID);
    }
}
