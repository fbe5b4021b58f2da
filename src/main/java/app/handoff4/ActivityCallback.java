/*
 * Keeps the connect-devices activity for a timer listener; CountdownTextUpdater reaches the
 * dialog's countdown text view through this field.
 */
package app.handoff4;

import app.handoff15.ConnectTimer;
import com.huawei.pcassistant.continuity.ui.showview.BaseConnectDevicesActivity;

public final class ActivityCallback implements ConnectTimer.TimerListener
{
    public final BaseConnectDevicesActivity activity;

    public ActivityCallback(BaseConnectDevicesActivity activity)
    {
        this.activity = activity;
    }
}
