/*
 * Builds the app's alert, progress and info dialogs, places them at the bottom centre of the
 * screen, and opens DialogActivity pages by intent. It also runs the flow that asks the user to
 * switch on Wi-Fi. showEnableWifiDialog registers a DialogRef with SysStateManager so the dialog
 * can close itself once Wi-Fi is on. Its positive button, WifiEnableListener, starts a
 * HandlerThread whose WifiHandler registers a WifiStateListener and arms a timeout. When that
 * listener reports state 0 for business type 1, it calls the shared static callback. The static
 * fields wifiHandler, wifiThread, wifiStateListener and callback are the state these pieces share.
 */
package app.handoff15;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.contentshare.pictureshare.ui.DialogActivity;

import java.util.function.Consumer;

import app.device.HandoffUtils;
import handoff7.SysStateManager;
import util.EmuiUtils;
import util.HandoffRadioUtil;
import util.LogUtils;

public final class DialogUtils {
    static final String LOG_TAG = "Handoff-DialogUtils";

    /**
     * Message code that tells WifiHandler to register a new Wi-Fi state listener; arg1 carries the
     * business type.
     */
    static final int MSG_WIFI_RECEIVER = 1;

    /**
     * Message code that gives up waiting for Wi-Fi and unregisters the current listener.
     */
    static final int MSG_WIFI_RECEIVER_TIMEOUT = 2;

    /**
     * Delay in milliseconds before the timeout message fires, so 5000 ms means 5 seconds of
     * waiting for Wi-Fi to come on.
     */
    static final long WIFI_RECEIVER_TIMEOUT = 5000;

    /**
     * Volatile so that getInstance's double-checked locking never returns a half-built object to
     * another thread.
     */
    public static volatile DialogUtils instance;

    /**
     * Set by WifiEnableListener each time Wi-Fi is enabled from the dialog; WifiStateListener uses
     * it to cancel the pending timeout.
     */
    public static WifiHandler wifiHandler;

    /**
     * Read when Wi-Fi turns on (or is already on) for business type 1, to continue the caller's
     * action.
     */
    public static DialogCallback callback;

    public static HandlerThread wifiThread;

    /**
     * The one listener currently registered with SysStateManager from this class; it is replaced,
     * not added to, on each MSG_WIFI_RECEIVER.
     */
    public static SysStateManager.WifiEventCallback wifiStateListener;

    /**
     * Lets ClickableSpans in a TextView react to taps without a movement method. DOWN and UP on a
     * span are consumed, but only UP fires onClick. Touches off a span, and any other action,
     * return false so the view handles them normally.
     */
    public static final View.OnTouchListener linkTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View widget, MotionEvent event) {
            if (!(widget instanceof TextView)) {
                return false;
            }
            TextView textView = (TextView) widget;
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Maps view coordinates into layout coordinates: a tap at x=120 with 20 px left
                // padding and no scroll lands at layout x=100.
                int offsetX = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
                int offsetY = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
                Layout layout = textView.getLayout();
                int linePosition = layout.getLineForVertical(offsetY);
                int position = layout.getOffsetForHorizontal(linePosition, offsetX);
                Spannable spannable = Spannable.Factory.getInstance().newSpannable(textView.getText());
                // A zero-width range returns every span that covers that single character offset.
                ClickableSpan[] spans = spannable.getSpans(position, position, ClickableSpan.class);
                if (spans.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        // If spans overlap, only the first one found is clicked.
                        spans[0].onClick(textView);
                    }
                    return true;
                }
            }
            return false;
        }
    };

    public static DialogUtils getInstance() {
        if (instance == null) {
            synchronized (DialogUtils.class) {
                if (instance == null) {
                    instance = new DialogUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when activity is null, so callers must check the result. Otherwise it returns a
     * non-cancelable, indeterminate spinner with the "do not leave" message.
     */
    public static Dialog createWaitingDialog(Activity activity) {
        Dialog dialog = null;
        if (activity != null) {
            // getIdentifier returns 0 when the named theme is absent on the device.
            int themeId = activity.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
            ProgressDialog progressDialog = new ProgressDialog(activity, themeId);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(activity.getResources().getString(R.string.dialog_do_not_leave_message));
            dialog = progressDialog;
        } else { // activity is null
            Log.e(LOG_TAG, "start WaitingDialog context is null");
        }
        return dialog;
    }

    public static Dialog createInfoDialog(Activity activity, String message, String buttonName) {
        AlertDialog.Builder builder = createAlertBuilder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(buttonName, new NoTipDialogListener());
        return buildCenteredDialog(builder);
    }

    /**
     * Outside touches do not cancel the dialog, and its window is pinned to the bottom centre.
     */
    public static Dialog buildCenteredDialog(AlertDialog.Builder builder) {
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        window.setAttributes(params);
        return dialog;
    }

    /**
     * The title text goes into message_textView, and msg labels the confirm button. The dialog
     * cannot be cancelled by back or outside touch, so only the two buttons close it.
     */
    public static AlertDialog createRemoteResumeDialog(Activity activity, String title,
                                                  String msg, Consumer<AlertDialog> onConfirm,
                                                  Consumer<AlertDialog> onCancel) {
        AlertDialog alertDialog = createAlertBuilder(activity).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_onehop_remote_resume, null);
        TextView messageTextView = view.findViewById(R.id.message_textView);
        messageTextView.setText(title);
        TextView confirmButton = view.findViewById(R.id.confirm_button);
        confirmButton.setText(msg);
        view.findViewById(R.id.confirm_button).setOnClickListener(
                new DialogButtonListener(onConfirm, alertDialog, 0));
        view.findViewById(R.id.cancel_button).setOnClickListener(
                new DialogButtonListener(onCancel, alertDialog, 1));
        // Zero spacing on all sides lets the inflated layout fill the dialog without extra
        // padding.
        alertDialog.setView(view, 0,0,0,0);
        styleDialogBottom(alertDialog);
        return alertDialog;
    }

    /**
     * The single OK button is set as the negative button and is handled by DialogClickListener
     * with the activity and the value 3.
     */
    public static AlertDialog createOkDialog(Activity activity, String message) {
        AlertDialog.Builder builder = createAlertBuilder(activity);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.continuity_ok,
                new DialogClickListener(activity, 3));
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        return styleDialogBottom(alertDialog);
    }

    public static AlertDialog.Builder createAlertBuilder(Activity activity) {
        int themeId = activity.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
        return new AlertDialog.Builder(activity, themeId);
    }

    /**
     * Moves the window to the bottom centre and adds the fullscreen flag, and does nothing when
     * the window is null. It returns the same dialog so it can be chained.
     */
    public static AlertDialog styleDialogBottom(AlertDialog alertDialog) {
        Window window = alertDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            window.setAttributes(attributes);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return alertDialog;
    }

    /**
     * Returns null when Wi-Fi is already on and only logs in that case. Otherwise it builds the
     * prompt and registers it with SysStateManager so it can be closed once Wi-Fi turns on.
     */
    public static Dialog showEnableWifiDialog(Activity activity, int type) {
        Dialog dialog = null;
        if (HandoffRadioUtil.isWifiEnabled(activity)) {
            LogUtils.checkModuleLoggable(LOG_TAG);
        } else {
            int themeId = activity.getResources().getIdentifier("androidhwext:style/Theme.Emui.Dialog.Alert", null, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeId);
            builder.setTitle(R.string.dialog_enable_wifi);
            String messageString = "";
            boolean hasNfcFeature = HandoffUtils.hasNfcFeature(activity);
            // With NFC, the message is formatted with the share-feature title, using the
            // customized-brand variant when that check is true. Without NFC, a plain open-Wi-Fi
            // message is used.
            if (hasNfcFeature) {
                if (EmuiUtils.isBrandCustomized()) {
                    messageString = activity.getResources().getString(R.string.dialog_enable_wifi_message,
                            activity.getResources().getString(R.string.huawei_share_title_sp));
                } else {
                    messageString = activity.getResources().getString(R.string.dialog_enable_wifi_message,
                            activity.getResources().getString(R.string.huawei_share_title));
                }
            } else {
                messageString = activity.getResources().getString(R.string.dialog_open_wifi_message);
            }
            builder.setMessage(messageString);
            builder.setNegativeButton(R.string.notification_progress_button_cancal, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogUtils.checkModuleLoggable(LOG_TAG);
                    dialog.dismiss();
                    // Drops SysStateManager's reference so it no longer holds this dialog or its
                    // activity.
                    SysStateManager.getInstance().dialogListener = null;
                }
            });
            builder.setPositiveButton(R.string.dialog_btn_open, new WifiEnableListener(type, activity));
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            window.setAttributes(params);
            // Replaces any previously registered dialog reference.
            SysStateManager.getInstance().dialogListener = new DialogRef(activity, dialog);
        }
        return dialog;
    }

    /**
     * Runs handleMessage on the looper it is given, which is the dialog thread created by
     * WifiEnableListener.
     */
    public static final class WifiHandler extends Handler {
        public WifiHandler(Looper looper) {
            super(looper);
        }

        /**
         * Fires only for Wi-Fi state 0, business type 1 and a non-null callback. It then cancels
         * the timeout, confirms and unregisters itself. Other states or types leave it registered
         * until the timeout or a replacement.
         */
        public static final class WifiStateListener implements SysStateManager.WifiEventCallback {
            public final int businessType;

            public WifiStateListener(int type) {
                businessType = type;
            }

            @Override
            public void onWifiState(int wifiState) {
                Log.d(LOG_TAG, new StringBuilder().append("onWifiStateChange state : ").append(wifiState).append(", businessType : ").append(businessType).toString());
                if (wifiState == 0 && businessType == 1 && DialogUtils.callback != null) {
                    DialogUtils.wifiHandler.removeMessages(MSG_WIFI_RECEIVER_TIMEOUT);
                    DialogUtils.callback.onConfirm();
                    SysStateManager.getInstance().removeWifiCallback(DialogUtils.wifiStateListener);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_WIFI_RECEIVER:
                    int businessType = msg.arg1;
                    // Unregistering the previous listener first keeps at most one listener from
                    // this class active.
                    if (DialogUtils.wifiStateListener != null) {
                        SysStateManager.getInstance().removeWifiCallback(DialogUtils.wifiStateListener);
                    }
                    DialogUtils.wifiStateListener = new WifiStateListener(businessType);
                    SysStateManager.getInstance().addWifiCallback(DialogUtils.wifiStateListener);
                    break;
                case MSG_WIFI_RECEIVER_TIMEOUT:
                    Log.w(LOG_TAG, "MSG_WIFI_RECEIVER_TIMEOUT");
                    // After the delay without a confirmation, the listener is removed and callback
                    // is not called from this flow.
                    SysStateManager.getInstance().removeWifiCallback(DialogUtils.wifiStateListener);
                    break;
                default:
                    Log.e(LOG_TAG, "unknow id");
                    break;
            }
        }
    }

    /**
     * Holds the Wi-Fi prompt and its owner so SysStateManager can close the prompt when Wi-Fi
     * changes.
     */
    public static final class DialogRef implements SysStateManager.DialogListener {
        public volatile Activity activity;

        public volatile Dialog dialog;

        public DialogRef(Activity activity, Dialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        /**
         * Once Wi-Fi is on (state 0) the "turn on Wi-Fi" dialog is no
         * longer needed, so it is dismissed and the stored reference cleared.
         */
        public void dialogSysManger(int state) {
            // Local copies keep the checks and the posted lambda working on the same objects even
            // if the volatile fields are changed meanwhile.
            Activity owner = activity;
            Dialog shown = dialog;
            if (state != 0 || owner == null || shown == null) {
                return;
            }
            // Dismissal is posted to the activity's UI thread whatever thread reports the state.
            // The isShowing check skips a dialog the user has already closed.
            owner.runOnUiThread(() -> {
                if (shown.isShowing()) {
                    shown.dismiss();
                }
            });
            // Cleared right away rather than inside the posted runnable, so a second state report
            // does nothing.
            SysStateManager.getInstance().dialogListener = null;
        }
    }

    public static interface DialogCallback {
        public void onConfirm();
    }

    public static interface CheckedCallback {
    }

    public static interface ActionCallback {
    }

    public static interface ConfirmCallback {
    }

    /**
     * Opens DialogActivity on its authorization page with the session id under "showAuthor".
     * NEW_TASK allows a non-activity context, and CLEAR_TASK clears the task first. A missing
     * activity is logged, not thrown.
     */
    public final void startAuthorDialog(Context context, long connectSessionId) {
        if (context != null) {
            Intent dialogIntent = new Intent(context, DialogActivity.class);
            dialogIntent.putExtra("jumpActivity", "showInterConnAuthorDialog");
            dialogIntent.putExtra("showAuthor", connectSessionId);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                context.startActivity(dialogIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(LOG_TAG, "startAuthorDialog startActivity exception");
            }
        } else {
            Log.e(LOG_TAG, "startInterConnAuthorDialog context is null");
        }
    }

    /**
     * params selects the DialogActivity page through "jumpActivity". Only NEW_TASK is set, so an
     * existing task is kept.
     */
    public final void startDialog(Context context, String params) {
        if (context != null) {
            Intent dialogIntent = new Intent(context, DialogActivity.class);
            dialogIntent.putExtra("jumpActivity", params);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(dialogIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(LOG_TAG, "startDialog startActivity exception");
            }
        } else {
            Log.e(LOG_TAG, "startDialog context is null , params is " + params);
        }
    }

    /**
     * Opens the privacy permission dialog of DialogActivity.
     */
    public final void startPrivacyPermissionDialog(Context context) {
        startDialog(context, "showPrivacyPermissionDialog");
    }

    /**
     * In landscape, caps the resources' font scale at 2.0 and updates the configuration in place:
     * 2.5 becomes 2.0, while 1.8 or any portrait value is unchanged.
     */
    public static void fixFontScale(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        int orientation = configuration.orientation;
        LogUtils.checkModuleLoggable(LOG_TAG);
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && configuration.fontScale > 2.0f) {
            configuration.fontScale = 2.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
