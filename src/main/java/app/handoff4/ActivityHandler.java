/*
 * Runs on the looper passed in and reacts to one message code from the dialog manager: code 3
 * tells the channel to unbind the current device, sets the shown dialog data to show id 8 and
 * redraws the activity; every other code is only logged.
 */
package app.handoff4;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.pcassistant.continuity.ui.showview.BaseConnectDevicesActivity;
import com.huawei.pcassistant.continuity.ui.showview.DialogViewManager;

import app.handoff2.TextHelper;
import belnevex.BelneVexChannel;

public final class ActivityHandler extends Handler
{
    public final DialogViewManager activity;

    @Override
    public final void handleMessage(Message msg)
    {
        TextHelper.logDebugBuilderInt(TextHelper.startBuilder("Handle message, and the message.what = "), msg.what, DialogViewManager.logTag);
        super.handleMessage(msg);
        if (msg.what != 3) {
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("Unknown Message.what = "), msg.what, DialogViewManager.logTag);
        } else {
            BelneVexChannel.InstanceHolder.instance.notifyUnbind(activity.mDeviceInfo);
            activity.mCurrentDialogData.setmShowId(8);
            BaseConnectDevicesActivity connectActivity = activity.mActivity;
            // The activity may be null once the dialog has closed; the unbind and the show id
            // change still happen without it.
            if (connectActivity != null) {
                connectActivity.updateView(activity.mCurrentDialogData);
            }
        }
    }

    public ActivityHandler(DialogViewManager dialogViewManager, Looper looper)
    {
        super(looper);
        activity = dialogViewManager;
    }
}
