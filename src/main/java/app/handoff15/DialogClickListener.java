/*
 * Handles a dialog button according to the buttonType given at construction and ignores which.
 * Every type dismisses the dialog and finishes the activity. Type 2 first opens a help page whose
 * URL comes from a string resource. It uses an ACTION_VIEW intent when a particular browser
 * package is installed, and otherwise the in-app PageUnSupportActivity.
 */
package app.handoff15;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.adapter.continuity.activity.PageUnSupportActivity;

import handoff4.PadCommonUtils;
import util.LogUtils;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int buttonType;

    public final Activity activity;

    public DialogClickListener(Activity activity, int buttonType) {
        this.buttonType = buttonType;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (buttonType) {
            case 0:
                dialog.dismiss();
                activity.finish();
                break;
            case 1:
                dialog.dismiss();
                activity.finish();
                break;
            case 2:
                Activity outActivity = activity;
                LogUtils.logInfo("Handoff-DialogUtils", "createPageUnSupportContinuityDialog, click");
                if (outActivity == null) {
                    Log.e("Handoff-PageUnSupportDisplayManager", "context is null");
                } else {
                    if (PadCommonUtils.isAppExist(outActivity, "com.huawei.browser")) {
                        String url = outActivity.getString(R.string.url_page_un_support_continuity_knowledge);
                        Uri contentUrl = Uri.parse(url);
                        // The intent is not bound to a package, so the system picks whichever app
                        // handles the URL; if none does, the exception is logged and the dialog
                        // still closes.
                        Intent intent = new Intent(Intent.ACTION_VIEW, contentUrl);
                        try {
                            outActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e("Handoff-PageUnSupportDisplayManager", "showDialogByBrowser exception");
                        }
                    } else {
                        Intent intent = new Intent(outActivity, PageUnSupportActivity.class);
                        intent.putExtra("pageUrl", outActivity.getString(R.string.url_page_un_support_continuity_knowledge));
                        // NEW_TASK puts the page activity in a new task, and the page receives the
                        // URL through the pageUrl extra.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            outActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e("Handoff-PageUnSupportDisplayManager", "showDialogByWebView exception");
                        }
                    }
                }
                // Runs whether or not the page opened, so a failed launch still closes the dialog
                // and the activity.
                dialog.dismiss();
                activity.finish();
                break;
            default:
                dialog.dismiss();
                activity.finish();
                break;
        }
    }
}
