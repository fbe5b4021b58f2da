/*
 * Treats leaving the recording screen by the home or recent-apps key like a back press. Unlike the
 * stop-button listeners, which set isBackPressed false and isJumpGallery true, both callbacks here
 * set isBackPressed true and leave isJumpGallery unchanged.
 */
package app.handoff13;

import app.handoff15.HomeWatcher;

import com.huawei.pcassistant.contentshare.intelligentlife.IntelligentLifeActivity;
import com.huawei.pcassistant.contentshare.pictureshare.ui.RecordVideoActivity;

import util.LogUtils;

/**
 * Home-key listener of the record video screen. Both callbacks mark the
 * recording as finished and close an open {@link IntelligentLifeActivity}.
 */
public final class RecordVideoStopListener implements HomeWatcher.HomeKeyListener {

    public final RecordVideoActivity activity;

    public RecordVideoStopListener(RecordVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onHomeKeyPressed() {
        LogUtils.checkModuleLoggable("HandoffRecordVideoActivity");
        this.activity.isRecordFinished = true;
        this.activity.isBackPressed = true;
        // The static instance may be null when that screen is not open, so finish is called only
        // after the check.
        IntelligentLifeActivity instance = IntelligentLifeActivity.instance;
        if (instance != null) {
            instance.finish();
        }
    }

    @Override
    public void onRecentAppsPressed() {
        LogUtils.checkModuleLoggable("HandoffRecordVideoActivity");
        this.activity.isRecordFinished = true;
        this.activity.isBackPressed = true;
        IntelligentLifeActivity instance = IntelligentLifeActivity.instance;
        if (instance != null) {
            instance.finish();
        }
    }
}
