/*
 * Holds an activity and a dialog as a VeldaLin.ProjectionUiHolder. The constructor stores both
 * arguments unchecked, so either may be null. The fields are volatile, so a write on one thread is
 * seen by reads on others.
 */
package projection.ui;

import android.app.Activity;
import android.app.Dialog;

import com.huawei.pcassistant.continuity.veldalin.VeldaLin;

import app.handoff2.TextHelper;

public final class ProjectionDialogHolder implements VeldaLin.ProjectionUiHolder{
    public static final String TAG = TextHelper.appendSimpleName(ProjectionDialogHolder.class,
            TextHelper.startBuilder("VeldaLin:"));

    public volatile Activity activity;

    public volatile Dialog dialog;

    public ProjectionDialogHolder(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
}
