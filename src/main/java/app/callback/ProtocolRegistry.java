/*
 * Maps TLV type codes to the parsers that build protocol messages, for the decoding path of
 * TlvCodec. newParcel supplies a new TlvParcel on each call. findCreator looks the type up in the
 * static parsers map at call time and returns null for an unregistered type.
 */
package app.callback;

import app.tlv.CommandCodec;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;

import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff.protocol.ConnWifiP2pSetupResponse;
import handoff.protocol.HandoffSetupCommand;

import protocol.BinaryPayloadMessage;
import protocol.IndexPair;
import protocol.Settings2;

import java.util.HashMap;

public final class ProtocolRegistry extends TlvCodec {
  public static ProtocolRegistry INSTANCE = new ProtocolRegistry();
  /**
   * Static and mutable, so an entry put here affects INSTANCE and any other instance alike.
   */
  public static HashMap<Integer, TlvItem.Creator<?>> parsers = new HashMap<>();

  static {
    parsers.put(259, HandoffSetupCommand.PARSER);
    parsers.put(258, ConnWifiP2pSetupRequest.PARSER);

    parsers.put(386, ConnWifiP2pSetupResponse.PARSER);

    parsers.put(5121, BinaryPayloadMessage.FACTORY);
    parsers.put(5377, IndexPair.PARSER);
    parsers.put(8449, Settings2.PARSER);
  }

  @Override
  public final CommandCodec newParcel() {
    return new TlvParcel();
  }

  @Override
  public final TlvItem.Creator<?> findCreator(int type) {
    return parsers.get(type);
  }
}
