/*
 * Handles a tap on the bubble by closing the popup and then acting on the anchor object's first
 * action. A BUBBLE action starts a fixed external activity, with fault details as extras. A
 * BUBBLE_POPUP action that has options launches the survey through StateContext. Any other case is
 * only logged, and the anchor's close listener runs afterwards in every case.
 */
package app.bubble.popup;

import model.FaultInfo;
import bubble.BubbleCloseListener;
import bubble.BubbleAnchor;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.huawei.qrb.api.QRBAction;

import app.handoff11.AppLogger;
import app.norviria.NorviRiaLogger;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import trigger.state.StateContext;

public final class BubbleClickListener implements View.OnClickListener {
    public final BubblePopup bubble;

    public final BubbleAnchor qrbObject;

    public BubbleClickListener(BubblePopup bubble, BubbleAnchor qrbObject) {
        this.bubble = bubble;
        this.qrbObject = qrbObject;
    }

    @Override
    public final void onClick(View view) {
        // Dismissing fires BubbleDismissListener, so the anchor's showing flag is cleared before
        // anything else happens.
        this.bubble.popupWindow.dismiss();
        QRBAction qrbAction = this.qrbObject.actions.get(0);
        QRBAction.Type type = qrbAction.type;
        NorviRiaLogger.logInfo("BubbleAction", "action type is : " + type);
        if (type == QRBAction.Type.BUBBLE) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.huawei.betaclub", "com.huawei.betaclub.home.SplashActivity"));
            // The new-task flag lets the start succeed from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", "quick_report_bug");
            FaultInfo faultInfo = this.qrbObject.faultInfo;
            if (faultInfo != null) {
                int logId = faultInfo.getLogId();
                // logId is passed only when it is positive and faultTreeName only when it is
                // non-empty, while the description is passed whenever faultInfo exists.
                if (logId > 0) {
                    intent.putExtra("logId", logId);
                }
                String faultTreeName = faultInfo.getFaultTreeName();
                if (!AppLogger.isNullOrEmpty(faultTreeName)) {
                    intent.putExtra("faultTreeName", faultTreeName);
                }
                intent.putExtra("userOptionInfo", faultInfo.getFaultDescription());
            }
            Context bubbleContext = this.bubble.context;
            String packageName;
            if (bubbleContext == null) {
                packageName = "";
            } else {
                packageName = bubbleContext.getPackageName();
            }
            intent.putExtra("packageName", packageName);
            NorviRiaLogger.logInfo("BubbleAction", SinkLogHelper.concatStrings("packageName is ", packageName));
            this.bubble.context.startActivity(intent);
        } else if (type == QRBAction.Type.BUBBLE_POPUP && !qrbAction.getOptions().isEmpty()) {
            StateContext.launchSurvey(this.qrbObject);
        } else {
            NorviRiaLogger.logInfo("BubbleAction", "Inconsistent types.");
        }
        BubbleCloseListener qrbCloseListener = this.qrbObject.closeListener;
        if (qrbCloseListener != null) {
            qrbCloseListener.close();
        }
    }
}
