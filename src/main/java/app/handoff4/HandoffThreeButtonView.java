/*
 * View with left, middle and right buttons, each sending a broadcast with the attached show id.
 * The left one uses the left-button broadcast, and the other two use the right-button broadcast
 * with distinct action strings.
 */
package app.handoff4;

import android.content.Context;
import android.util.Log;
import android.view.View;

import app.handoff2.TextHelper;
import app.notify.HandoffDeviceInfo;
import util.LogUtils;

import com.huawei.pcassistant.R;

public final class HandoffThreeButtonView extends BaseDialogView {
    public static final String TAG3 = TextHelper.appendSimpleName(HandoffThreeButtonView.class,
            TextHelper.startBuilder("handoff - "));

    public HandoffDeviceInfo notifyInfo = null;

    public HandoffThreeButtonView(Context context) {
        super(context);
    }

    /**
     * view点击监听事件
     *
     * @param view 点击view
     */
    @Override
    public void onClick(View view) {
        // Checked once up front, so no branch below runs without device info, and even unknown
        // view ids return here when it is unset.
        if (notifyInfo == null) {
            Log.e(TAG3, "The mNotifyInfo is null.");
            return;
        }
        final int viewId = view.getId();
        if (viewId == R.id.left_button) {
            LogUtils.checkModuleLoggable(TAG3);
            sendLeftButtonBroadcast(notifyInfo.getShowId());

        } else if (viewId == R.id.middle_button) {
            LogUtils.checkModuleLoggable(TAG3);
            sendRightButtonBroadcast("com.huawei.pcassistant.dialog_middle_button", notifyInfo.getShowId());

        } else if (viewId == R.id.right_button) {
            LogUtils.checkModuleLoggable(TAG3);
            sendRightButtonBroadcast("com.huawei.pcassistant.dialog_right_button", notifyInfo.getShowId());

        } else {
            // Unknown view ids send no broadcast.
            LogUtils.checkModuleLoggable(TAG3);
        }
    }
}
