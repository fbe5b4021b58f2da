/*
 * Shows one of two end states of a phone-to-PC connection, chosen by the mode given to the
 * constructor. Mode 0 shows a failure screen whose text comes from the detect type and the
 * connectReason string. Any other mode shows a connecting screen that asks the user to check
 * Bluetooth on the PC, and its log lines use the turn-on-Bluetooth tag. Both layouts keep only the
 * single acknowledge button, and onClick posts a different state machine message for each mode.
 */
package handoff6;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.huawei.pcassistant.R;

import java.util.Optional;

import app.handoff11.AppLogger;
import util.LogUtils;
import app.handoff15.NotificationUtils;
import app.handoff5.PhoneConnStateMachine;

public final class PhoneConnectFailView extends PhoneConnectBaseView {
    /**
     * Fixed at construction; 0 selects the failure screen and every other value the Bluetooth
     * prompt, in both inflateView and onClick.
     */
    public final int mode;
    /**
     * Kept here to read the device module and sub-model extras that decide the single-PC text
     * variants; it may be null, which is checked before each read.
     */
    public Intent intent;

    public PhoneConnectFailView(Context context, Intent intent, int connectType) {
        super(context, intent);
        this.mode = connectType;
        this.intent = intent;
    }

    /**
     * Lets the base view inflate, then fills the chosen screen only when a root exists; the base
     * result is returned either way.
     */
    @Override
    public final Optional inflateView(int phoneCodeMode) {
        switch (this.mode) {
            case 0: {
                LogUtils.logInfo("handoff-PhoneConnectFailView-phone", "onCreate");
                Optional<View> rootOpt = super.inflateView(phoneCodeMode);
                if (rootOpt.isPresent()) {
                    if (NotificationUtils.getInstance(this.context).mDeviceType == 6) {
                        adjustImageRatio(R.drawable.desktop_detect_image);
                    } else if (NotificationUtils.getInstance(this.context).mDeviceType == 7) {
                        adjustImageRatio(R.drawable.all_in_one_pc_detect_image);
                    } else {
                        adjustImageRatio(R.drawable.pc_detect_image);
                    }
                    this.titleText.setText(this.typeName);
                    // Gravity 17 is Gravity.CENTER, centering the one-line failure text.
                    this.subtitleText.setGravity(17);
                    if (this.detectType == 4) {
                        this.subtitleText.setText(R.string.pc_usb_connect_error);
                    } else if (connectReason == null) {
                        subtitleText.setText(R.string.title_text_connect_failed);
                    } else {
                        switch (connectReason) {
                            case "HUAWEI_SHARE_WORKING":
                                showTitleAndMessage(R.string.title_text_connect_failed, R.string.msg_huawei_share_working);
                                break;
                            case "PEER_USER_CANCEL":
                                subtitleText.setText(R.string.title_text_connect_peer_user_cancel);
                                break;
                            case "WAIT_CONFIRM_TIMEOUT":
                                showTitleAndMessage(R.string.dialog_title_connect_timeout, R.string.connect_fail_prompt_confirm_on_pc);
                                break;
                            case "REMOTE_BT_EXCEPTION":
                                showTitleAndMessage(R.string.title_text_connect_failed, R.string.connect_fail_prompt_restart_other_device_bluetooth);
                                break;
                            case "LOCAL_BT_EXCEPTION":
                                showTitleAndMessage(R.string.title_text_connect_failed, R.string.connect_fail_prompt_restart_bluetooth);
                                break;
                            case "REMOTE_BT_AND_PCMANAGER_EXCEPTION":
                                // Module id "000005" with sub-model "FF", compared
                                // case-insensitively, is the case the log names a single PC
                                // connection; it shows the restart-other-device-Bluetooth prompt,
                                // and every other device gets the prompt that also names the PC
                                // manager.
                                if (this.intent != null && AppLogger.getIntentExtra(this.intent, "DEVICE_MODULE_ID") != null && AppLogger.getIntentExtra(this.intent, "DEVICE_MODULE_ID").equals("000005") && AppLogger.getIntentExtra(this.intent, "DEVICE_SUB_MODEL_ID") != null && AppLogger.getIntentExtra(this.intent, "DEVICE_SUB_MODEL_ID").equalsIgnoreCase("FF")) {
                                    showTitleAndMessage(R.string.title_text_connect_failed, R.string.connect_fail_prompt_restart_other_device_bluetooth);
                                    LogUtils.logInfo("handoff-PhoneConnectFailView-phone", "do not show pcmanager in connect fail text when connect single pc");
                                    break;
                                }
                                showTitleAndMessage(R.string.title_text_connect_failed, R.string.connect_fail_prompt_restart_remote_bt_pcmanager);
                                break;
                            case "BOTH_BT_EXCEPTION":
                                showTitleAndMessage(R.string.title_text_connect_failed, R.string.connect_fail_prompt_restart_both_bt);
                                break;
                            default:
                                // Reasons not matched above are tried against the single-PC event
                                // names; anything still unmatched falls back to the generic
                                // failure subtitle.
                                switch (connectReason) {
                                    case "EVENT_SINGLE_PC_SCREEN_LOCK":
                                        showTitleAndMessage(R.string.title_text_connect_failed, R.string.single_pc_connect_fail_screen_lock);
                                        break;
                                    case "EVENT_SINGLE_PC_DIFF_ACCOUNT":
                                        showTitleAndMessage(R.string.title_text_connect_failed, R.string.single_pc_connect_fail_no_same_account);
                                        break;
                                    case "EVENT_SINGLE_PC_WIFI_DISABLED":
                                        showTitleAndMessage(R.string.title_text_connect_failed, R.string.single_pc_connect_fail_wifi_disabled);
                                        break;
                                    case "EVENT_SINGLE_PC_BUSY":
                                        showTitleAndMessage(R.string.title_text_connect_failed, R.string.peer_reject_collaboration);
                                        break;
                                    default:
                                        subtitleText.setText(R.string.title_text_connect_failed);
                                        break;
                                }
                        }
                    }
                    // Only the acknowledge button stays, relabeled as the failed-known button; the
                    // action buttons, bottom area, prompt and midline image are set to View.GONE.
                    this.bottomLayout.setVisibility(8);
                    this.promptText.setVisibility(8);
                    this.clickButton.setVisibility(8);
                    this.leftButton.setVisibility(8);
                    this.midlineImage.setVisibility(8);
                    this.knownButton.setText(R.string.failed_button_known);
                }
                return rootOpt;
            }
            // Mode 1 and any unknown mode share this Bluetooth-check screen.
            case 1:
            default: {
                LogUtils.logInfo("handoff-PhoneConnectTurnOnBtView-phone", "onCreate");
                Optional<View> rootOpt = super.inflateView(phoneCodeMode);
                if (rootOpt.isPresent()) {
                    this.bottomText.setText(R.string.bottomtitle_text_connecting);
                    if (NotificationUtils.getInstance(this.context).mDeviceType == 6) {
                        adjustImageRatio(R.drawable.desktop_detect_image);
                    } else if (NotificationUtils.getInstance(this.context).mDeviceType == 7) {
                        adjustImageRatio(R.drawable.all_in_one_pc_detect_image);
                    } else {
                        adjustImageRatio(R.drawable.pc_detect_image);
                    }
                    // The same single-PC test as the failure screen picks the Bluetooth prompt
                    // that leaves out the PC manager.
                    if (this.intent != null && AppLogger.getIntentExtra(this.intent, "DEVICE_MODULE_ID") != null && AppLogger.getIntentExtra(this.intent, "DEVICE_MODULE_ID").equals("000005") && AppLogger.getIntentExtra(this.intent, "DEVICE_SUB_MODEL_ID") != null && AppLogger.getIntentExtra(this.intent, "DEVICE_SUB_MODEL_ID").equalsIgnoreCase("FF")) {
                        this.promptText.setText(R.string.subtitle_text_check_bt_on_single_pc);
                        LogUtils.logInfo("handoff-PhoneConnectTurnOnBtView-phone", "do not show pcmanager in connecting bt exception text when connect single pc");
                    } else {
                        this.promptText.setText(R.string.subtitle_text_check_bt_on_pc);
                    }
                    // The title area and action buttons are removed, and the acknowledge button is
                    // relabeled as cancel, so it is the only control on this screen.
                    this.titleLayout.setVisibility(8);
                    this.clickButton.setVisibility(8);
                    this.leftButton.setVisibility(8);
                    this.midlineImage.setVisibility(8);
                    this.knownButton.setText(R.string.button_cancel);
                }
                return rootOpt;
            }
        }
    }

    /**
     * Swaps the one-line subtitle for the two-line prompt area, with the first id as its heading
     * and the second as the detail message.
     */
    public final void showTitleAndMessage(int titleResId, int messageResId) {
        this.subtitleText.setVisibility(8);
        this.connectPromptLayout.setVisibility(0);
        this.connectSubtitle.setText(titleResId);
        this.connectPrompt.setText(messageResId);
    }

    /**
     * Only the acknowledge button reacts: in mode 0 it posts message 13, in every other mode
     * message 11, the same message the detect view's cancel posts.
     */
    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                if (view != null && view.getId() == R.id.known_pc_button) {
                    LogUtils.logInfo("handoff-PhoneConnectFailView-phone", "User click know button");
                    PhoneConnStateMachine.getInstance().smHandler.sendEmptyMessage(13);
                    return;
                }
                return;
            case 1:
            default:
                if (view != null && view.getId() == R.id.known_pc_button) {
                    LogUtils.logInfo("handoff-PhoneConnectTurnOnBtView-phone", "User click cancel button");
                    PhoneConnStateMachine.getInstance().smHandler.sendEmptyMessage(11);
                    return;
                }
                return;
        }
    }
}
