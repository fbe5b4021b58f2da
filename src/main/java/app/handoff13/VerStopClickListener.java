package app.handoff13;

import app.handoff2.TextHelper;

import android.view.View;

import com.huawei.pcassistant.contentshare.pictureshare.ui.RecordVideoActivity;

/**
 * Click listener for the btVerStop button. Stops the player, sets
 * {@code RecordVideoActivity.isJumpGallery} to {@code true}, and marks the record as finished
 * without back-press.
 */
public final class VerStopClickListener implements View.OnClickListener {

    public final RecordVideoActivity activity;

    public VerStopClickListener(RecordVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The player is stopped only when playerView has been set.
        if (activity.playerView != null) {
            activity.playerView.stop();
        }
        // Static flag, shared across all RecordVideoActivity instances rather than this one alone.
        RecordVideoActivity.isJumpGallery = true;
        activity.isRecordFinished = true;
        // Cleared here, unlike the home-key path, so this finish does not count as a back press.
        activity.isBackPressed = false;
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("btVerStop onClick : sIsJumpGallery "),
                RecordVideoActivity.isJumpGallery, "HandoffRecordVideoActivity");
    }
}
