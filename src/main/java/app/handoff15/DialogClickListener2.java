/*
 * Dialog click handler whose type number decides how its two stored objects are read. Type 0 casts
 * them to a Consumer and an AlertDialog and feeds the dialog to the consumer. Any other type
 * treats them as a ProjectionSearchingActivity and a Context: it reports event 34, raises the
 * activity's skipFinish flag, cancels the scan through VeldaLin and opens a help page through an
 * intent with an explicit package.
 */
package app.handoff15;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.huawei.pcassistant.continuity.veldalin.VeldaLin;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionSearchingActivity;

import java.util.function.Consumer;

import app.handoff12.CastFeatures;
import app.handoff.dfx.HandoffBdReport;
import util.LogUtils;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int mType;
    public final Object mTarget;
    public final Object mArg;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The casts happen only inside each branch. A type paired with the wrong objects therefore
        // fails with ClassCastException at click time, not at construction.
        switch(mType) {
            case 0:
                ((Consumer) mTarget).accept((AlertDialog) mArg);
                return;
            default:
                ProjectionSearchingActivity activity = (ProjectionSearchingActivity) mTarget;
                Context context = (Context) mArg;
                LogUtils.logInfo("VeldaLin:ProjectionSearchingActivity", "PositiveButton HELP on click");
                HandoffBdReport.postBizEvent(34);
                activity.skipFinish = true;
                VeldaLin.getInstance(activity).cancelScan();
                try {
                    // The caller value is read reflectively as a static long. If the class or
                    // field is absent or inaccessible, the first catch below logs and no intent is
                    // started.
                    Class<?> cls = Class.forName("com.android.server.am.ActivityManagerServiceDumpProcessesProto$Profile");
                    long j = cls.getField("APP_NAME").getLong(cls);
                    Intent intent = new Intent();
                    // The target package depends on CastFeatures.isChinaRegion(); the action,
                    // flags and feature id are the same for both.
                    if (CastFeatures.isChinaRegion()) {
                        intent.setPackage("com.huawei.android.tips");
                    } else {
                        intent.setPackage("com.huawei.tipsove");
                    }
                    intent.setAction("com.huawei.android.tips.ACTION_FEATURE_ID");
                    intent.setFlags(268435456);
                    intent.putExtra("caller", j);
                    intent.putExtra("featureId", "SF-10044640_f105");
                    context.startActivity(intent);
                    return;
                } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException unused) {
                    Log.e("VeldaLin:ProjectionSearchingActivity", "failed to get field: appName");
                    return;
                } catch (ActivityNotFoundException unused2) {
                    Log.e("VeldaLin:ProjectionSearchingActivity", "start help activity failed : activity not found.");
                    return;
                }
        }
    }

    public DialogClickListener2(Object receiver, Object obj, int number) {
        mType = number;
        mTarget = receiver;
        mArg = obj;
    }
}
