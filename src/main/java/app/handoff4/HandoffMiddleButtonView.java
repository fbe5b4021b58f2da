/*
 * Single-button view for the connecting state. A middle-button click sends the same left-button
 * broadcast the two-button view uses, tagged with the attached show id.
 */
package app.handoff4;

import android.content.Context;
import android.util.Log;
import android.view.View;

import app.handoff2.TextHelper;
import app.notify.HandoffDeviceInfo;
import util.LogUtils;

import com.huawei.pcassistant.R;

public final class HandoffMiddleButtonView extends BaseDialogView {
    public static final String TAG4 = TextHelper.appendSimpleName(HandoffMiddleButtonView.class,
            TextHelper.startBuilder("handoff - "));

    /**
     * The factory assigns this after createView; while it is null a click only logs.
     */
    public HandoffDeviceInfo notifyInfo = null;

    public HandoffMiddleButtonView(Context context) {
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
        if (viewId == R.id.middle_button) {
            LogUtils.logInfo(TAG4, "middle view is click");
            if (notifyInfo != null) {
                sendLeftButtonBroadcast(notifyInfo.getShowId());
            }
        } else {
            Log.e(TAG4, "unKnow view is click");
        }
    }
}
