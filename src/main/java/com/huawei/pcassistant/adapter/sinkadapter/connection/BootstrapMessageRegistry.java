package com.huawei.pcassistant.adapter.sinkadapter.connection;

import app.handoff.message.BulkChannelSetupRequest;
import app.handoff.message.OpenCmdChannelResultMessage;
import app.handoff.message.ServiceStartRequest;
import app.handoff.message.StartBusinessRequest;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;

import java.util.HashMap;

/**
 * The messages BootstrapChannelServer receives from the PC over the bootstrap channel. Each key
 * equals the getTag of the class whose creator it maps; unlisted tags return null.
 */
public final class BootstrapMessageRegistry extends TlvCodec {
    public static final BootstrapMessageRegistry INSTANCE = new BootstrapMessageRegistry();

    public static final HashMap<Integer, TlvItem.Creator<?>> TYPES = new HashMap<Integer, TlvItem.Creator<?>>() {
        {
            put(0x102, ServiceStartRequest.CREATOR);
            put(0x202, StartBusinessRequest.CREATOR);
            put(0x601, OpenCmdChannelResultMessage.CREATOR);
            put(0x502, BulkChannelSetupRequest.CREATOR);
        }
    };

    @Override
    public TlvItem.Creator<?> findCreator(int tag) {
        return TYPES.get(tag);
    }
}
