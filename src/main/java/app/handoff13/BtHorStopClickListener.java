package app.handoff13;

import app.handoff2.TextHelper;

import android.view.View;

import com.huawei.pcassistant.contentshare.pictureshare.ui.RecordVideoActivity;

/**
 * Click listener for the btHorStop button. Stops the player, sets
 * {@code RecordVideoActivity.isJumpGallery} to {@code true}, and marks the record as finished
 * without back-press.
 */
public final class BtHorStopClickListener implements View.OnClickListener {

    public final RecordVideoActivity activity;

    public BtHorStopClickListener(RecordVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // playerView may be null, so the player is stopped only when present.
        if (activity.playerView != null) {
            activity.playerView.stop();
        }
        // isJumpGallery is static, so the flag is shared by every RecordVideoActivity instance.
        RecordVideoActivity.isJumpGallery = true;
        activity.isRecordFinished = true;
        // false separates a stop-button finish from the home or recent-apps path, which sets it
        // true.
        activity.isBackPressed = false;
        TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("btHorStop onClick : sIsJumpGallery "),
                RecordVideoActivity.isJumpGallery, "HandoffRecordVideoActivity");
    }
}
