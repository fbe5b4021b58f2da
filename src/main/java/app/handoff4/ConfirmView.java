/*
 * Handles the cancel button of a confirm dialog by sending a local broadcast that carries the show
 * id and result code of notifyInfo. The caller must set notifyInfo before clicks; while it or
 * context is null a click sends nothing.
 */
package app.handoff4;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.huawei.pcassistant.R;

import app.notify.HandoffDeviceInfo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import util.LogUtils;

public final class ConfirmView implements View.OnClickListener
{
    private static final String TAG = "handoff-ConfirmView";
    public Context context = null;
    public HandoffDeviceInfo notifyInfo = null;
    public View rootView = null;

    /**
     * A null context is only logged and the field stays null, so later clicks send no broadcast.
     */
    public ConfirmView(Context context)
    {
        if (context != null)
        {
            this.context = context;
            return;
        }
        Log.e(TAG, "ConfirmView mContext is null.");
    }

    @Override
    public final void onClick(View view)
    {
        if (view.getId() != R.id.cancel_pc_button)
        {
            Log.e(TAG, "unKnow view is click");
            return;
        }
        LogUtils.checkModuleLoggable(TAG);
        if (notifyInfo != null)
        {
            int showId = notifyInfo.getShowId();
            int resultCode = notifyInfo.getmResultCode();
            Intent intent = new Intent();
            intent.setAction("com.huawei.pcassistant_dialog_left_button");
            intent.putExtra("com.huawei.pcassistant_dialog_left_button", showId);
            intent.putExtra("auth_type", resultCode);
            if (context != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }
}
