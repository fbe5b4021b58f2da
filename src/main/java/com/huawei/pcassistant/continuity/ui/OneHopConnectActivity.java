/*
 * Shows one dialog chosen by the incoming intent's action: a resume prompt, a download prompt, two
 * kinds of failure notice, or a one-button message. onCreate first sets up the window: a display
 * side mode, a zero-size window, full screen in landscape and no title. It then checks the intent,
 * the Bluetooth adapter and the action, and any failed check ends the activity through
 * dismissAndFinish. The dialog field holds the dialog now on screen so that dismissAndFinish can
 * close it before finishing. Each button gets a listener built from this activity and a numeric
 * code.
 */
package com.huawei.pcassistant.continuity.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.huawei.android.util.NoExtAPIException;
import com.huawei.android.view.WindowManagerEx;
import com.huawei.pcassistant.R;

import java.util.Locale;

import nfc.BaseStore;

import app.handoff15.DialogClickListener;

import app.handoff15.DialogUtils;

import util.LogUtils;

import app.onehop2.OneHopViewManager;

import handoff.ContinuityClickListener;

import handoff8.ActionConsumer;

import app.handoff2.TextHelper;

/**
 * connect state Activity
 *
 */
public class OneHopConnectActivity extends Activity {
    private static final String TAG = "ConnectActivity";
    /**
     * Text put into the resume prompt of the connect action as its device-name argument.
     */
    public String deviceName = "HUAWEI Pad";

    /**
     * Set to this in onCreate and used for string lookups while building dialogs.
     */
    public OneHopConnectActivity activity;

    /**
     * Read when the activity is constructed; null on hardware without Bluetooth, which onCreate
     * treats as a reason to finish.
     */
    public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Taken from the OneHopViewManager singleton's callback in onCreate; this class only assigns
     * it.
     */
    public BaseStore sessionInfo;

    public static final int defaultFlag = 0;

    /**
     * Replaced by each action branch that builds a dialog, and dismissed by dismissAndFinish.
     */
    public AlertDialog dialog = null;

    /**
     * Returns true only when an adapter exists and is enabled; the connect branch uses this to
     * choose between its two prompt strings.
     */
    public boolean checkBluetoothStatus() {
        if (bluetoothAdapter == null) {
            Log.w(TAG, "current device is not supported bluetooth");
            return false;
        }
        if (bluetoothAdapter.isEnabled()) {
            LogUtils.checkModuleLoggable(TAG);
            return true;
        } else {
            LogUtils.checkModuleLoggable(TAG);
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.checkModuleLoggable(TAG);
        super.onCreate(savedInstanceState);

        // Side mode goes through a platform extension class; both errors are caught so that
        // runtimes without the method or the extension only log and carry on.
        Window window = getWindow();
        if (window == null) {
            Log.e(TAG, "SetDisplaySideMode window is NULL.");
        } else {
            WindowManager.LayoutParams lp = window.getAttributes();
            try {
                WindowManagerEx.LayoutParamsEx layoutParamsEx = new WindowManagerEx.LayoutParamsEx(lp);
                layoutParamsEx.setDisplaySideMode(1);
            } catch (NoSuchMethodError | NoExtAPIException e) {
                Log.e(TAG, "Get NoSuchMethodError or NoExtAPIException.");
            }
        }

        activity = this;
        sessionInfo = OneHopViewManager.getInstance().callback;

        // A missing window here ends the activity, because the size and flag changes below need
        // it.
        Window win = this.getWindow();
        if (win == null) {
            Log.e(TAG, "onCreate : window is null");
            this.dismissAndFinish();
            return;
        }
        // Zero width and height keep the activity's own window from taking space, so only the
        // dialog is seen.
        WindowManager.LayoutParams layoutParams = win.getAttributes();
        if (layoutParams != null) {
            layoutParams.width = 0;
            layoutParams.height = 0;
            layoutParams.alpha = 1.0f;
            win.setAttributes(layoutParams);
        }

        // hide notification bar
        Configuration configuration = this.getResources().getConfiguration();
        // In landscape the full-screen flag hides the status bar behind the dialog.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogUtils.logInfo(TAG, "onCreate ORIENTATION_LANDSCAPE");
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // requestWindowFeature has to come before setContentView; Android throws if a window
        // feature is requested after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_one_hop_connect);

        Intent intent = getIntent();
        if (intent == null) {
            this.dismissAndFinish();
            Log.e(TAG, "onCreate: intent is null ");
            return;
        }
        if (bluetoothAdapter == null) {
            Log.e(TAG, "bluetooth is not supported on this device");
            this.dismissAndFinish();
            return;
        }

        // Closes any dialog still referenced before a new one is created for this action.
        if (dialog != null) {
            LogUtils.checkModuleLoggable(TAG);
            dialog.dismiss();
            dialog = null;
        }
        // A null or empty action finishes at once, while an unknown action only logs and leaves
        // the activity open with no dialog.
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            Log.e(TAG, "current action is null");
            this.dismissAndFinish();
            return;
        }
        LogUtils.checkModuleLoggable(TAG);
        switch (action) {
            default:
                TextHelper.logDebugStrings("unknown action ", action, TAG);
                break;
            case "com.huawei.pcassistant.ACTION_CONNECT":
                // With Bluetooth enabled the play prompt is used, otherwise the prompt that
                // mentions Bluetooth; deviceName fills the placeholder in either one, and the two
                // buttons get codes 1 and 2.
                dialog = DialogUtils.createRemoteResumeDialog(this,
                    activity.getString(checkBluetoothStatus() ? R.string.alert_continuity_play
                        : R.string.alert_continuity_ble, deviceName),
                    getResources().getString(R.string.continuity_resume),
                    new ContinuityClickListener(this, 1),
                    new ContinuityClickListener(this, 2));
                dialog.show();
                break;
            case "com.huawei.pcassistant.ACTION_CONTINUITY_DOWNLOAD":
                LogUtils.checkModuleLoggable(TAG);
                Bundle extras = intent.getExtras();
                // Null or empty extras finish the activity, but extras that lack either source key
                // fall through and show nothing without finishing.
                if (extras == null) {
                    LogUtils.checkModuleLoggable(TAG);
                    this.dismissAndFinish();
                } else if (extras.isEmpty()) {
                    LogUtils.checkModuleLoggable(TAG);
                    this.dismissAndFinish();
                } else if (extras.containsKey("SOURCE_PKG_NAME") && extras.containsKey("SOURCE_APP_NAME")) {
                    String sourceAppName = intent.getStringExtra("SOURCE_APP_NAME");
                    String sourcePkg = intent.getStringExtra("SOURCE_PKG_NAME");
                    // The cause defaults to 0 when absent; 0 selects the uninstalled text, and any
                    // other value selects the unsupported text.
                    int appStateTag = intent.getIntExtra("EXTRA_CAUSE_OF_DOWNLOAD", 0);
                    LogUtils.checkModuleLoggable(TAG);
                    LogUtils.checkModuleLoggable(TAG);
                    LogUtils.checkModuleLoggable(TAG);
                    // No dialog is shown if either string is empty; sourcePkg goes to the
                    // ActionConsumer with code 6 for the download button.
                    if (!TextUtils.isEmpty(sourceAppName) && !TextUtils.isEmpty(sourcePkg)) {
                        dialog = DialogUtils.createRemoteResumeDialog(this,
                            appStateTag == 0
                                ? activity.getString(R.string.alert_download_cause_uninstall, sourceAppName)
                                : activity.getString(R.string.alert_download_cause_unsupported, sourceAppName),
                            getResources().getString(R.string.continuity_download),
                            new ActionConsumer(this, sourcePkg, 6)::accept,
                            new ContinuityClickListener(this, 0));
                        dialog.show();
                    }
                }
                break;
            case "com.huawei.pcassistant.ACTION_CONTINUTIY_FAIL": {
                // The dialog is not cancelable, so its one button, code 0, is the only way to
                // close it; the two reason strings get 1 and 2 formatted in as their list numbers.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, 33947691);
                builder.setCancelable(false);
                View failView = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_continuity_fail, null);
                String reasonOne = String.format(Locale.getDefault(),
                    getResources().getString(R.string.continuity_failed_reason_0), 1);
                String reasonTwo = String.format(Locale.getDefault(),
                    getResources().getString(R.string.continuity_failed_reason_1), 2);
                TextView reasonOneView = failView.findViewById(R.id.reason1_textView);
                TextView reasonTwoView = failView.findViewById(R.id.reason2_textView);
                reasonOneView.setText(reasonOne);
                reasonTwoView.setText(reasonTwo);
                builder.setNegativeButton(R.string.continuity_ok, new DialogClickListener(this, 0));
                AlertDialog failDialog = builder.create();
                failDialog.setTitle(R.string.continuity_failed_title);
                failDialog.setView(failView);
                DialogUtils.styleDialogBottom(failDialog);
                dialog = failDialog;
                failDialog.show();
                break;
            }
            case "com.huawei.pcassistant.ACTION_PAGE_UNSUPPORT_CONTINUITY_FAILED": {
                LogUtils.logInfo("Handoff-DialogUtils", "createPageUnSupportContinuityDialog");
                // The cancel and details buttons get codes 1 and 2 of the same listener type, and
                // the body comes from its own layout.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, 33947691);
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.continuity_cancel, new DialogClickListener(this, 1));
                builder.setPositiveButton(R.string.msg_details_description, new DialogClickListener(this, 2));
                AlertDialog unsupportDialog = builder.create();
                unsupportDialog.setTitle(R.string.continuity_failed_title);
                unsupportDialog.setView(LayoutInflater.from(builder.getContext())
                    .inflate(R.layout.dialog_page_un_support_continuity_fail, null));
                DialogUtils.styleDialogBottom(unsupportDialog);
                dialog = unsupportDialog;
                unsupportDialog.show();
                break;
            }
            case "com.huawei.pcassistant.ACTION_CONTINUTIY_RETOUCH":
                dialog = DialogUtils.createOkDialog(this, getString(R.string.continuity_error));
                dialog.show();
                break;
            case "com.huawei.pcassistant.ACTION_USER_REJECT":
                dialog = DialogUtils.createOkDialog(this, getString(R.string.continuity_remote_reject));
                dialog.show();
                break;
            case "com.huawei.pcassistant.ACTION_EXCEED_SIZE_FAILED":
                // maxSize defaults to 0 when the extra is missing and is formatted into the
                // size-limit message as a long.
                long maxSize = intent.getLongExtra("maxSize", 0);
                dialog = DialogUtils.createOkDialog(this, String.format(Locale.getDefault(), getResources().getString(R.string.continuity_file_size_limit), maxSize));
                dialog.show();
                break;
        }
    }

    /**
     * Dismisses the current dialog if there is one and then finishes; the field itself is not
     * cleared.
     */
    public void dismissAndFinish() {
        LogUtils.checkModuleLoggable(TAG);
        if (dialog != null) {
            LogUtils.checkModuleLoggable(TAG);
            dialog.dismiss();
        }
        finish();
    }
}
