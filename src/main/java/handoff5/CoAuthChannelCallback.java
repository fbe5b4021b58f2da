package handoff5;

import android.util.Log;

import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;
import handoff11.HicomApi;

/**
 * The co-auth (distributed unlock) manager of one channel sends its requests and results to the
 * PC through this callback, on the co-auth service frame (the pause frame, as the pad's co-auth
 * channels use). The manager reports nothing else.
 */
public final class CoAuthChannelCallback implements ServiceCallback {
    public final int channelId;
    public final PcLogic owner;

    public CoAuthChannelCallback(PcLogic pcLogic, int channelId) {
        this.owner = pcLogic;
        this.channelId = channelId;
    }

    @Override
    public final void onFinish() {
        Log.i("handoff-PcLogic", "coauth onFinish channelId " + this.channelId);
    }

    @Override
    public final void onPacket(TlvItem tlvItem) {
        this.owner.connectionManager.sendModelMessage(this.channelId, HicomApi.pauseFrame.clone(), tlvItem);
    }
}
