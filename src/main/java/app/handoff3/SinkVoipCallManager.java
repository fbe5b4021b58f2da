package app.handoff3;

import android.os.Handler;
import android.util.Log;

import app.handoff.message.FiveIntMessage;
import app.handoff11.ShareScreenMessageHandler;

import util.LogUtils;

import java.util.concurrent.Executor;

/**
 * VoIP call tracking while the pad shows the phone's screen: audio mode changes are reported to the
 * pad over the share-screen channel as a VoIP state message.
 */
public final class SinkVoipCallManager extends VoipCallManager {
    private static final String TAG = "Handoff-VoipCallManager";

    public final HandoffManager owner;

    /**
     * Runs the audio mode callbacks on the manager's handler thread.
     */
    public final Executor executor;

    public boolean registered = false;

    public SinkVoipCallManager(HandoffManager owner, Handler handler) {
        super(handler);
        this.owner = owner;
        this.executor = handler::post;
    }

    /**
     * Sends the VoIP state (state, focused display, display mode, headset, 1) to the pad.
     */
    public void sendVoipState(FiveIntMessage message) {
        ShareScreenMessageHandler server = owner.shareScreenHandler;
        if (server == null) {
            Log.e(TAG, "sendVoipState: share screen server is null");
            return;
        }
        LogUtils.logInfo(TAG, "sendVoipState: " + message.first);
        server.sendResponse(message);
    }
}
