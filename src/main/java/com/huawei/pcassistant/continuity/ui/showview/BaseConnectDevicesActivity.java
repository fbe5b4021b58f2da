/*
 * Shows a connection or authorization prompt in an alert dialog that outside touches do not close,
 * and reports the user's choice. onCreate takes the device info from the saved state or the
 * launching intent, registers a local receiver for three dialog-button actions, builds the dialog
 * through showDialog, and may start a countdown. Each button broadcast carries a show id, and that
 * id decides whether the receiver sends an authorization-result broadcast, starts pairing through
 * handleConnectEvent, swaps the content through updateView, or just closes. Closing runs
 * dismissDialog, then the dialog's DismissListener, which unregisters the receiver and finishes
 * the activity. onConfigurationChanged detaches that listener first, so a very large font scale
 * rebuilds the dialog without ending the activity.
 */
package com.huawei.pcassistant.continuity.ui.showview;

import app.handoff2.TextHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.handoff4.HandoffViewFactory;
import authview.PreDrawCallback;
import app.handoff4.CancelButtonLayoutListener;
import app.handoff4.DialogClickHandler;
import app.handoff4.ActivityCallback;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.util.HandleScreenStatusManager;

import huawei.android.widget.HwTextView;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.handoff15.NotificationUtils;
import app.handoff15.TimerStartTask;
import app.handoff15.ConnectTimer;
import app.handoff15.DialogUtils;

import util.LogUtils;
import util.HandoffRadioUtil;

import belnevex.BelneVexUtils;
import belnevex.BelneVexChannel;

import app.handoff.model.PairDevice;

import handoff.share.HandoffMediaController;

import handoff11.DeviceModuleAdapter;
import app.handoff.ConnectPcManager;
import app.garnetor.GarneTorManager;
import app.notify.HandoffDeviceInfo;
import app.brarilia.BrariLia;
import app.handoff.session2.PhoneHandoffSession;

/**
 * The activity is also the dialog's key listener, so a back press inside the dialog reaches onKey
 * while a back press at activity level reaches onKeyDown.
 */
public class BaseConnectDevicesActivity extends Activity implements DialogInterface.OnKeyListener {
    public static final int DEFAULT_FLAG = 0;
    /**
     * Set to null by DismissListener; dismissDialog and updateView check for null before using it.
     */
    public AlertDialog mAlertDialog;
    /**
     * Built in onCreate. Its shouldReleaseController result decides whether showDialog builds the
     * authorization view inline and whether a countdown starts; otherwise its createDialogView
     * supplies the view.
     */
    public HandoffMediaController mDialogController;
    /**
     * The dialog's current content view. updateView replaces it and treats null as meaning no
     * dialog was ever produced.
     */
    public View mDialogView;
    public LocalBroadcastManager mLocalBroadcastManager = null;
    public TextView mTextView = null;
    /**
     * Comes from the saved bundle or the launching intent under the key "notifyInfo". Its show id
     * picks almost every branch below, and the right-button handler can change it from 5 to 6.
     */
    public HandoffDeviceInfo mNotifyInfo;
    public ActionReceiver mReceiver;
    /**
     * Holds the countdown that onCreate starts; onDestroy cancels its timer and clears both
     * references.
     */
    public ConnectTimer mCountdownHolder = null;
    /**
     * Handed to CancelButtonLayoutListener when showDialog builds the authorization view inline.
     */
    public PreDrawCallback mDefaultCallback = new PreDrawCallback() {
    };
    /**
     * Self reference that is passed to the dialog controller in onCreate.
     */
    public BaseConnectDevicesActivity mActivity;
    /**
     * While this is null, finishActivity, handleConnectEvent and the receiver's left-button
     * default branch skip all their DialogViewManager and channel work.
     */
    public ShowEventHandler mEventHandler;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logInfo("handoff-BaseConnectDevicesActivity", "onCreate");

        mActivity = this;

        // Returning here skips everything, including receiver registration, so onDestroy relies on
        // its null check of mReceiver.
        if (getWindow() == null) {
            Log.e("handoff-BaseConnectDevicesActivity", "onCreate : window is null");
            return;
        }

        LogUtils.logInfo("handoff-BaseConnectDevicesActivity", "The orientation is "
                + getResources().getConfiguration().orientation);
        // A window feature has to be requested before any content exists, so this comes before
        // showDialog creates the dialog.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogController = new HandoffMediaController(mActivity, 6);
        LogUtils.checkModuleLoggable("handoff-BaseConnectDevicesActivity");
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // One action for each dialog button: middle, left and right. The left action uses an
        // underscore where the others use a dot, so a sender must use exactly this spelling.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.huawei.pcassistant.dialog_middle_button");
        intentFilter.addAction("com.huawei.pcassistant_dialog_left_button");
        intentFilter.addAction("com.huawei.pcassistant.dialog_right_button");
        mReceiver = new ActionReceiver();
        // This is unregistered by DismissListener, or by onDestroy if no dialog was ever shown.
        mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);

        // On recreation the info is read back from the bundle. A value of any other type leaves
        // mNotifyInfo null.
        if (savedInstanceState != null) {
            Serializable serializable = savedInstanceState.getSerializable("notifyInfo");
            if (serializable instanceof HandoffDeviceInfo) {
                mNotifyInfo = (HandoffDeviceInfo) serializable;
            }
        } else {
            Intent intent = getIntent();
            // With no intent the activity finishes and returns before showDialog, so no dialog is
            // created.
            if (intent == null) {
                finishActivity();
                Log.e("handoff-BaseConnectDevicesActivity", "The intent is null.");
                return;
            }
            Serializable serializable = intent.getSerializableExtra("notifyInfo");
            if (serializable instanceof HandoffDeviceInfo) {
                mNotifyInfo = (HandoffDeviceInfo) serializable;
            }

            // A missing or wrongly typed extra requests finish, but execution still carries on
            // into showDialog below.
            if (mNotifyInfo == null) {
                Log.e("handoff-BaseConnectDevicesActivity", "The mNotifyInfo is null.");
                finishActivity();
            } else {
                mNotifyInfo.setmLayoutType(mNotifyInfo.getLayoutType());
                mNotifyInfo.setmShowId(mNotifyInfo.getShowId());
            }
        }

        showDialog();

        // A countdown starts only in the same case where showDialog builds the view inline. The
        // start task is posted to the timer's own handler, together with a callback bound to this
        // activity.
        if (mDialogController.shouldReleaseController(mNotifyInfo)) {
            mCountdownHolder = new ConnectTimer();
            ActivityCallback mCountCallback = new ActivityCallback(this);
            mCountdownHolder.handler.post(new TimerStartTask(mCountdownHolder, mCountCallback));
        }

        // For show ids 20 and 22, a local broadcast announces that the dialog now exists and
        // carries the device info. If the manager's context or the info is null, the step only
        // logs.
        HandleScreenStatusManager statusManager = HandleScreenStatusManager.getInstance();
        HandoffDeviceInfo notifyInfo = mNotifyInfo;
        LogUtils.checkModuleLoggable("handoff-HandleScreenStatusManager");
        if (statusManager.context == null) {
            Log.e("handoff-HandleScreenStatusManager", "sendCreatePrivacyBroadcastEvent mContext is null.");
        } else if (notifyInfo == null) {
            Log.e("handoff-HandleScreenStatusManager", "sendCreatePrivacyBroadcastEvent notifyInfo is null.");
        } else if (notifyInfo.getShowId() == 20 || notifyInfo.getShowId() == 22) {
            Intent privacyIntent = new Intent();
            privacyIntent.setAction("com.huawei.action.already_create_dialog_event");
            privacyIntent.putExtra("privacy_already_notify_info", notifyInfo);
            LocalBroadcastManager.getInstance(statusManager.context).sendBroadcast(privacyIntent);
        }
        // The returned instance is not used. The call is made only when isShieldedGarnetorClick is
        // true, and onStop repeats the same check.
        if (mDialogController.isShieldedGarnetorClick(mNotifyInfo)) {
            GarneTorManager.getInstance();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        if (mDialogController.isShieldedGarnetorClick(mNotifyInfo)) {
            GarneTorManager.getInstance();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Runs even when DismissListener has already unregistered the receiver;
        // LocalBroadcastManager ignores a receiver it no longer holds.
        if (mLocalBroadcastManager != null && mReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
        }
        // Cancelling stops any further ticks of the countdown once the activity is gone, and
        // clearing the fields drops the references to it.
        ConnectTimer countdownHolder = mCountdownHolder;
        if (countdownHolder != null) {
            CountDownTimer countDownTimer = countdownHolder.timer;
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countdownHolder.timer = null;
            }
            mCountdownHolder = null;
        }
    }

    /**
     * Chooses the content view first, then wraps it in a new AlertDialog. On the inline path, only
     * layout type "000005" with show id 20 produces the authorization view. Any other layout type
     * nulls the delegate, so the view is null and the activity finishes. On the other path the
     * controller's createDialogView supplies the view.
     */
    public final void showDialog() {
        DialogUtils.fixFontScale(this);
        if (mDialogController.shouldReleaseController(mNotifyInfo)) {
            HandoffMediaController controller = mDialogController;
            HandoffDeviceInfo notifyInfo = mNotifyInfo;
            PreDrawCallback callback = mDefaultCallback;
            View dialogView;
            // With no info, whatever the delegate already held is reused as the view.
            if (notifyInfo == null) {
                Log.e("handoff - DialogViewController", "notifyInfo == null");
                dialogView = (View) controller.delegate;
            } else {
                String layoutType = notifyInfo.getLayoutType();
                LogUtils.logInfo("handoff - DialogViewController", "layoutType :" + layoutType);
                // Any other layout type clears the delegate, which makes dialogView null and
                // finishes the activity further down.
                if (!layoutType.equals("000005")) {
                    TextHelper.logWarnStrings("unKnow layoutType :", layoutType, "handoff - DialogViewController");
                    controller.delegate = null;
                } else {
                    HandoffViewFactory factory = (HandoffViewFactory) controller.holder;
                    int showId = notifyInfo.getShowId();
                    String factoryTag = HandoffViewFactory.TAG;
                    TextHelper.logDebugStringInt("showId : ", showId, factoryTag);
                    // For any other show id, factory.view keeps its previous value, and that value
                    // becomes the delegate.
                    if (showId != 20) {
                        TextHelper.logDebugStringInt("unknow deviceId :", showId, factoryTag);
                    } else {
                        DialogClickHandler authDialog = new DialogClickHandler(factory.context);
                        String authTag = DialogClickHandler.TAG;
                        Log.i(authTag, "create ()");
                        Context authContext = authDialog.context;
                        View authView;
                        // Without a context, the handler's existing rootView is used; it may be
                        // null.
                        if (authContext == null) {
                            Log.i(authTag, "mContext is null.");
                            authView = authDialog.rootView;
                        } else {
                            View view = LayoutInflater.from(authContext).inflate(R.layout.layout_pc_auth, null);
                            authDialog.rootView = view;
                            // If inflation produced nothing, the null rootView flows back as the
                            // view, and the activity finishes.
                            if (view == null) {
                                Log.e(authTag, "mAuthDialogView is null");
                                authView = authDialog.rootView;
                            } else {
                                authDialog.notifyInfo = notifyInfo;
                                ConstraintLayout promptLayout =
                                        (ConstraintLayout) view.findViewById(R.id.prompt_of_pc_layout);
                                ConstraintLayout imageLayout = (ConstraintLayout) authDialog.rootView
                                        .findViewById(R.id.image_of_pc_layout);
                                authDialog.titleText =
                                        (HwTextView) authDialog.rootView.findViewById(R.id.title_of_pc);
                                authDialog.subtitleText =
                                        (HwTextView) authDialog.rootView.findViewById(R.id.subtitle_of_pc);
                                authDialog.cancelButton =
                                        (Button) authDialog.rootView.findViewById(R.id.left_pc_button);
                                authDialog.allowButton =
                                        (Button) authDialog.rootView.findViewById(R.id.click_pc_button);
                                authDialog.middleButton =
                                        (Button) authDialog.rootView.findViewById(R.id.cancel_pc_button);
                                authDialog.deviceImage =
                                        (ImageView) authDialog.rootView.findViewById(R.id.image_of_pc);
                                authDialog.largeCancelButton =
                                        (Button) authDialog.rootView.findViewById(R.id.large_cancel_button);
                                authDialog.largeAllowButton =
                                        (Button) authDialog.rootView.findViewById(R.id.large_allow_button);
                                // The prompt area and the middle button are hidden for every auth
                                // type. The normal and large cancel and allow buttons all send
                                // their clicks to the same handler.
                                promptLayout.setVisibility(View.GONE);
                                authDialog.middleButton.setVisibility(View.GONE);
                                authDialog.cancelButton.setOnClickListener(authDialog);
                                authDialog.allowButton.setOnClickListener(authDialog);
                                authDialog.largeCancelButton.setOnClickListener(authDialog);
                                authDialog.largeAllowButton.setOnClickListener(authDialog);
                                authDialog.subtitleText.setOnTouchListener(DialogUtils.linkTouchListener);
                                // The auth type is derived from the result code. bussType 1 and 2
                                // share the photo-album texts, 7 gets the mirror title, subtitle
                                // and device image, and 12 gets the distributed-file texts. Any
                                // other value keeps the layout's own texts.
                                BussAuthType authType =
                                        BussAuthType.getAuthType(authDialog.notifyInfo.getmResultCode());
                                authDialog.permissionSpan = authDialog.new PermissionSpan();
                                Log.i(authTag, "authType.bussType:" + authType.getBussType());
                                int bussType = authType.getBussType();
                                if (bussType != 1 && bussType != 2) {
                                    if (bussType != 7) {
                                        if (bussType != 12) {
                                            Log.w(authTag, "other auth type is not support,type.");
                                        } else {
                                            imageLayout.setVisibility(View.GONE);
                                            authDialog.titleText.setText(R.string.distributed_file_auth_title_prompt);
                                            authDialog.subtitleText.setText(R.string.distributed_file_auth_subtitle_prompt);
                                        }
                                    } else {
                                        // For type 7, ConnectPcManager's setIsNeedConnectWifiP2p
                                        // is set to false before the texts are filled in.
                                        ConnectPcManager.getInstance().setIsNeedConnectWifiP2p(false);
                                        Resources resources = authDialog.context.getResources();
                                        if (resources == null) {
                                            Log.e(authTag, "show hw mirror text content error.");
                                        } else {
                                            // BrariLia.lastHash fills the title placeholder. When
                                            // it is null, an empty string is passed instead, so
                                            // the format call still gets its argument.
                                            String pcName = BrariLia.lastHash;
                                            String title = pcName != null
                                                    ? authDialog.context.getString(R.string.pc_privacy_hwmirror_text,
                                                    pcName)
                                                    : authDialog.context.getString(R.string.pc_privacy_hwmirror_text,
                                                    "");
                                            authDialog.titleText.setText(title);
                                            authDialog.titleText.setGravity(Gravity.CENTER);
                                            // This system property is read with a default of 0.
                                            // Values 5 and 6 get a plain HTML subtitle; any other
                                            // value gets the longer permission text built from the
                                            // four link strings.
                                            int userType = SystemPropertiesEx.getInt("ro.logsystem.usertype", 0);
                                            if (userType != 5 && userType != 6) {
                                                String padLink2 =
                                                        resources.getString(R.string.subtitle_text_pad_link2_new_1);
                                                String pcLink0 =
                                                        resources.getString(R.string.subtitle_text_pc_link0_new_1);
                                                String padLink3 =
                                                        resources.getString(R.string.subtitle_text_pad_link3_new_1);
                                                String pcLink4 =
                                                        resources.getString(R.string.subtitle_text_pc_link4_new_1);
                                                // The language is lowercased with the English
                                                // locale. For example, "zh" yields a leading space
                                                // before the WLAN word, while "en" yields the word
                                                // alone.
                                                String language = Locale.getDefault().getLanguage()
                                                        .toLowerCase(Locale.ENGLISH);
                                                Log.i(authTag, "current language is " + language);
                                                String wlanText = "zh".equals(language.trim())
                                                        ? " " + resources.getString(
                                                        R.string.notification_dialog_action_wlan)
                                                        : resources.getString(R.string.notification_dialog_action_wlan);
                                                // With Wi-Fi on, the text omits the WLAN word. With
                                                // Wi-Fi off, wlanText becomes the second format
                                                // argument. In both cases the same three strings
                                                // follow as extra arguments to setPermissionText.
                                                if (HandoffRadioUtil.isWifiEnabled(authDialog.context)) {
                                                    authDialog.setPermissionText(resources.getString(
                                                            R.string.pc_resume_permission_text_two,
                                                            padLink3, pcLink4, pcLink0, padLink2),
                                                            padLink3, pcLink0, padLink2);
                                                } else {
                                                    authDialog.setPermissionText(resources.getString(
                                                            R.string.pc_resume_permission_text_one,
                                                            padLink3, wlanText, pcLink4, pcLink0, padLink2),
                                                            padLink3, pcLink0, padLink2);
                                                }
                                            } else {
                                                // Wi-Fi state chooses between a fixed subtitle and a
                                                // prompt that embeds the WLAN word. The chosen
                                                // string is parsed as HTML before it is shown.
                                                String subtitle = HandoffRadioUtil.isWifiEnabled(authDialog.context)
                                                        ? resources.getString(R.string.multi_screen_subtitle_text)
                                                        : resources.getString(
                                                        R.string.multi_screen_subtitle_prompt_text,
                                                        resources.getString(R.string.notification_dialog_action_wlan));
                                                authDialog.subtitleText.setText(Html.fromHtml(subtitle));
                                            }
                                            authDialog.subtitleText.setGravity(Gravity.CENTER);
                                        }
                                        // mDeviceType 6 selects the desktop image, 7 the
                                        // all-in-one image, and any other value the default PC
                                        // image.
                                        if (NotificationUtils.getInstance(authDialog.context).mDeviceType == 6) {
                                            authDialog.deviceImage.setImageResource(R.drawable.desktop_detect_image);
                                        } else if (NotificationUtils.getInstance(authDialog.context).mDeviceType
                                                == 7) {
                                            authDialog.deviceImage.setImageResource(
                                                    R.drawable.all_in_one_pc_detect_image);
                                        } else {
                                            authDialog.deviceImage.setImageResource(R.drawable.pc_detect_image);
                                        }
                                    }
                                } else {
                                    imageLayout.setVisibility(View.GONE);
                                    authDialog.titleText.setText(R.string.photo_album_auth_title_prompt);
                                    authDialog.subtitleText.setText(R.string.photo_album_auth_subtitle_prompt);
                                }
                                // Every auth type, handled or not, gets the agree label on both
                                // allow buttons. The normal button row is shown and the large-font
                                // row stays hidden.
                                authDialog.allowButton.setText(R.string.btn_agree);
                                authDialog.largeAllowButton.setText(R.string.btn_agree);
                                Log.i(authTag, "Keep the original layout");
                                authDialog.rootView.findViewById(R.id.large_font_button_layout)
                                        .setVisibility(View.GONE);
                                authDialog.rootView.findViewById(R.id.button_pc_layout)
                                        .setVisibility(View.VISIBLE);
                                // The listener receives both the auth handler and
                                // mDefaultCallback, and it is attached to the cancel button's view
                                // tree before the first draw.
                                authDialog.cancelButton.getViewTreeObserver()
                                        .addOnPreDrawListener(new CancelButtonLayoutListener(authDialog, callback));
                                authView = authDialog.rootView;
                            }
                        }
                        factory.view = authView;
                    }
                    controller.delegate = factory.view;
                }
                dialogView = (View) controller.delegate;
            }
            mDialogView = dialogView;
        } else {
            mDialogView = mDialogController.createDialogView(mNotifyInfo);
        }

        // A null view from either path ends the activity instead of showing an empty dialog.
        if (mDialogView == null) {
            Log.e("handoff-BaseConnectDevicesActivity", "The mDialogView is null.");
            finishActivity();
            return;
        }

        // Outside touches do not close the dialog, back presses inside it reach onKey, and every
        // dismissal goes through DismissListener.
        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setOnKeyListener(this);
        mAlertDialog.setView(mDialogView);
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setOnDismissListener(new DismissListener());
        mAlertDialog.show();
    }

    /**
     * Dismisses only while the activity is neither destroyed nor finishing, and calls
     * finishActivity in every case. When the dismiss listener later runs, its isFinishing check
     * keeps it from requesting finish a second time.
     */
    public final void dismissDialog() {
        LogUtils.logInfo("handoff-BaseConnectDevicesActivity", "Dismiss dialog.");
        boolean isActivityDestroy = isDestroyed() || isFinishing() ? true : false;
        LogUtils.logInfo("handoff-BaseConnectDevicesActivity",
                "isDestroyed : " + isDestroyed() + " isFinishing : " + isFinishing());
        Dialog alertDialog = mAlertDialog;
        if (alertDialog != null && !isActivityDestroy) {
            alertDialog.dismiss();
        } else {
            // This branch also runs when the dialog exists but the activity is already finishing,
            // so the log text does not always match the cause.
            Log.e("handoff-BaseConnectDevicesActivity", "The mAlertDialog is null.");
        }
        finishActivity();
    }

    /**
     * Removes pending message 11 from DialogViewManager's handler only when mEventHandler is set.
     * finish is skipped if the activity is already finishing, so repeated calls from the error
     * paths, dismissDialog and DismissListener do no harm.
     */
    public final void finishActivity() {
        LogUtils.logInfo("handoff-BaseConnectDevicesActivity", "Finish activity.");
        ShowEventHandler eventHandler = mEventHandler;
        if (eventHandler != null) {
            LogUtils.logInfo(DialogViewManager.logTag, "Finish activity.");
            Handler managerHandler = DialogViewManager.getInstance().mHandler;
            if (managerHandler != null) {
                managerHandler.removeMessages(11);
            }
        }
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * The arguments become the extras responseResult, authType and flag. For example, a back press
     * on show id 22 sends responseResult 1, authType equal to the info's result code, and flag 0.
     */
    public final void sendAuthResultBroadcast(int dialogCallResult, int authType, int authorizeResult) {
        Log.e("handoff-BaseConnectDevicesActivity", "send broadcast");
        Intent intent = new Intent("com.huawei.pcassistant_authorization_result");
        intent.putExtra("responseResult", dialogCallResult);
        intent.putExtra("authType", authType);
        intent.putExtra("flag", authorizeResult);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key-up of back is handled, so one press acts once instead of on both down and
        // up. A null info ignores the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mNotifyInfo != null) {
            int showId = mNotifyInfo.getShowId();
            LogUtils.checkModuleLoggable("handoff-BaseConnectDevicesActivity");
            // Show id 20 reports flag 1 and show id 22 flag 0, both with response 1. The dialog is
            // closed before the broadcast goes out.
            if (mNotifyInfo.getShowId() == 20) {
                dismissDialog();
                sendAuthResultBroadcast(1, mNotifyInfo.getmResultCode(), 1);
            } else if (mNotifyInfo.getShowId() == 22) {
                dismissDialog();
                sendAuthResultBroadcast(1, mNotifyInfo.getmResultCode(), 0);
            } else {
                Log.w("handoff-BaseConnectDevicesActivity", "ingore onkey event.");
            }
        }
        // Returning false leaves the event to the dialog's default handling.
        return false;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles a back press that reaches the activity itself; the default super handling still
        // runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtils.logInfo("handoff-BaseConnectDevicesActivity", "user click return key");
            dismissDialog();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on every dismissal of the current dialog. It unregisters the button receiver, so no
     * button broadcast is handled after the dialog goes, and clears mAlertDialog.
     * onConfigurationChanged removes this listener before its own dismiss.
     */
    public final class DismissListener implements DialogInterface.OnDismissListener {

        @Override
        public final void onDismiss(DialogInterface dialog) {
            LogUtils.checkModuleLoggable("handoff-BaseConnectDevicesActivity");
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
            mAlertDialog = null;
            if (!isFinishing()) {
                finishActivity();
            }
        }
    }

    /**
     * Does nothing unless mEventHandler is set. Show id 5 starts pairing with the manager's stored
     * device, 9 reports bind result 0, and any other id does nothing.
     */
    public final void handleConnectEvent(int showId) {
        ShowEventHandler eventHandler = mEventHandler;
        if (eventHandler != null) {
            DialogViewManager manager = DialogViewManager.getInstance();
            TextHelper.logDebugStringInt("Handle connect event, and the showId = ", showId, DialogViewManager.logTag);
            if (showId != 5) {
                if (showId == 9) {
                    BelneVexChannel.InstanceHolder.instance.notifyBindResult(manager.mDeviceInfo, 0);
                }
            } else {
                BelneVexChannel channel = BelneVexChannel.InstanceHolder.instance;
                PairDevice device = manager.mDeviceInfo;
                String channelTag = BelneVexChannel.TAG;
                LogUtils.logInfo(channelTag, "Begin to connect home vision.");
                // Recorded before the self-id check, so the pending request is stored even when
                // pairing stops early.
                channel.pendingPairRequest = device;
                String selfId = (String) BelneVexUtils.getUdid().orElse(null);
                // Without a local device id, none of the session work below happens, but the
                // delayed message at the end is still scheduled.
                if (selfId == null) {
                    Log.e(channelTag, "Connect home vision failed. Self id is null.");
                } else {
                    PhoneHandoffSession session = PhoneHandoffSession.InstanceHolder.instance;
                    String deviceId = device.deviceId;
                    // The device id is checked as UTF-8 bytes. If hiChainConn already reports it
                    // as trusted, the current session is disconnected first.
                    if (session.hiChainConn != null
                            && session.hiChainConn.isDeviceTrusted(deviceId.getBytes(StandardCharsets.UTF_8))) {
                        PhoneHandoffSession.InstanceHolder.instance.disconnect();
                    }
                    DeviceModuleAdapter moduleAdapter =
                            BelneVexChannel.InstanceHolder.instance.deviceModules.get(device.deviceId);
                    // If the channel already holds a module adapter for this device, that adapter
                    // is disconnected and then its handleDeviceFind is called.
                    if (moduleAdapter != null) {
                        LogUtils.logInfo(channelTag, "Begin to bind again.");
                        moduleAdapter.disconnect();
                        moduleAdapter.handleDeviceFind();
                    }
                    PhoneHandoffSession pakeSession = PhoneHandoffSession.InstanceHolder.instance;
                    // The PAKE session starts only if the session is already connected.
                    if (pakeSession.isConnected) {
                        pakeSession.authenticate("PAKE_SESSION", selfId, device.deviceId, BelneVexUtils.pinCode);
                    }
                }
                // Message 3 is posted 5000 ms later on the manager's handler in every show-id-5
                // case. This assumes the manager's handler exists.
                manager.mHandler.sendEmptyMessageDelayed(3, 5000L);
            }
        }
    }

    /**
     * Receives the three button actions registered in onCreate. Each button's show id travels in
     * an int extra keyed by the action's own name, and a missing extra reads as 0, which lands in
     * a default branch.
     */
    public final class ActionReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                Log.e("handoff-BaseConnectDevicesActivity", "The context or intent is null.");
                return;
            }
            String action = intent.getAction();
            TextHelper.logDebugStrings("The action is ", action, "handoff-BaseConnectDevicesActivity");
            if (action == null) {
                return;
            }
            int showId;
            switch (action) {
                case "com.huawei.pcassistant.dialog_middle_button":
                    // The middle button only closes, whatever the show id.
                    dismissDialog();
                    break;
                case "com.huawei.pcassistant_dialog_left_button":
                    showId = intent.getIntExtra("com.huawei.pcassistant_dialog_left_button", 0);
                    // The click is reported to HandleScreenStatusManager before the show id is
                    // examined.
                    HandleScreenStatusManager.getInstance().sendClickBtnBroadcast(mNotifyInfo);
                    LogUtils.logInfo("handoff-BaseConnectDevicesActivity", "The showId is " + showId);
                    switch (showId) {
                        // Left on 20 sends response 1 with flag 1, and left on 22 sends response 2
                        // with flag 0. In both cases auth_type defaults to 0 when it is absent.
                        case 20:
                            sendAuthResultBroadcast(1, intent.getIntExtra("auth_type", 0), 1);
                            break;
                        case 22:
                            LogUtils.checkModuleLoggable("handoff-BaseConnectDevicesActivity");
                            sendAuthResultBroadcast(2, intent.getIntExtra("auth_type", 0), 0);
                            break;
                        default: {
                            ShowEventHandler eventHandler = mEventHandler;
                            if (eventHandler != null) {
                                DialogViewManager manager = DialogViewManager.getInstance();
                                TextHelper.logDebugStringInt("Handle cancel connect event, and the showId = ", showId,
                                        DialogViewManager.logTag);
                                // In the default branch, show id 6 unbinds the manager's device
                                // and 9 reports bind result 1. With mEventHandler null, nothing is
                                // sent.
                                if (showId != 6) {
                                    if (showId == 9) {
                                        BelneVexChannel.InstanceHolder.instance.notifyBindResult(manager.mDeviceInfo, 1);
                                    }
                                } else {
                                    BelneVexChannel.InstanceHolder.instance.notifyUnbind(manager.mDeviceInfo);
                                }
                            }
                            break;
                        }
                    }
                    // Every left-button path, including unknown ids, ends by closing the dialog.
                    dismissDialog();
                    break;
                case "com.huawei.pcassistant.dialog_right_button":
                    HandleScreenStatusManager.getInstance().sendClickBtnBroadcast(mNotifyInfo);
                    showId = intent.getIntExtra("com.huawei.pcassistant.dialog_right_button", 0);
                    TextHelper.logDebugStringInt("The showId = ", showId, "handoff-BaseConnectDevicesActivity");
                    switch (showId) {
                        // Show id 5 keeps the dialog open. The info switches to 6 and the view is
                        // replaced, and only then does pairing start with the original id 5.
                        case 5:
                            mNotifyInfo.setmShowId(6);
                            updateView(mNotifyInfo);
                            handleConnectEvent(showId);
                            break;
                        // Show id 9 starts the connect handling first and closes the dialog
                        // afterwards.
                        case 9:
                            handleConnectEvent(showId);
                            dismissDialog();
                            break;
                        // Right on 20 sends response 1 with flag 0, the opposite flag from the
                        // left button and the back key for the same id.
                        case 20:
                            Log.e("handoff-BaseConnectDevicesActivity", "POP_DIFF_ACCOUNT_DIALOG");
                            sendAuthResultBroadcast(1, intent.getIntExtra("auth_type", 0), 0);
                            dismissDialog();
                            break;
                        // Any other id leaves the dialog open, with no broadcast.
                        default:
                            break;
                    }
                    break;
                default:
                    TextHelper.logWarnStrings("onReceive : Unknown action: ", action,
                            "handoff-BaseConnectDevicesActivity");
                    break;
            }
        }
    }

    /**
     * Posts the swap to the UI thread. The new view is added over the dialog's content at full
     * size, and the old view is hidden rather than removed, so mDialogView always points at the
     * newest view.
     */
    public final void updateView(final HandoffDeviceInfo notifyInfo) {
        LogUtils.logInfo("handoff-BaseConnectDevicesActivity", "Update view.");
        runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                View oldView = mDialogView;
                // A null view means showDialog never produced a dialog, so there is nothing to
                // replace.
                if (oldView == null) {
                    return;
                }
                mDialogView = mDialogController.createDialogView(notifyInfo);

                // A failed view creation, or a dialog already dismissed, finishes the activity
                // instead of showing stale content.
                if (mDialogView == null || mAlertDialog == null) {
                    Log.e("handoff-BaseConnectDevicesActivity", "The mDialogView is null!");
                    finishActivity();
                    return;
                }
                LogUtils.logInfo("handoff-BaseConnectDevicesActivity", "Begin to set content view.");
                mAlertDialog.addContentView(mDialogView,
                        new ViewGroup.LayoutParams(
                                ConstraintLayout.LayoutParams.MATCH_PARENT,
                                ConstraintLayout.LayoutParams.MATCH_PARENT));
                oldView.setVisibility(View.GONE);

            }
        });
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        LogUtils.logInfo("handoff-BaseConnectDevicesActivity", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // Only a font scale above 2.0 rebuilds the dialog. For example, 1.3 or exactly 2.0 keep
        // the layout, while 2.5 rebuilds it.
        if (newConfig.fontScale <= 2.0F) {
            LogUtils.logInfo("handoff-BaseConnectDevicesActivity",
                    "fontScale = " + newConfig.fontScale + ", keep the original layout.");
            return;
        }

        // Detaching the listener comes first. Otherwise this dismiss would unregister the
        // receiver, null mAlertDialog and finish the activity before the new dialog exists.
        mAlertDialog.setOnDismissListener(null);
        mAlertDialog.dismiss();
        // showDialog creates a fresh mAlertDialog and mDialogView; on the inline path it also
        // rebuilds the authorization view with the current info.
        showDialog();
    }

    /**
     * Only whether mEventHandler is non-null matters to the code here; no member of this interface
     * is called.
     */
    public interface ShowEventHandler {
    }
}
