/*
 * Each panel control gets its own listener, with its action fixed at construction. onClick either
 * starts the main service with an intent or changes the panel activity's own state. A service
 * start the system refuses is only logged.
 */
package capsule;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.huawei.pcassistant.adapter.controlpanel.PhonePadControlPanelActivity;
import com.huawei.uikit.hwbottomsheet.widget.HwBottomSheet;

import app.handoff15.NotificationUtils;

import util.LogUtils;

/**
 * Clicks on the phone-pad control panel. Action 0 plays media on the phone (source), 1 on the pad
 * (sink), 2 disconnects, 3 expands or collapses the media switch. The switch and the disconnect
 * go to the main service with the same actions as the connected notification's buttons.
 */
public final class ControlPanelClickListener implements View.OnClickListener {
    private static final String TAG = "Handoff-PhonePadControlPanelActivity";

    public final PhonePadControlPanelActivity activity;

    public final int action;

    public ControlPanelClickListener(PhonePadControlPanelActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        Context context = activity.getApplicationContext();
        switch (action) {
            case 0:
            case 1: {
                boolean toSource = action == 0;
                // The intent carries only an action and no target side, so it is sent only when
                // the current side differs from the one clicked. For example, when media plays on
                // the source (true) and action 1 wants false, MEDIA_SWITCH is sent. Clicking the
                // current side sends nothing but still refreshes the panel.
                if (NotificationUtils.getInstance(context).isMediaSwitchToSource() != toSource) {
                    LogUtils.logInfo(TAG, "media switch to source: " + toSource);
                    sendServiceAction(context, "MEDIA_SWITCH");
                }
                activity.updateSourceSinkState();
                return;
            }
            case 2:
                LogUtils.logInfo(TAG, "clickDisConnect");
                sendServiceAction(context, "DISCONNECT");
                // Set after the disconnect request is sent, before the sheet collapses and the
                // activity finishes.
                activity.disconnected = true;
                activity.bottomSheet.setSheetState(HwBottomSheet.SheetState.COLLAPSED);
                activity.finish();
                return;
            case 3: {
                // The flag is flipped before the height animation starts, and setExpanded gets the
                // same new value.
                boolean expanded = !activity.expandableLayout.expanded;
                activity.expandableLayout.expanded = expanded;
                activity.expandableLayout.heightAnimator.start();
                activity.setExpanded(expanded);
                return;
            }
            default:
                LogUtils.logInfo(TAG, "unknown action " + action);
                return;
        }
    }

    private static void sendServiceAction(Context context, String action) {
        Intent intent = NotificationUtils.createServiceIntent();
        intent.setAction(action);
        try {
            context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
            Log.e(TAG, "start service failed: " + action);
        }
    }
}
