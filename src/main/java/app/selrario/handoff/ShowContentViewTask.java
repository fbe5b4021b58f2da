package app.selrario.handoff;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.pcassistant.continuity.selrario.ui.ConnectDevicesActivity;

import app.notify.HandoffDeviceInfo;

import util.LogUtils;

public final class ShowContentViewTask implements Runnable {
    public final ConnectDevicesActivity activity;
    public final HandoffDeviceInfo presenter;

    public ShowContentViewTask(ConnectDevicesActivity activity, HandoffDeviceInfo presenter) {
        this.activity = activity;
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        // Keep the current dialog view so it can be hidden once its replacement is added; if there
        // is none yet, or the dialog is gone (the activity is finishing), nothing happens.
        View view = this.activity.dialogView;
        if (view != null && this.activity.dialog != null) {
            ConnectDevicesActivity connectDevicesActivity = this.activity;
            connectDevicesActivity.dialogView = this.activity.viewBuilder.createDialogView(this.presenter);
            if (this.activity.dialogView != null) {
                LogUtils.logInfo("handoff - ConnectDevicesActivity", "begin to setContentView");
                this.activity.dialog.addContentView(this.activity.dialogView, new ViewGroup.LayoutParams(-1, -1));
                // The new view fills the dialog, and the old one is only hidden, not removed.
                view.setVisibility(View.GONE);
                return;
            }
            // Without a built view the dialog would stay empty, so the activity ends instead.
            Log.e("handoff - ConnectDevicesActivity", "mDialogView is null !");
            this.activity.finishActivity();
        }
    }
}
