/*
 * Builds the failure dialog for a pad on the DetectViewBase layout, picking its message from the
 * reason stored at construction, and forwards a known-button click to the connect state machine's
 * handler.
 */
package ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.huawei.pcassistant.R;

import app.handoff.connect.ConnectNotifyStateMachine;

import handoff.ui.DetectViewBase;

import java.util.Optional;

import util.LogUtils;

/**
 * Connect-notify dialog 3 for a pad: the connection failed. The text follows the connect reason
 * the state machine passed (EXTRA_CONNECT_REASON); the single "known" button sends EVENT_KNOWN
 * (13).
 */
public final class PadDialogView extends DetectViewBase {
    private static final String TAG = "handoff-PadDialogView";

    public final String connectReason;

    public PadDialogView(Context context, Intent intent) {
        super(context, intent);
        // A missing extra leaves connectReason null, which later falls through to the generic
        // failed text.
        this.connectReason = intent.getStringExtra("EXTRA_CONNECT_REASON");
    }

    @Override
    public Optional<View> createView() {
        LogUtils.logInfo(TAG, "createView, reason: " + connectReason);
        Optional<View> parentView = super.createView();
        if (!parentView.isPresent()) {
            return parentView;
        }
        if (titleText != null) {
            titleView.setText(titleText);
        }
        titleView.setVisibility(View.VISIBLE);
        // Constant-first equals returns false for a null reason instead of throwing; for example
        // CONNECT_REASON_PIN_VERIFY_FAIL shows verification_failed_tips, and any unlisted reason
        // shows title_text_connect_failed.
        if ("CONNECT_REASON_USER_CANCEL".equals(connectReason)) {
            contentView.setText(R.string.title_text_connect_peer_user_cancel);
        } else if ("CONNECT_REASON_PIN_VERIFY_FAIL".equals(connectReason)) {
            contentView.setText(R.string.verification_failed_tips);
        } else {
            contentView.setText(R.string.title_text_connect_failed);
        }
        contentView.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        knownButton.setText(R.string.failed_button_known);
        knownButton.setVisibility(View.VISIBLE);
        // This view registers itself as the listener, so clicks on the known button reach onClick.
        knownButton.setOnClickListener(this);
        return parentView;
    }

    @Override
    public void onClick(View view) {
        // Null or other views are ignored; only known_pc_button sends event 13.
        if (view != null && view.getId() == R.id.known_pc_button) {
            LogUtils.logInfo(TAG, "User click known button");
            ConnectNotifyStateMachine.getInstance().smHandler.sendEmptyMessage(13);
        }
    }
}
