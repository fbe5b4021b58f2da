/*
 * ResultReceiver that gets the result of a tethering request on the given Handler and updates the
 * server's isHotspotOpen flag.
 */
package com.huawei.pcassistant.contentshare.hotspot;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import app.handoff11.AppLogger;

public final class TetheringResultReceiver extends ResultReceiver {
    public final HotspotServer server;
    public TetheringResultReceiver(HotspotServer server, Handler handler) {
        super(handler);
        this.server = server;
    }
    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        AppLogger.info("Handoff-HotspotServerNew", "onReceiveResult resultCode=" + resultCode);
        // Any nonzero code clears isHotspotOpen; code 0 leaves the flag as it was, so this
        // receiver never sets it to true.
        if (resultCode != 0) {
            this.server.isHotspotOpen = false;
        }
    }
}
