/*
 * Turns a click in the survey activity into a launch of a fixed external activity, passing the
 * user's answers and any fault details as intent extras, and then closes the survey. The answers
 * map is flattened into one text block. When fault info is present, its description is put in
 * front of that block, and a log id and fault-tree name are added when they are set.
 */
package app.bubble.popup;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.huawei.qrb.action.QSurveyActivity;

import java.util.Map;
import java.util.Set;

import app.norviria.NorviRiaLogger;
import model.FaultInfo;
import app.handoff2.TextHelper;
import app.handoff11.AppLogger;

/**
 * BetaClubClickListener
 *
 */
public final class BetaClubClickListener implements View.OnClickListener {
    /**
     * May be null; in that case only the answers text is sent.
     */
    public final FaultInfo faultInfo;

    /**
     * Raw map whose keys and values are cast to String in onClick.
     */
    public final Map userOptions;

    public final QSurveyActivity activity;

    /**
     * BetaClubClickListener
     *
     * @param activity activity
     * @param info info
     * @param userOptions userOptions
     */
    public BetaClubClickListener(
            final QSurveyActivity activity, final FaultInfo info, final Map userOptions) {
        this.activity = activity;
        this.faultInfo = info;
        this.userOptions = userOptions;
    }

    @Override
    public final void onClick(final View view) {
        Intent intent = new Intent();
        ComponentName componentName =
                new ComponentName(
                        "com.huawei.betaclub", "com.huawei.betaclub.home.SplashActivity");
        intent.setComponent(componentName);
        StringBuffer stringBuffer = new StringBuffer();
        // Each entry becomes its key followed directly by its value, with no separator, one entry
        // per line. For example, key "1.Size" with value "Large" gives "1.SizeLarge" plus a line
        // break. Entries follow the map's own iteration order.
        for (Map.Entry entry : (Set<Map.Entry>) (this.userOptions).entrySet()) {
            stringBuffer.append(
                    (String) entry.getKey() + (String) entry.getValue() + System.lineSeparator());
        }
        if (this.faultInfo != null) {
            int logId = this.faultInfo.getLogId();
            // A log id of zero or below is left out of the intent.
            if (logId > 0) {
                intent.putExtra("logId", logId);
            }
            String faultTreeName = this.faultInfo.getFaultTreeName();
            // Null or empty tree names are not sent.
            if (!AppLogger.isNullOrEmpty(faultTreeName)) {
                intent.putExtra("faultTreeName", faultTreeName);
            }
            // The fault description comes first on its own line, then the answers block.
            intent.putExtra(
                    "userOptionInfo",
                    this.faultInfo.getFaultDescription()
                            + System.lineSeparator()
                            + stringBuffer);
        } else {
            intent.putExtra("userOptionInfo", String.valueOf(stringBuffer));
        }
        intent.putExtra("packageName", this.activity.packageName);
        NorviRiaLogger.logInfo(
                "QSurveyActivity",
                TextHelper.startBuilder("packageName is ")
                        .append(this.activity.packageName)
                        .toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", "quick_report_bug");
        this.activity.startActivity(intent);
        // The survey closes right after handing off to the launched activity.
        this.activity.finish();
    }
}
