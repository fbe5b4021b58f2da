package clicklistener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.huawei.pcassistant.ui.HelpActivity;

import util.LogUtils;

/**
 * A dialog button of a projection screen. Type 1 is the help button: it opens the help screen and
 * closes the dialog; any other type only closes the dialog.
 */
public final class ActivityDialogClickListener implements DialogInterface.OnClickListener {
    private static final String TAG = "VeldaLin:ActivityDialogClickListener";

    public final Activity activity;

    public final Context context;

    public final int type;

    public ActivityDialogClickListener(Activity activity, Context context, int type) {
        this.activity = activity;
        this.context = context;
        this.type = type;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (type == 1) {
            LogUtils.logInfo(TAG, "help button clicked");
            try {
                context.startActivity(new Intent(context, HelpActivity.class));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "help activity not found");
            }
        }
        dialog.dismiss();
    }
}
