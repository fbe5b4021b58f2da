/*
 * Click listener for the permission panel's know button: it sends message 1 to the panel's
 * handler, which BaseViewHandler turns into setPermissionVisible(false).
 */
package handoff6;

import android.view.View;

import com.huawei.pcassistant.collaboration.notify.showview.PermissionView;

public final class PermissionClickListener
        implements View.OnClickListener {
    public final PermissionView permissionView;

    public PermissionClickListener(PermissionView permissionView) {
        this.permissionView = permissionView;
    }

    @Override
    public final void onClick(View view) {
        permissionView.handler.sendEmptyMessage(1);
    }
}
