/*
 * Builds the content view of an AlertDialog used while a PIN is entered for a connection, choosing
 * an entry screen or a failure screen from the intent's CONNECT_REASON extra. createAuthView
 * validates the extras and dispatches; both screens re-inflate the same layout through
 * inflateContentView, which refreshes all view fields, then hide the parts the other screen uses.
 * The entry screen marks the dialog window secure and schedules showInputRunnable on handler to
 * raise the keyboard, while the failure screen calls hideInput to cancel that runnable, clear the
 * secure flag and hide the keyboard. Button clicks and dialog dismissal go to listener objects
 * built with this view.
 */
package handoff6;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.handoff2.TextHelper;
import app.handoff5.PhoneConnStateMachine;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.adapter.connectnotify.showview.PinCodeInputLayout;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import handoff.callbacks.CallbackDispatcher;
import handoff.pin.DialogDismissListener;
import util.LogUtils;

import java.util.Optional;

public final class PhonePinInputView {
    /**
     * Fallback alpha for the disabled confirm button when the theme gives no disabledAlpha.
     */
    private static final float DEFAULT_ALPHA = 0.4f;

    private static final String TAG = "Handoff-PhonePinInputView";

    public Context context;

    public View contentView;

    public AlertDialog dialog;

    public TextView mainTitleView;

    public TextView subTitleView;

    public Button clickButton;

    public Button cancelButton;

    public PinCodeInputLayout pinCodeLayout;

    public TextView pinFailTipsView;

    public TextView connectFailTipsView;

    public Button knownPcButton;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this view.
     */
    public Handler handler = new Handler();

    public float dimAlpha = DEFAULT_ALPHA;

    /**
     * Set before TYPE_NAME is checked, so it may hold a reason even when createAuthView returns
     * empty.
     */
    public String connectReason;

    public PhonePinInputView(Context context, AlertDialog dialog) {
        this.context = context;
        this.dialog = dialog;
        // Reads the theme's disabledAlpha, following references; if it cannot be resolved dimAlpha
        // stays 0.4.
        TypedValue outValue = new TypedValue();
        if (this.context.getTheme().resolveAttribute(
            android.R.attr.disabledAlpha, outValue, true)) {
            this.dimAlpha = outValue.getFloat();
        }
    }

    /**
     * Undoes the FLAG_SECURE set by startAuthView; does nothing when the dialog or its window is
     * absent.
     */
    public void clearSecureFlag() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Returns empty when the intent, CONNECT_REASON or TYPE_NAME is missing or empty; otherwise
     * returns whatever the chosen screen builder returns.
     */
    public Optional<View> createAuthView(Intent intent) {
        LogUtils.logInfo(TAG, "createAuthView");
        if (intent == null) {
            Log.w(TAG, "intent is null");
            return Optional.empty();
        }

        this.connectReason = intent.getStringExtra("CONNECT_REASON");
        if (TextUtils.isEmpty(this.connectReason)) {
            Log.e(TAG, "mConnectReason is null");
            return Optional.empty();
        }

        String deviceTypeName = intent.getStringExtra("TYPE_NAME");
        if (TextUtils.isEmpty(deviceTypeName)) {
            Log.e(TAG, "deviceTypeName is null");
            return Optional.empty();
        }
        // Both entry reasons share one screen; setFailTipsView later tells them apart by showing a
        // retry tip only for AUTH_PIN_INPUT_AGAIN.
        switch (this.connectReason) {
            case "AUTH_PIN_INPUT":
            case "AUTH_PIN_INPUT_AGAIN":
                // start pin view and retry view
                return startAuthView(connectReason, deviceTypeName);
            case "AUTH_PIN_OVER_LIMIT":
            case "AUTH_PIN_TIME_OUT":
                return startAuthFailView(connectReason, deviceTypeName);
            // An unknown reason still yields a failure screen, whose tip falls back to the generic
            // connect-failed text.
            default:
                Log.e(TAG, TextHelper.startBuilder("createAuthView, invalid connect reason:")
                    .append(this.connectReason).toString());
                return startAuthFailView(connectReason, deviceTypeName);
        }
    }

    /**
     * Inflates a fresh parentless layout on every call and replaces every view field, so texts and
     * listeners set on an earlier view do not carry over. On a null result the other fields keep
     * their old values, and callers stop.
     */
    public void inflateContentView() {
        contentView = LayoutInflater.from(context).inflate(
            R.layout.near_by_find_pin_input_activity_layout, null);
        if (contentView == null) {
            Log.e(TAG, "mContentView null");
            return;
        }
        mainTitleView = contentView.findViewById(R.id.main_title_view);
        subTitleView = contentView.findViewById(R.id.sub_title_view);
        clickButton = contentView.findViewById(R.id.click_button);
        cancelButton = contentView.findViewById(R.id.cancel_button);
        pinCodeLayout = contentView.findViewById(R.id.auth_code_layout);
        pinFailTipsView = contentView.findViewById(R.id.pin_input_fail_tips_view);
        connectFailTipsView = contentView.findViewById(R.id.connect_fail_tips_view);
        knownPcButton = contentView.findViewById(R.id.known_pc_button);
    }

    /**
     * Static, so it holds no reference to this view or its dialog and does not dismiss the dialog
     * itself.
     */
    public static final class KnownButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            LogUtils.logInfo(TAG, "User click know button");
            // Sends message 13 to the shared connection state machine's handler.
            PhoneConnStateMachine.getInstance().smHandler.sendEmptyMessage(13);
        }
    }

    public Optional<View> startAuthFailView(String reason, String deviceTypeName) {
        LogUtils.logInfo(TAG, "startAuthFailView");
        inflateContentView();
        if (contentView == null) {
            return Optional.empty();
        }
        // Hides every entry-screen element, leaving only the connect-fail tips and the acknowledge
        // button.
        mainTitleView.setVisibility(View.GONE);
        subTitleView.setVisibility(View.GONE);
        clickButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        pinCodeLayout.setVisibility(View.GONE);
        pinFailTipsView.setVisibility(View.GONE);
        knownPcButton.setText(R.string.failed_button_known);
        knownPcButton.setOnClickListener(new KnownButtonListener());
        // Fills the connect-fail tips rather than the PIN tips the entry screen uses.
        setFailTipsView(this.connectFailTipsView, reason, deviceTypeName);
        // Cancels a keyboard request still pending from an earlier entry screen and removes
        // FLAG_SECURE.
        hideInput();
        return contentView == null ? Optional.empty() : Optional.of(contentView);
    }

    /**
     * reason must be non-null, since switching on a null String throws NullPointerException.
     * AUTH_PIN_INPUT hides the tip, the other known reasons show their message, and
     * AUTH_PIN_TIME_OUT formats deviceTypeName into it.
     */
    public void setFailTipsView(TextView failTipsView, String reason, String deviceTypeName) {
        switch (reason) {
            case "AUTH_PIN_INPUT":
                setTipsText(failTipsView, View.GONE, "");
                break;
            case "AUTH_PIN_INPUT_AGAIN":
                setTipsText(failTipsView, View.VISIBLE,
                    context.getString(R.string.verification_failed_tips));
                break;
            case "AUTH_PIN_OVER_LIMIT":
                setTipsText(failTipsView, View.VISIBLE,
                    context.getString(R.string.multi_incorrect_pin_code_tips));
                break;
            case "AUTH_PIN_TIME_OUT":
                setTipsText(failTipsView, View.VISIBLE,
                    context.getString(R.string.confirm_pin_code_time_out_tips, deviceTypeName));
                break;
            default:
                setTipsText(failTipsView, View.VISIBLE,
                    context.getString(R.string.title_text_connect_failed));
                Log.e(TAG, SinkLogHelper.appendTwoStrings(new StringBuilder(),
                    "setFailTipsView, invalid connect reason:", reason));
                break;
        }
    }

    /**
     * Null views are ignored, and text is set only when showing, so hiding keeps the previous
     * text.
     */
    public void setTipsText(TextView failTipsView, int visibility, String text) {
        if (failTipsView != null) {
            failTipsView.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                failTipsView.setText(text);
            }
        }
    }

    private Optional<View> startAuthView(String reason, String deviceTypeName) {
        LogUtils.logInfo(TAG, "startAuthView, deviceTypeName:" + deviceTypeName);
        inflateContentView();
        if (contentView == null) {
            return Optional.empty();
        }
        // Hides the failure-screen parts so only the PIN form shows.
        knownPcButton.setVisibility(View.GONE);
        connectFailTipsView.setVisibility(View.GONE);
        setFailTipsView(pinFailTipsView, reason, deviceTypeName);
        mainTitleView.setText(context.getResources()
            .getString(R.string.connect_to_title, deviceTypeName));
        subTitleView.setText(context.getResources().getString(R.string.input_pin_code_on_remote_device));
        if (clickButton != null && cancelButton != null) {
            // The confirm button starts disabled and dimmed to dimAlpha; the two listeners are
            // built with this view and 0 or 1.
            this.clickButton.setEnabled(false);
            this.clickButton.setAlpha(dimAlpha);
            this.clickButton.setOnClickListener(new PinInputClickListener(this, 0));
            this.cancelButton.setOnClickListener(new PinInputClickListener(this, 1));
        } else {
            Log.e(TAG, "click button or cancel button can not find");
        }

        if (pinCodeLayout != null) {
            // Widens the vertical margins only on a retry, then masks the digits and clears the
            // previous entry.
            adjustLayoutParams(reason);

            TextView authCodedEdit = pinCodeLayout.getAuthCodedEdit();
            if (authCodedEdit != null) {
                // set input type, mask input pin code
                authCodedEdit.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            }
            // clear old number on retry
            for (int i = 0; i < 6; i++) {
                // Called six times whatever the current entry holds.
                pinCodeLayout.deleteLastCode();
            }
            // PIN input events go to a CallbackDispatcher built with this view and 20.
            pinCodeLayout.setAuthCodeInputListener(new CallbackDispatcher(this, 20));
        }
        Dialog mActivityContentDialog = dialog;
        LogUtils.logInfo(TAG, "setContentDialogInfo");
        if (mActivityContentDialog == null) {
            Log.e(TAG, "mActivityContentDialog is null");
        } else {
            // Touching outside does not cancel the dialog, so the PIN screen stays until a button
            // or dismissal closes it.
            mActivityContentDialog.setCanceledOnTouchOutside(false);
            final Window window = mActivityContentDialog.getWindow();
            if (window != null) {
                // FLAG_SECURE keeps the PIN screen out of screenshots and screen recordings.
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                // Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the window take focus
                // and work with the soft keyboard; ADJUST_RESIZE then resizes the dialog rather
                // than letting the keyboard cover it.
                window.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            // set on dismiss listener
            mActivityContentDialog.setOnDismissListener(
                new DialogDismissListener(this, 2));
        }

        if (handler != null) {
            // Removing first keeps at most one pending request, so repeated retries do not stack
            // keyboard requests; the new one runs 200 ms later.
            handler.removeCallbacks(showInputRunnable);
            handler.postDelayed(showInputRunnable, 200L);
        }

        return Optional.of(contentView);
    }

    /**
     * Only AUTH_PIN_INPUT_AGAIN changes the layout, and only when the parent supplies LinearLayout
     * params; top and bottom get the same pixel margin and setLayoutParams reapplies it.
     */
    private void adjustLayoutParams(String reason) {
        if ("AUTH_PIN_INPUT_AGAIN".equals(reason)) {
            ViewGroup.LayoutParams layoutParams = this.pinCodeLayout.getLayoutParams();
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) layoutParams;
                int marginAgain =
                    context.getResources().getDimensionPixelSize(R.dimen.authcode_again_margin_top_bottom);
                linearLayoutParams.bottomMargin = marginAgain;
                linearLayoutParams.topMargin = marginAgain;
                this.pinCodeLayout.setLayoutParams(linearLayoutParams);
            }
        }
    }

    /**
     * Reads context and pinCodeLayout when it runs, so it acts on whatever the latest inflation
     * set; it returns early without a context or an InputMethodManager.
     */
    public Runnable showInputRunnable = new Runnable() {
        @Override
        public void run() {
            if (context == null) {
                Log.e(TAG, "PhonePinInputView mContext is null");
                return;
            }
            Object systemService = context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!(systemService instanceof InputMethodManager)) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) systemService;
            if ((pinCodeLayout != null) && (pinCodeLayout.getAuthCodedEdit() != null)) {
                // The edit field is focused before showSoftInput so the keyboard has a focused
                // target.
                pinCodeLayout.getAuthCodedEdit().requestFocus();
                imm.showSoftInput(pinCodeLayout.getAuthCodedEdit(), 0);
            }
        }
    };

    /**
     * Undoes the entry screen's input setup: cancels the pending keyboard request, clears
     * FLAG_SECURE and hides the keyboard through the edit field's window token.
     */
    public void hideInput() {
        // hide input
        if (handler != null) {
            handler.removeCallbacks(showInputRunnable);
        }
        clearSecureFlag();
        InputMethodManager imm;
        Object systemService = context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (systemService instanceof InputMethodManager) {
            imm = (InputMethodManager) systemService;
            if ((pinCodeLayout != null) && (pinCodeLayout.getAuthCodedEdit() != null)) {
                imm.hideSoftInputFromWindow(pinCodeLayout.getAuthCodedEdit().getWindowToken(), 0);
            }
        }
    }
}
