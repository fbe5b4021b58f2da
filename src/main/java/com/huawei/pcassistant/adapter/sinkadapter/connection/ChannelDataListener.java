/*
 * Callback through which PcPadConnManager hands a HandoffChannel to registered listeners.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import app.handoff.channel.HandoffChannel;

public interface ChannelDataListener {
    void onChannelData(HandoffChannel channel);
}
