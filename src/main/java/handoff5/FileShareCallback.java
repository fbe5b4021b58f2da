package handoff5;

import android.util.Log;

import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;

/**
 * The file share manager's answers to one channel's PC (authorization results, dialog responses),
 * sent with the frame the manager names.
 */
public final class FileShareCallback implements ServiceCallback {
    public final int channelId;
    public final PcLogic owner;

    public FileShareCallback(PcLogic pcLogic, int channelId) {
        this.owner = pcLogic;
        this.channelId = channelId;
    }

    @Override
    public final void onData(byte[] frame, TlvItem tlvItem) {
        this.owner.connectionManager.sendModelMessage(this.channelId, frame, tlvItem);
    }

    @Override
    public final void onFinish() {
        // The manager ends with the channel's businesses (PcLogic.releaseManagers), not on its own.
        Log.i("handoff-PcLogic", "file share onFinish, channelId " + this.channelId);
    }
}
