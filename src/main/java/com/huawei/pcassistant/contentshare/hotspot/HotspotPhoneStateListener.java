/*
 * Reacts to the user switching mobile data on or off on behalf of a HotspotServer, reading and
 * writing that server's flags directly.
 */
package com.huawei.pcassistant.contentshare.hotspot;

import app.handoff2.TextHelper;

import android.telephony.PhoneStateListener;

import util.LogUtils;

public final class HotspotPhoneStateListener extends PhoneStateListener {

    public final HotspotServer server;

    public HotspotPhoneStateListener(HotspotServer hotspotServer) {
        this.server = hotspotServer;
    }

    @Override
    public final void onUserMobileDataStateChanged(boolean enabled) {
        // The first callback, which arrives right after registration, is skipped; setting
        // isRunning here sends every later callback down the full path.
        if (!server.isRunning) {
            LogUtils.logInfo("Handoff-HotspotServerNew", " first register PhoneStateListener ignore state change");
            server.isRunning = true;
            return;
        }
        TextHelper.logDebugBuilderBoolean(new StringBuilder().append("UserMobileDataStateChanged : ").append(enabled)
                .append(" mIsInternetSharing "), server.isInternetSharing, "Handoff-HotspotServerNew");
        boolean isSupportWlan = HotspotUtils.isSupportShareWlan(this.server.wifiManager);
        // Only mobile data being enabled while internet sharing is on changes state; a disable is
        // just logged. The server is told of a capability change only when the connected WLAN
        // cannot be shared.
        if (server.isInternetSharing && enabled) {
            server.isMobileDataEnabled = true;
            if (!isSupportWlan) {
                LogUtils.logInfo("Handoff-HotspotServerNew", "onUserMobileDataStateChanged isRestricted");
                server.sendCapabilitiesChanged();
            }
        }
    }
}
