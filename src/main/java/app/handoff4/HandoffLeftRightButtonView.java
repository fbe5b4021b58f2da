/*
 * Two-button view whose clicks become broadcasts carrying the show id of the attached device info.
 * HandoffViewFactory fills its text and assigns notifyInfo after building it.
 */
package app.handoff4;

import android.content.Context;
import android.util.Log;
import android.view.View;

import app.handoff2.TextHelper;
import app.notify.HandoffDeviceInfo;
import util.LogUtils;

import com.huawei.pcassistant.R;

public final class HandoffLeftRightButtonView extends BaseDialogView {
    public static final String TAG5 = TextHelper.appendSimpleName(HandoffLeftRightButtonView.class,
            TextHelper.startBuilder("handoff - "));

    /**
     * Stays null until the factory assigns it, so a click before that only logs and sends nothing.
     */
    public HandoffDeviceInfo notifyInfo = null;

    public HandoffLeftRightButtonView(Context context) {
        super(context);
    }


    /**
     * view点击监听事件
     *
     * @param view 点击view
     */
    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.left_button) {
            LogUtils.logInfo(TAG5, "left textView is click");
            if (notifyInfo != null) {
                sendLeftButtonBroadcast(notifyInfo.getShowId());
            }
        } else if (viewId == R.id.right_button) {
            LogUtils.logInfo(TAG5, "right textView is click");
            if (notifyInfo != null) {
                // The right button's action string is the same one the three-button view uses for
                // its right button.
                sendRightButtonBroadcast("com.huawei.pcassistant.dialog_right_button", notifyInfo.getShowId());
            }
        } else {
            Log.e(TAG5, "unKnow view is click");
        }
    }
}
