/*
 * Maps message tags to the creators that build message objects from a parcel. A static block fills
 * one shared HashMap once during class initialisation. findCreator looks a tag up in that map, and
 * newParcel gives the codec a fresh TlvParcel to read from or write to. A tag with no entry makes
 * findCreator return null, and putting an existing key again would keep only the later creator.
 */
package handoff.protocol;

import app.galravik.GalraVikRequest;
import app.galravik.GalraVikResponse;
import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import app.handoff.message.PcPadConnectStopResponse;
import app.handoff8.MultiDisplaySecurityLayerNotification;
import app.handoff.message.ObjectListMessage;
import app.handoff.message.TripleDeviceConnectStatusMessage;
import app.handoff.message.TwoIntMessage2;

import protocol.LoginInfo;
import protocol.PairInfo;
import protocol.ModeMessage;
import protocol.NamePair;
import protocol.Tally;
import protocol.NamePair2;
import protocol.Heartbeat;
import protocol.Ack;
import protocol.IndexPair;
import protocol.Reply;
import protocol.Settings2;
import protocol.Marker;
import protocol.Record;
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
import protocol.Post;
import protocol.Pong;
import protocol.Bounds;
import protocol.Note;

import java.util.HashMap;

/**
 * Message factory that looks up the creator of an incoming message
 * by its message tag.
 *
 */

public final class MessageFactory extends TlvCodec {

    /**
     * Assigned in the static block before REGISTRY exists, so nothing run while constructing it
     * can look up creators yet.
     */
    public static MessageFactory INSTANCE;

    /**
     * A plain HashMap that is written only in the static initializer. Those writes are visible to
     * any thread that uses the class after initialisation completes.
     */
    public static HashMap<Integer, TlvItem.Creator<?>> REGISTRY;

    @Override
    public final CommandCodec newParcel() {
        return new TlvParcel();
    }

    /**
     * Boxes code to an Integer key and returns the registered creator, or null for a tag that was
     * never registered.
     */
    @Override
    public final TlvItem.Creator<?> findCreator(int code) {
        return REGISTRY.get(code);
    }

    static {
        MessageFactory.INSTANCE = new MessageFactory();
        MessageFactory.REGISTRY = new HashMap<>();

        // Keys are the decimal form of each message's tag, and each must equal what that message's
        // getTag returns so that writing and parsing agree.
        MessageFactory.REGISTRY.put(259, HandoffSetupCommand.PARSER);
        MessageFactory.REGISTRY.put(258, ConnWifiP2pSetupRequest.PARSER);
        MessageFactory.REGISTRY.put(386, ConnWifiP2pSetupResponse.PARSER);
        MessageFactory.REGISTRY.put(514, Record.PARSER);
        MessageFactory.REGISTRY.put(642, Attachment.PARSER);
        MessageFactory.REGISTRY.put(1027, DisconnectCommand.PARSER);
        MessageFactory.REGISTRY.put(1538, P2pDisconnectRequest.PARSER);
        MessageFactory.REGISTRY.put(1666, P2pDisconnectResponse.PARSER);
        MessageFactory.REGISTRY.put(4099, ChannelMessage.PARSER);
        MessageFactory.REGISTRY.put(4353, RemoteServerStatus.PARSER);
        MessageFactory.REGISTRY.put(4609, DisplayStatusMessage.PARSER);
        // 4865 is the multi-display security layer notification: field 1 task id, field 2 toggle.
        MessageFactory.REGISTRY.put(4865, codec -> {
            MultiDisplaySecurityLayerNotification notification = new MultiDisplaySecurityLayerNotification();
            notification.taskId = ((TlvParcel) codec).getInt(1);
            notification.toggleLayer = ((TlvParcel) codec).getInt(2);
            return notification;
        });
        // 1282 is 0x0502, HeartbeatMessage's tag, and 1410 is 0x0582, AckMessage's tag.
        MessageFactory.REGISTRY.put(1282, HeartbeatMessage.FACTORY);
        MessageFactory.REGISTRY.put(1410, AckMessage.FACTORY);
        MessageFactory.REGISTRY.put(1793, Notice.PARSER);
        MessageFactory.REGISTRY.put(1921, StatusCode.PARSER);
        MessageFactory.REGISTRY.put(11137, Reply.PARSER);
        MessageFactory.REGISTRY.put(1794, Post.PARSER);
        MessageFactory.REGISTRY.put(1922, Pong.PARSER);
        MessageFactory.REGISTRY.put(2050, Marker.PARSER);
        MessageFactory.REGISTRY.put(2178, Quota.PARSER);
        MessageFactory.REGISTRY.put(2306, HotspotRequest.FACTORY);
        MessageFactory.REGISTRY.put(2434, TripleStringMessage.FACTORY);
        MessageFactory.REGISTRY.put(2433, CounterMessage.FACTORY);
        MessageFactory.REGISTRY.put(5121, BinaryPayloadMessage.FACTORY);
        MessageFactory.REGISTRY.put(5377, IndexPair.PARSER);
        MessageFactory.REGISTRY.put(5889, TwoIntMessage.FACTORY);
        MessageFactory.REGISTRY.put(6147, Heartbeat.PARSER);
        MessageFactory.REGISTRY.put(8961, Bounds.PARSER);
        MessageFactory.REGISTRY.put(1537, ExtendedMessage.FACTORY);
        MessageFactory.REGISTRY.put(1665, HeaderMessage.FACTORY);
        MessageFactory.REGISTRY.put(769, NamePair2.PARSER);
        MessageFactory.REGISTRY.put(897, Ack.PARSER);
        MessageFactory.REGISTRY.put(771, NamePair.TLV_CREATOR);
        MessageFactory.REGISTRY.put(899, Tally.PARSER);
        MessageFactory.REGISTRY.put(772, AuthInfoPacket.PARSER);
        MessageFactory.REGISTRY.put(900, LoginInfo.TLV_CREATOR);
        MessageFactory.REGISTRY.put(773, PairInfo.TLV_CREATOR);
        MessageFactory.REGISTRY.put(901, ModeMessage.TLV_CREATOR);
        MessageFactory.REGISTRY.put(2562, EmptyMessage.FACTORY);
        MessageFactory.REGISTRY.put(2690, DeviceInfoPacket.PARSER);
        MessageFactory.REGISTRY.put(5633, Note.PARSER);
        MessageFactory.REGISTRY.put(6402, IntMessageZero.FACTORY);
        MessageFactory.REGISTRY.put(6530, IntMessageSixFiveThreeZero.FACTORY);
        MessageFactory.REGISTRY.put(8194, IntMessageMinusOne.FACTORY);
        MessageFactory.REGISTRY.put(8322, IntMessageEightThreeTwoTwo.FACTORY);
        MessageFactory.REGISTRY.put(8449, Settings2.PARSER);
        MessageFactory.REGISTRY.put(9217, ObjectListMessage.CREATOR);
        MessageFactory.REGISTRY.put(9473, TwoIntMessage2.CREATOR);
        MessageFactory.REGISTRY.put(9730, GalraVikRequest.PARSER);
        MessageFactory.REGISTRY.put(9858, GalraVikResponse.PARSER);
        MessageFactory.REGISTRY.put(6274, PcPadConnectStopResponse.PARSER);
        MessageFactory.REGISTRY.put(9985, TripleDeviceConnectStatusMessage.CREATOR);
    }

}
