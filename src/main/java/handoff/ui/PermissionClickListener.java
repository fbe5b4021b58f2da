/*
 * Posts message 1 to the permission view's handler when its button is clicked; HandoffDetectView's
 * ViewHandler treats that message as hiding the permission view and showing the content again.
 */
package handoff.ui;

import android.view.View;

import com.huawei.pcassistant.collaboration.notify.showview.PermissionView;

/**
 * 发现页面权限弹窗的点击事件监听
 */
public final class PermissionClickListener implements View.OnClickListener {
    public final PermissionView permissionView;

    public PermissionClickListener(PermissionView permissionView) {
        this.permissionView = permissionView;
    }

    @Override
    public final void onClick(View view) {
        PermissionView permissionView = this.permissionView;
        permissionView.handler.sendEmptyMessage(1);
    }
}
