/*
 * One dialog class plays three roles chosen by mode: 0 is the confirm view built by the
 * two-argument constructor, 1 is the connected view, and any other value is the connecting view.
 * inflateView builds the shared layout through the base, then picks a device image and hides or
 * relabels widgets for that role. onClick reacts only to known_pc_button and sends a message to
 * the connection state machine's handler. Only mode 0 shows the permission prompt; its
 * setPermissionVisible shows or hides the permission view when BaseViewHandler delivers messages
 * from the prompt's clickable span.
 */
package handoff6;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import app.handoff15.NotificationUtils;
import app.handoff5.PhoneConnStateMachine;
import util.LogUtils;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.common.util.radar.RadarTableManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.Optional;

public final class PhoneConnectView extends PhoneConnectBaseView {

    /**
     * Fixed at construction. In the switches below, the default branch covers every value other
     * than 0 and 1, even though it is written first.
     */
    public final int mode;

    /**
     * Always sets mode 0 and is the only constructor that may switch radios on, which it does only
     * when detectType is 1.
     */
    public PhoneConnectView(Context context, Intent intent) {
        super(context, intent);
        mode = 0;
        if (detectType == 1) {
            enableRadios();
        }
    }

    /**
     * Leaves the radios untouched whatever detectType is.
     */
    public PhoneConnectView(Context context, Intent intent, int mode) {
        super(context, intent);
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            default:
                // Before sending message 11, the connecting view closes the radar record for the
                // pending entry: it sets bizState, reports the end stage and removes the table, in
                // that order.
                if ((null != v) && (v.getId() == R.id.known_pc_button)) {
                    LogUtils.logInfo("handoff-PhoneConnectingView-phone", "User click know button");
                    int messageId = PhoneConnStateMachine.getInstance().pendingStatus;
                    RadarTableManager.InstanceHolder.INSTANCE.setField(messageId,
                            "bizState",
                            1);
                    RadarTableManager.InstanceHolder.INSTANCE.reportEndStage(messageId,
                            14,
                            3);
                    RadarTableManager.InstanceHolder.INSTANCE.removeTable(messageId);
                    Handler handler = PhoneConnStateMachine.getInstance().smHandler;
                    handler.sendEmptyMessage(11);
                }
                break;
            // The confirm view sends the same message 11 but writes no radar record.
            case 0:
                if ((null != v) && (v.getId() == R.id.known_pc_button)) {
                    LogUtils.logInfo("handoff-PhoneConnectConfirmView-phone",
                            "User click cancel button");
                    Handler handler = PhoneConnStateMachine.getInstance().smHandler;
                    handler.sendEmptyMessage(11);
                }
                break;
            // The connected view sends message 13 instead of 11.
            case 1:
                if ((null == v) || (v.getId() != R.id.known_pc_button)) {
                    break;
                }
                LogUtils.logInfo("handoff-PhoneConnectedView-phone", "user click known_button");
                Handler handler = PhoneConnStateMachine.getInstance().smHandler;
                handler.sendEmptyMessage(13);
                break;
        }
    }

    @Override
    public final Optional inflateView(int ori) {
        switch (mode) {
            default:
                LogUtils.logInfo("handoff-PhoneConnectingView-phone", "onCreate");
                Optional<View> connectingRoot = super.inflateView(ori);
                if (connectingRoot.isPresent()) {
                    // Device type 7 picks the all-in-one image, 6 the desktop image, and any other
                    // type the generic PC image.
                    if (NotificationUtils.getInstance(context).mDeviceType == 7) {
                        adjustImageRatio(R.drawable.all_in_one_pc_detect_image);
                    } else if (NotificationUtils.getInstance(context).mDeviceType == 6) {
                        adjustImageRatio(R.drawable.desktop_detect_image);
                    } else {
                        adjustImageRatio(R.drawable.pc_detect_image);
                    }
                    Resources resources = context.getResources();
                    // A missing CONNECT_REASON extra is null and gets the generic connecting text.
                    if ("WAIT_PC_CONFIRM".equals(connectReason)) {
                        bottomText.setText(resources.getString(
                                R.string.bottomtitle_text_wait_pc_connecting));
                    } else {
                        bottomText.setText(resources.getString(
                                R.string.bottomtitle_text_connecting));
                    }
                    promptText.setVisibility(View.GONE);
                    midlineImage.setVisibility(View.GONE);
                    leftButton.setVisibility(View.GONE);
                    clickButton.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.GONE);
                    // Only the known button stays visible, relabelled as cancel to match what
                    // onClick does with it.
                    knownButton.setText(R.string.button_cancel);
                }
                return connectingRoot;
            case 0:
                LogUtils.logInfo("handoff-PhoneConnectConfirmView-phone", "onCreate");
                Optional<View> confirmRoot = super.inflateView(ori);
                if (confirmRoot.isPresent()) {
                    if (NotificationUtils.getInstance(context).mDeviceType == 6) {
                        adjustImageRatio(R.drawable.desktop_detect_image);
                    } else if (NotificationUtils.getInstance(context).mDeviceType == 7) {
                        adjustImageRatio(R.drawable.all_in_one_pc_detect_image);
                    }
                    else {
                        adjustImageRatio(R.drawable.pc_detect_image);
                    }
                    Resources resources = context.getResources();
                    bottomText.setText(R.string.subtitle_text_pc_wait_confirm);
                    promptText.setVisibility(View.VISIBLE);
                    if (resources == null) {
                        Log.e("handoff-PhoneConnectConfirmView-phone",
                                "error, get system Resources object error.");
                        promptText.setText(Optional.<SpannableString>empty().get());
                    } else {
                        LogUtils.logInfo("handoff-PhoneConnectConfirmView-phone",
                                "add permission info");
                        // Empty firstText selects the four-argument format, so this prompt string must
                        // take four arguments. get() is fine here because context is non-null.
                        promptText.setText(permissionHelper.buildPermissionInfo(
                                context,
                                context.getString(R.string.pc_confirm_popup_prompt_new_one),
                                "",
                                "").get());
                    }
                    promptText.setGravity(Gravity.CENTER);
                    // LinkMovementMethod lets the PermissionSpan in the prompt receive clicks, and
                    // the transparent highlight hides the press colour.
                    promptText.setMovementMethod(LinkMovementMethod.getInstance());
                    promptText.setHighlightColor(Color.TRANSPARENT);
                    titleLayout.setVisibility(View.GONE);
                    clickButton.setVisibility(View.GONE);
                    leftButton.setVisibility(View.GONE);
                    midlineImage.setVisibility(View.GONE);
                    knownButton.setText(R.string.button_cancel);
                }
                return confirmRoot;
            case 1:
                LogUtils.logInfo("handoff-PhoneConnectedView-phone", "onCreate");
                Optional<View> connectedRoot =  super.inflateView(ori);
                if (connectedRoot.isPresent()) {
                    if (NotificationUtils.getInstance(context).mDeviceType == 6) {
                        adjustImageRatio(R.drawable.desktop_connected_image);
                    } else if (NotificationUtils.getInstance(context).mDeviceType == 7) {
                        // Types 6 and 7 share the desktop connected image here.
                        adjustImageRatio(R.drawable.desktop_connected_image);
                    } else {
                        adjustImageRatio(R.drawable.pc_connected_image);
                    }
                    Resources resources = context.getResources();
                    titleText.setText(
                            resources.getString(R.string.subtitle_text_pc_handoff_trans));
                    // A sub model id of "11" selects a different connected prompt; any other id,
                    // or a missing one, gets the default prompt.
                    if ("11".equals(subModelId)) {
                        subtitleText.setText(
                                resources.getString(R.string.pc_connected_prompt_x_pc));
                    } else {
                        subtitleText.setText(
                                resources.getString(R.string.pc_connected_prompt));
                    }
                    // Removes the scrolling movement the base set on the subtitle.
                    subtitleText.setMovementMethod(null);
                    // The connected view hides the bottom area entirely instead of relabelling it.
                    bottomLayout.setVisibility(View.GONE);
                    promptText.setVisibility(View.GONE);
                    leftButton.setVisibility(View.GONE);
                    clickButton.setVisibility(View.GONE);
                    knownButton.setText(R.string.failed_button_known);
                    midlineImage.setVisibility(View.GONE);
                }
                return connectedRoot;
        }
    }

    /**
     * Only mode 0 shows and hides the permission view here; every other mode calls the base
     * method.
     */
    @Override
    public final void setPermissionVisible(boolean isVisible) {
        switch (mode) {
            default:
                super.setPermissionVisible(isVisible);
                break;
            case 0:
                SinkLogHelper.logStringAndFlag("is show PermissionView: ", isVisible,
                        "handoff-PhoneConnectConfirmView-phone");
                // While the permission view is shown, the known button is hidden, so the only
                // action left is inside the permission view.
                if (isVisible) {
                    knownButton.setVisibility(View.GONE);
                    permissionView.setVisibility(View.VISIBLE);
                    permissionView.attachContainer();
                } else {
                    knownButton.setVisibility(View.VISIBLE);
                    // The container is removed only when marked attached, and the flag is then
                    // cleared so a later show can attach it again.
                    if (permissionView.attached) {
                        permissionView.removeView(permissionView.container);
                        permissionView.attached = false;
                    }
                    permissionView.setVisibility(View.GONE);
                }
                break;
        }
    }
}
