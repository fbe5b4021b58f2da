/*
 * Applies messages to an IntelligentLifeActivity: what 1 hides its toast layout, what 2 refreshes
 * its device image, and any other value is logged.
 */
package com.huawei.pcassistant.contentshare.intelligentlife;

import android.util.Log;
import android.view.View;

public final class ActivityHandler extends android.os.Handler {
    public final IntelligentLifeActivity activity;

    public ActivityHandler(IntelligentLifeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(android.os.Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                // The view change is wrapped in runOnUiThread so it happens on the UI thread,
                // whichever looper runs this handler.
                activity.runOnUiThread(() -> activity.toastLayout.setVisibility(View.GONE));
                break;
            case 2:
                activity.updateDeviceImage();
                break;
            default:
                Log.e("handoff-DeviceActivity", "unknow msg.what : " + msg.what);
                break;
        }
    }
}
