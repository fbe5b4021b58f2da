/*
 * Shows one full-screen alert dialog whose content is picked by the integer extra "DIALOG_SHOW_ID"
 * of the latest intent. onCreate and onNewIntent store that intent, and onResume consumes it: it
 * finishes the activity, builds or reuses the dialog and swaps its view, or hides or shows the
 * dialog. A receiver is registered in onCreate and unregistered in onDestroy. It forwards home-key
 * and recent-apps close-system-dialog broadcasts to the ConnectNotifyStateMachine handler as
 * message 11. The activity finishes on every onStop.
 */
package com.huawei.pcassistant.adapter.connectnotify.dialog;

import app.handoff2.TextHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Optional;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import app.handoff.connect.ConnectNotifyStateMachine;

import util.LogUtils;

import handoff.dialog.BackKeyListener;

import handoff.ui.DetectViewBase;
import ui.PadDialogView;
import ui.ConnectDialogView;
import handoff.ui.HandoffDetectView;

/**
 * Activity that hosts the connect notify alert dialog.
 */
public class OnehopAlertDialog extends Activity
{
    private static final String TAG = "handoff-OnehopAlertDialog";

    /**
     * Single dialog reused across intents; created lazily in onResume and dismissed and cleared in
     * onDestroy.
     */
    public AlertDialog dialog = null;
    /**
     * Intent waiting for onResume; cases 0 to 3 clear it so a later resume does not replay it,
     * while cases 4 and 5 leave it set, so another resume repeats the hide or show.
     */
    public Intent intent;
    public GlobalBroadcastReceiver receiver;
    /**
     * Stays true until the first view is attached with setView; it is never set back to true.
     */
    public boolean isFirstTime = true;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        LogUtils.logInfo(TAG, "OnCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Registration here is paired with unregisterReceiver in onDestroy, so the receiver lives
        // exactly as long as the activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        receiver = new GlobalBroadcastReceiver();
        registerReceiver(receiver, filter);

        // Only logs; creation continues either way.
        if (isFinishing() || isDestroyed()) {
            LogUtils.logInfo(TAG, "isFinishing() || isDestroyed()");
        }
        intent = getIntent();

    }

    @Override
    public final void onDestroy()
    {
        LogUtils.logInfo(TAG, "onDestroy");
        super.onDestroy();
        // Dismissing before the activity goes away keeps the dialog window from outliving it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        unregisterReceiver(receiver);
    }

    @Override
    public final void onNewIntent(Intent newIntent)
    {
        LogUtils.logInfo(TAG, "onNewIntent");
        super.onNewIntent(newIntent);
        // onResume runs after onNewIntent, so the new id is processed there.
        intent = newIntent;
    }

    @Override
    public final void onResume()
    {
        LogUtils.logInfo(TAG, "OnResume");
        super.onResume();
        Intent tmpIntent = intent;
        if (tmpIntent == null) {
            LogUtils.logInfo(TAG, "no Intent to execute.");
            return;
        }
        // An absent extra gives -1, which reaches the default branch and only logs.
        int showId = tmpIntent.getIntExtra("DIALOG_SHOW_ID", -1);

        TextHelper.logDebugStringInt("showId is ", showId, TAG);
        switch (showId) {
            // connect notify dialog cancel
            case 0:
                LogUtils.logInfo(TAG, "iConnect notify cancel dialog");
                if (!isDestroyed() && !isFinishing()) {
                    LogUtils.logInfo(TAG, "start finish iConnectAlertDialog");
                    finish();
                }
                intent = null;
                break;
            // connect notify show connect alert dialog
            case 1:
            case 2:
            case 3:
                DetectViewBase detectView;
                // Id 1 maps to HandoffDetectView and 2 to ConnectDialogView; 3 maps to
                // PadDialogView only when DEVICE_TYPE is "PAD", so id 3 with any other device type
                // yields null and the activity finishes.
                switch (showId) {
                    case 1:
                        detectView = new HandoffDetectView(OnehopAlertDialog.this, intent);
                        break;
                    case 2:
                        detectView = new ConnectDialogView(OnehopAlertDialog.this, intent);
                        break;
                    case 3:
                        String deviceType = CollaborationUtils.readStringExtra(intent, "DEVICE_TYPE");
                        if (deviceType != null && "PAD".equals(deviceType)) {
                            detectView = new PadDialogView(OnehopAlertDialog.this, intent);
                        } else {
                            detectView = null;
                        }
                        break;
                    default:
                        TextHelper.logDebugStringInt("unknown id", showId, "handoff-DialogViewFactory");
                        detectView = null;
                        break;
                }
                if (detectView != null) {
                    // An empty Optional from createView finishes the activity and drops the intent
                    // instead of showing an empty dialog.
                    View view = detectView.createView().orElse(null);
                    if (view == null) {
                        Log.e(TAG, "view is null, cannot show");
                        finish();
                        intent = null;
                        break;
                    }
                    // The builder runs only for the first view; later intents reuse the same
                    // dialog and only swap its content.
                    if (dialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(OnehopAlertDialog.this);
                        dialog = builder.create();
                        // Outside touches cannot cancel the dialog, and key events go to
                        // BackKeyListener.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setOnKeyListener(new BackKeyListener());
                        Window window = dialog.getWindow();
                        if (window != null) {
                            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                        dialog = Optional.ofNullable(dialog).orElse(null);
                    }
                    if (dialog == null) {
                        Log.e(TAG, "build alert dialog failure");
                        intent = null;
                        break;
                    }
                    TextHelper.logDebugStringInt("switch view to ", showId, TAG);
                    // only invoke `setView` once, then invoke `setContentView`.
                    if (isFirstTime) {
                        dialog.setView(view);
                        isFirstTime = false;
                    } else {
                        dialog.setContentView(view);
                    }

                    dialog.show();
                } else {
                    // No view exists for this id, so the activity closes instead of staying blank.
                    Log.e(TAG, "mDialogView is null.");
                    finish();
                }
                intent = null;
                break;
            case 4:
                // Id 4 hides the dialog without destroying it, and id 5 shows it again; both do
                // nothing if no dialog has been built yet.
                if (dialog != null) {
                    dialog.hide();
                }
                break;

            case 5:
                if (dialog != null) {
                    dialog.show();
                }
                break;

            default:
                LogUtils.logInfo(TAG, "showId is invalid");
                break;
        }
    }

    @Override
    public final void onStop()
    {
        LogUtils.logInfo(TAG, "onStop");
        super.onStop();
        // Finishing on every stop means that leaving the screen ends the activity, and onDestroy
        // then dismisses the dialog and unregisters the receiver.
        finish();
    }

    /**
     * Static nested class, so it holds no reference to the activity and acts only through the
     * state machine singleton.
     */
    public static class GlobalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if (context == null || intent == null) {
                return;
            }

            if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                return;
            }

            String reason = null;

            // Unparcelling the extras can throw BadParcelableException; catching it leaves reason
            // null, which falls through to the final log-only branch.
            try {
                reason = intent.getStringExtra("reason");
            } catch (BadParcelableException tr) {
                Log.e(TAG, TextHelper.startBuilder("getStringExtra faild: ")
                        .append(tr.getLocalizedMessage())
                        .toString());
            }

            // Home and recent-apps both send message 11 to the state machine handler; any other
            // reason, including null, is only logged.
            if ("homekey".equals(reason)) {
                // Home键
                LogUtils.logInfo(TAG, "user press home as touch left button");
                ConnectNotifyStateMachine.getInstance().smHandler.sendEmptyMessage(11);
            } else if ("recentapps".equals(reason)) {
                // 长按Home键，或者recent键
                LogUtils.logInfo(TAG, "user press recent apps as touch left button");
                ConnectNotifyStateMachine.getInstance().smHandler.sendEmptyMessage(11);
            } else {
                LogUtils.logInfo(TAG, "other home action");
            }
        }
    }

}
