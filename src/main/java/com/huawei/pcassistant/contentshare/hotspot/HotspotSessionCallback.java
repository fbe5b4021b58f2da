/*
 * Channel callback for the hotspot session that, once a channel opens, passes the local IP address
 * to the channel and otherwise only logs close and status events.
 */
package com.huawei.pcassistant.contentshare.hotspot;

import app.handoff2.TextHelper;

import android.util.Log;

import channel.Channel;
import channel.ChannelBase;

import java.nio.charset.StandardCharsets;

import util.LogUtils;

public final class HotspotSessionCallback implements ChannelBase.ChannelCallback {
    @Override
    public final void onChannelOpened(final Channel channel) {
        LogUtils.logInfo("Handoff-HotspotServerNew", "Hotspot onSessionChannelOpenSuccess");
        // getLocalIp returns an Optional; an absent address becomes null and ends the method
        // before any bytes are passed to the channel.
        String myLocalIP = (String) channel.getLocalIp().orElse(null);
        TextHelper.logErrorStrings("myLocalIP:", myLocalIP, "Handoff-HotspotServerNew");
        if (myLocalIP == null) {
            Log.e("Handoff-HotspotServerNew", "myLocalIP is null.");
            return;
        }
        // The IP string is encoded as UTF-8 bytes and handed to channel.read.
        byte[] ip = myLocalIP.getBytes(StandardCharsets.UTF_8);
        channel.read(ip);
        Log.e("Handoff-HotspotServerNew", "write myLocalIP finish.");
    }

    @Override
    public final void onClosed() {
        Log.e("Handoff-HotspotServerNew", "onSessionPassiveClosed.");
    }

    @Override
    public final void onStatus(final int state) {
        // Every status value is logged as an open failure; the state argument is not inspected.
        Log.e("Handoff-HotspotServerNew", "onSessionOpenFailed.");
    }
}
