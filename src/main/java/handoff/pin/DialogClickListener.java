/*
 * Handles button clicks on the dialogs of two screens, and the constructor's kind picks the
 * behaviour: kind 0 cancels PIN entry, kind 1 submits the typed PIN, and any other kind cancels a
 * projection device search. The PIN branches pass their result to the PIN connection manager's
 * handler. Message 1 means cancel, and message 0 carries the code; its PinHandler turns both into
 * listener calls. The activity must be a PinCodeInputActivity for kinds 0 and 1 and a
 * ProjectionSearchingActivity otherwise, or the cast throws.
 */
package handoff.pin;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import app.handoff.dfx.BdReporter;
import app.handoff.dfx.HandoffBdReport;
import com.huawei.pcassistant.adapter.pinconnection.PinCodeInputActivity;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionSearchingActivity;

import event.EventMessage;

import util.LogUtils;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Activity activity;

    public DialogClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                PinCodeInputActivity that = (PinCodeInputActivity)activity;
                if (that.dialog != null) {
                    that.dialog.dismiss();
                }
                ((Handler) PinConnManager.InstanceHolder.INSTANCE.handler)
                    .sendEmptyMessage(1);
                that.hideSoftInput();
                that.finish();
                break;
            case 1:
                PinCodeInputActivity activity1 = (PinCodeInputActivity)activity;
                if (activity1.dialog != null) {
                    // Button -1 is the dialog's positive button, and it stays disabled while the
                    // code goes out.
                    activity1.dialog.getButton(-1)
                        .setEnabled(false);
                }
                if (activity1.codeLayout != null) {
                    String code = activity1.codeLayout.getAuthCode();
                    Handler handler =
                        (Handler) PinConnManager.InstanceHolder.INSTANCE.handler;
                    if (handler != null) {
                        // Message 0 carries the code as obj, and PinHandler passes it to
                        // onCodeEntered only when it is a String.
                        handler.sendMessage(handler.obtainMessage(
                            0, code));
                    }
                    Handler mHandler = activity1.handler;
                    if (mHandler != null) {
                        // Drops any queued keyboard-show runnable so the keyboard is not shown
                        // again after the hide below.
                        mHandler.removeCallbacks(
                            activity1.showImeRunnable);
                    }
                    activity1.hideSoftInput();
                }
                break;
            default:
                ProjectionSearchingActivity pA =
                    (ProjectionSearchingActivity)activity;
                LogUtils.logInfo(
                    "VeldaLin:ProjectionSearchingActivity",
                    "NegativeButton CANCEL on click");
                if (pA.deviceListView.getVisibility() == View.VISIBLE) {
                    HandoffBdReport.postBizEvent(35);
                } else {
                    long totalDuring = (System.currentTimeMillis()
                        - VeldaLin.getInstance(pA).processStartTime) / 1000L;
                    if (totalDuring >= 0L) {
                        EventMessage event = new EventMessage();
                        event.type = 33;
                        // Time under one second rounds down to 0 and is reported as 1 (400 ms
                        // gives 0, then 1). A negative span, from the clock moving back, fails the
                        // check above and is not reported.
                        event.time = totalDuring == 0L ? 1L : totalDuring;
                        BdReporter.getInstance().reportProjectionUi(event);
                    }
                }
                VeldaLin.getInstance(pA).cancelScan();
                dialog.dismiss();
                if (!pA.isFinishing()) {
                    pA.finish();
                }
                break;
        }
    }
}
