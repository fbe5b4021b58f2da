/*
 * Maps TLV type codes to the creators that decode them for this codec, filled once when the class
 * loads. findCreator looks a code up in that static map and returns null for any code not listed.
 * Some codes are shared with PrimaryTypeRegistry but point to different creators, so the registry
 * an item is decoded through decides which type it becomes.
 */
package handoff.types;

import protocol.LoginInfo;
import protocol.PairInfo;
import protocol.ModeMessage;
import protocol.NamePair;
import protocol.Tally;
import protocol.NamePair2;
import protocol.Post;
import protocol.Heartbeat;
import protocol.Ack;
import protocol.IndexPair;
import protocol.Settings2;
import protocol.Marker;
import protocol.Record;
import protocol.Note;
import protocol.Quota;
import protocol.Attachment;
import protocol.IntMessageZero;
import protocol.BinaryPayloadMessage;
import protocol.IntMessageSixFiveThreeZero;
import protocol.TwoIntMessage;
import protocol.IntMessageMinusOne;
import protocol.IntMessageEightThreeTwoTwo;
import protocol.CounterMessage;
import protocol.HotspotRequest;
import protocol.TripleStringMessage;
import protocol.ExtendedMessage;
import protocol.HeaderMessage;
import protocol.EmptyMessage;
import protocol.DeviceInfoPacket;
import protocol.AuthInfoPacket;
import protocol.Notice;
import protocol.StatusCode;
import protocol.Pong;
import protocol.Bounds;

import app.tlv.TlvCodec;
import app.tlv.TlvItem;

import app.handoff.message.TripleDeviceConnectStatusMessage;

import handoff.protocol.HandoffSetupCommand;
import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff.protocol.ConnWifiP2pSetupResponse;
import handoff.protocol.P2pDisconnectRequest;
import handoff.protocol.P2pDisconnectResponse;
import handoff.protocol.ChannelMessage;
import handoff.protocol.RemoteServerStatus;
import handoff.protocol.DisplayStatusMessage;
import handoff.protocol.HeartbeatMessage;
import handoff.protocol.AckMessage;

import java.util.HashMap;

public final class SecondaryTypeRegistry extends TlvCodec {
    /**
     * Holds 45 entries with each code listed once, so no put overwrites an earlier one. The static
     * block fills the map after instance is created. That order does no harm, because findCreator
     * only reads the map when it is called.
     */
    public static HashMap<Integer, TlvItem.Creator<?>> decoders = new HashMap<>();
    public static SecondaryTypeRegistry instance = new SecondaryTypeRegistry();

    static {
        decoders.put(0x202, Record.PARSER);
        decoders.put(0x282, Attachment.PARSER);
        decoders.put(0x103, HandoffSetupCommand.PARSER);
        decoders.put(0x102, ConnWifiP2pSetupRequest.PARSER);
        // 0x182 decodes as ConnWifiP2pSetupResponse here but as Badge in PrimaryTypeRegistry.
        decoders.put(0x182, ConnWifiP2pSetupResponse.PARSER);
        decoders.put(0x602, P2pDisconnectRequest.PARSER);
        decoders.put(0x682, P2pDisconnectResponse.PARSER);
        decoders.put(0x1003, ChannelMessage.PARSER);
        decoders.put(0x1101, RemoteServerStatus.PARSER);
        decoders.put(0x1201, DisplayStatusMessage.PARSER);
        decoders.put(0x502, HeartbeatMessage.FACTORY);
        decoders.put(0x582, AckMessage.FACTORY);
        decoders.put(0x701, Notice.PARSER);
        decoders.put(0x781, StatusCode.PARSER);
        decoders.put(0x702, Post.PARSER);
        decoders.put(0x782, Pong.PARSER);
        decoders.put(0x802, Marker.PARSER);
        decoders.put(0x882, Quota.PARSER);
        decoders.put(0x902, HotspotRequest.FACTORY);
        decoders.put(0x982, TripleStringMessage.FACTORY);
        decoders.put(0x981, CounterMessage.FACTORY);
        // 0x1401 decodes as BinaryPayloadMessage here but as Size in PrimaryTypeRegistry.
        decoders.put(0x1401, BinaryPayloadMessage.FACTORY);
        decoders.put(0x1501, IndexPair.PARSER);
        decoders.put(0x1701, TwoIntMessage.FACTORY);
        decoders.put(0x1803, Heartbeat.PARSER);
        decoders.put(0x2301, Bounds.PARSER);
        decoders.put(0x601, ExtendedMessage.FACTORY);
        decoders.put(0x681, HeaderMessage.FACTORY);
        decoders.put(0x301, NamePair2.PARSER);
        decoders.put(0x381, Ack.PARSER);
        decoders.put(0x303, NamePair.TLV_CREATOR);
        decoders.put(0x383, Tally.PARSER);
        decoders.put(0x304, AuthInfoPacket.PARSER);
        decoders.put(0x384, LoginInfo.TLV_CREATOR);
        decoders.put(0x305, PairInfo.TLV_CREATOR);
        decoders.put(0x385, ModeMessage.TLV_CREATOR);
        decoders.put(0xa02, EmptyMessage.FACTORY);
        decoders.put(0xa82, DeviceInfoPacket.PARSER);
        decoders.put(0x1601, Note.PARSER);
        decoders.put(0x1902, IntMessageZero.FACTORY);
        decoders.put(0x1982, IntMessageSixFiveThreeZero.FACTORY);
        decoders.put(0x2002, IntMessageMinusOne.FACTORY);
        decoders.put(0x2082, IntMessageEightThreeTwoTwo.FACTORY);
        decoders.put(0x2101, Settings2.PARSER);
        decoders.put(0x2701, TripleDeviceConnectStatusMessage.CREATOR);
    }

    @Override // app.tlv.TlvCodec
    public final TlvItem.Creator<?> findCreator(int type) {
        // An unlisted code such as 0x200 returns null, so callers of findCreator have to handle a
        // missing creator.
        return decoders.get(Integer.valueOf(type));
    }
}
