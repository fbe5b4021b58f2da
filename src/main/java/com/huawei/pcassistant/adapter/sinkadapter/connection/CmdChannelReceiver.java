/*
 * Callback contract through which receivers registered with PhonePadSinkConnManager learn of
 * command channel state changes, disconnects and business channel connects.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import app.handoff.channel.HandoffChannel;

public interface CmdChannelReceiver {
    void onCmdChannelStateChanged(HandoffChannel source, String msg);

    void onCmdChannelDisconnected(HandoffChannel source);

    void onBusinessChannelConnected();
}
