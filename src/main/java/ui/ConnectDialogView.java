/*
 * Builds the connecting dialog on top of the DetectViewBase layout by setting the texts and
 * visibilities of its views, and turns a cancel click into a message on the connect state
 * machine's handler.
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
 * Connect-notify dialog 2: connecting to the detected device. Only the cancel button shows; it
 * sends EVENT_CANCEL (11) to the connect state machine.
 */
public final class ConnectDialogView extends DetectViewBase {
    private static final String TAG = "handoff-ConnectDialogView";

    public ConnectDialogView(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public Optional<View> createView() {
        LogUtils.logInfo(TAG, "createView");
        Optional<View> parentView = super.createView();
        // An empty result from the base view is passed back untouched, so none of the view fields
        // are used.
        if (!parentView.isPresent()) {
            return parentView;
        }
        // With no title text the title keeps whatever the base layout gave it.
        if (titleText != null) {
            titleView.setText(titleText);
        }
        titleView.setVisibility(View.VISIBLE);
        contentView.setText(R.string.bottomtitle_text_connecting);
        contentView.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.button_cancel);
        cancelButton.setVisibility(View.VISIBLE);
        connectButton.setVisibility(View.GONE);
        knownButton.setVisibility(View.GONE);
        return parentView;
    }

    @Override
    public void onClick(View view) {
        // Only the left button counts; the event is queued to the state machine's handler rather
        // than handled here.
        if (view != null && view.getId() == R.id.left_pc_button) {
            LogUtils.logInfo(TAG, "User click cancel button");
            ConnectNotifyStateMachine.getInstance().smHandler.sendEmptyMessage(11);
        }
    }
}
