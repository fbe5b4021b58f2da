/*
 * A Runnable that PlayerView posts on a preview error. If a callback is set, it logs a fixed
 * message, clears RecordVideoActivity.isRunning and finishes the activity held by the
 * RecordCallback.
 */
package com.huawei.pcassistant.contentshare.pictureshare.service.player;

import android.util.Log;

import com.huawei.pcassistant.contentshare.pictureshare.ui.RecordVideoActivity;

public final class PlayerErrorTask implements Runnable {
    public final PlayerView playerView;
    public final String errorMessage;

    public PlayerErrorTask(PlayerView playerView) {
        this.playerView = playerView;
        this.errorMessage = "previewPlaying return false";
    }

    @Override
    public void run() {
        // The cast assumes the callback is a RecordVideoActivity.RecordCallback; any other
        // PlayerCallback would throw a ClassCastException.
        if (playerView.callback != null) {
            RecordVideoActivity.RecordCallback recordCallback =
                    (RecordVideoActivity.RecordCallback) playerView.callback;
            Log.e("HandoffRecordVideoActivity", "onError : " + errorMessage);
            RecordVideoActivity.isRunning = false;
            recordCallback.activity.finish();
        }
    }
}
