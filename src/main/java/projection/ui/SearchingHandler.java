/*
 * Applies device list updates to ProjectionSearchingActivity on the handler's thread.
 * TvDeviceListManager.updateTvDevices posts MSG_UPDATE_VIEW. This handler then copies the
 * manager's stored list into the activity's deviceList, refreshes the adapter, and switches
 * between the searching view and the result list. The activity is reached through a WeakReference,
 * so a message that arrives after the activity is gone is logged and dropped.
 */
package projection.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionSearchingActivity;

import app.handoff2.TextHelper;
import util.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * search activity handler
 */
public final class SearchingHandler extends Handler {
    public static final String TAG = TextHelper.appendSimpleName(SearchingHandler.class,
            TextHelper.startBuilder("VeldaLin:"));

    /**
     * MSG_UPDATE_VIEW for change ui
     */
    public static final int MSG_UPDATE_VIEW = 0x04;

    /**
     * Weak, so a queued message does not keep the activity from being collected.
     */
    public WeakReference<ProjectionSearchingActivity> activityRef;

    /**
     * constructor
     *
     * @param activity search activity for ui sync
     */
    public SearchingHandler(ProjectionSearchingActivity activity) {
        activityRef = new WeakReference<ProjectionSearchingActivity>(activity);
    }

    /**
     * handle callback
     *
     * @param msg message
     */
    @Override
    public void handleMessage(Message msg) {
        ProjectionSearchingActivity activity = activityRef.get();
        if (activity == null) {
            Log.e(TAG, "reference with ProjectionSearchingActivity is null");
            return;
        }
        switch (msg.what) {
            case MSG_UPDATE_VIEW:
                LogUtils.checkModuleLoggable(TAG);
                // This is the manager's shared static list, read when the message is handled. It
                // therefore reflects the latest updateTvDevices call rather than the call that
                // posted this message.
                ArrayList tvDevices = TvDeviceListManager.getInstance().getTvDevices();
                if (!tvDevices.isEmpty()) {
                    // The activity's list is cleared and refilled in place rather than replaced,
                    // and the adapter is then notified.
                    activity.deviceList.clear();
                    activity.deviceList.addAll(tvDevices);
                    activity.deviceAdapter.notifyDataSetChanged();
                    // The layout switches to the result views only when the list is not yet
                    // visible; later updates just refresh the rows.
                    if (activity.deviceListView.getVisibility() != View.VISIBLE) {
                        LogUtils.logInfo("VeldaLin:ProjectionSearchingActivity",
                                "enter showSearchingResultView");
                        activity.searchingTitleLayout.setVisibility(View.GONE);
                        activity.searchResultTitleLayout.setVisibility(View.VISIBLE);
                        activity.searchingTitleView.setVisibility(View.GONE);
                        activity.searchingMessageView.setVisibility(View.GONE);
                        activity.deviceListView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // An empty result empties the shown list, and the searching view is brought
                    // back only if its title is not already visible.
                    activity.deviceList.clear();
                    if (activity.searchingTitleView.getVisibility() != View.VISIBLE) {
                        activity.showSearchingView();
                    }
                }
                break;
            default:
                Log.w(TAG, "unknown SearchingActivityHandler message");
                break;
        }
    }
}
