package com.huawei.pcassistant.contentshare.hotspot;

import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import app.handoff11.AppLogger;

/**
 * server must be assigned before the first result arrives, since the constructor leaves it null.
 */
class HotspotServerNew$5 extends ResultReceiver {
    public HotspotServer server;

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        AppLogger.log("Handoff-HotspotServerNew", "onReceiveResult resultCode=" + resultCode);
        // Any non-zero code clears isHotspotOpen. Zero leaves the flag as it was.
        if (resultCode != 0) {
            this.server.isHotspotOpen = false;
        }
    }

    protected HotspotServerNew$5() {
        super((Parcel) null);
    }
}
