/*
 * Turns clicks on the base dialog's three buttons into local broadcasts. Left and right send
 * notifyInfo's show id on the left- and right-button actions and need notifyInfo set; middle
 * always sends the fixed value 4 on the left-button action.
 */
package app.handoff4;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.huawei.pcassistant.R;

import app.handoff2.TextHelper;
import app.notify.HandoffDeviceInfo;
import util.LogUtils;

public final class ConnectDialogView extends BaseDialogView
{
  public static final String TAG2 = TextHelper.appendSimpleName(ConnectDialogView.class, TextHelper.startBuilder("handoff - "));
  public HandoffDeviceInfo notifyInfo = null;

  public ConnectDialogView(Context context)
  {
    super(context);
  }

  @Override
  public final void onClick(View view)
  {
    // The base onClick only logs, so calling it first adds a log line before the branch.
    super.onClick(view);
    switch (view.getId())
    {
      default: 
        Log.e(TAG2, "UnKnow view is click");
        return;
      case R.id.left_button: 
        LogUtils.logInfo(TAG2, "Left button is click");
        if (notifyInfo == null)
        {
          Log.e(TAG2, "The mNotifyInfo is null.");
          return;
        }
        sendLeftButtonBroadcast(notifyInfo.getShowId());
        return;
      case R.id.right_button: 
        LogUtils.logInfo(TAG2, "Right button is click");
        if (notifyInfo == null)
        {
          Log.e(TAG2, "The mNotifyInfo is null.");
          return;
        }
        // The action passed is the same string as the right-button extra key.
        sendRightButtonBroadcast("com.huawei.pcassistant.dialog_right_button", notifyInfo.getShowId());
        return;
      case R.id.middle_button: 
        LogUtils.logInfo(TAG2, "Middle view is click");
        sendLeftButtonBroadcast(4);
        return;
    }
  }
}
