/*
 * Collects a six-character PIN. AuthCodeWatcher takes text typed into codeEdit, appends it to
 * authCodeBuilder up to six characters in total, and clears the field. It then writes each
 * character into its own text cell and hides the matching placeholder circle. A delete key in
 * PinNumberEditText reaches deleteLastCode, which trims the builder, blanks the last cell and
 * shows the circles again. The input listener is told the code is complete when the builder
 * reaches six characters, and incomplete after a deletion; getAuthCode returns the collected
 * characters.
 */
package com.huawei.pcassistant.adapter.connectnotify.showview;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pcassistant.R;

import handoff4.PadCommonUtils;

import util.LogUtils;

import handoff.callbacks.CallbackDispatcher;

public class PinCodeInputLayout extends LinearLayout {
    private static final String LOG_TAG = "PinCodeInputLayout";
    /**
     * Maximum code length; also the number of text cells and circles.
     */
    private static final int AUTH_CODE_NUM = 6;
    private static final int ZERO_INDEX = 0;
    public TextView authCodeOneText;
    public TextView authCodeTwoText;
    public TextView authCodeThreeText;
    public TextView authCodeFourText;
    public TextView authCodeFiveText;
    public TextView authCodeSixText;
    public PinNumberEditText codeEdit;
    /**
     * Given to codeEdit as its delete key listener. PinNumberEditText casts its target to
     * PinCodeInputLayout and calls deleteLastCode on it.
     */
    public CallbackDispatcher delKeyListener = new CallbackDispatcher(this, 2);
    public TextView passwordCircle1;
    public TextView passwordCircle2;
    public TextView passwordCircle3;
    public TextView passwordCircle4;
    public TextView passwordCircle5;
    /**
     * Characters entered so far; its length is the index of the next empty cell.
     */
    public StringBuilder authCodeBuilder;
    public AuthCodeInputListener inputListener;
    public AuthCodeWatcher authCodeWatcher = new AuthCodeWatcher();
    public TextView[] authCodeTexts;
    public TextView[] passwordCircles;

    public PinCodeInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtils.logInfo(LOG_TAG, "initWidget");
        authCodeBuilder = new StringBuilder(AUTH_CODE_NUM);
        // Inflated without a parent, then added to this layout below with full width and wrapped
        // height.
        View view = LayoutInflater.from(context).inflate(R.layout.pad_layout_pin_code_edit, null);
        codeEdit = view.findViewById(R.id.authcode_edit);
        codeEdit.setFocusable(true);
        codeEdit.setFocusableInTouchMode(true);
        // Takes focus so that typed characters land in codeEdit, where the watcher picks them up.
        codeEdit.requestFocus();
        authCodeOneText = view.findViewById(R.id.authcode_one_text);
        setPinCodeTextSize(authCodeOneText);
        authCodeTwoText = view.findViewById(R.id.authcode_two_text);
        setPinCodeTextSize(authCodeTwoText);
        authCodeThreeText = view.findViewById(R.id.authcode_three_text);
        setPinCodeTextSize(authCodeThreeText);
        authCodeFourText = view.findViewById(R.id.authcode_four_text);
        setPinCodeTextSize(authCodeFourText);
        authCodeFiveText = view.findViewById(R.id.authcode_five_text);
        setPinCodeTextSize(authCodeFiveText);
        authCodeSixText = view.findViewById(R.id.authcode_six_text);
        setPinCodeTextSize(authCodeSixText);
        passwordCircle1 = view.findViewById(R.id.password_circle1);
        passwordCircle2 = view.findViewById(R.id.password_circle2);
        passwordCircle3 = view.findViewById(R.id.password_circle3);
        passwordCircle4 = view.findViewById(R.id.password_circle4);
        passwordCircle5 = view.findViewById(R.id.password_circle5);
        // The sixth circle only has a local reference and is reached through passwordCircles
        // afterwards.
        TextView passwordCircle6 = view.findViewById(R.id.password_circle6);
        authCodeTexts =
            new TextView[] {
                authCodeOneText, authCodeTwoText, authCodeThreeText, authCodeFourText,
                authCodeFiveText, authCodeSixText
            };
        passwordCircles =
            new TextView[] {
                passwordCircle1, passwordCircle2, passwordCircle3, passwordCircle4,
                passwordCircle5, passwordCircle6
            };
        addView(view, new LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        // Listeners are attached last, after the arrays they use have been built.
        codeEdit.addTextChangedListener(authCodeWatcher);
        codeEdit.setDelKeyEventListener(delKeyListener);
    }

    private void setPinCodeTextSize(TextView textView) {
        if (textView != null) {
            // Example: a font scale of 1.3 multiplies the base pixel size by 1.3, while a scale of
            // 3 is clamped to 2, so digits grow to at most twice the base size.
            float textSize = getResources().getDimension(R.dimen.pad_pin_code_text_size);
            float fontSizeScale = PadCommonUtils.getFontSize();
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * Math.min(fontSizeScale, 2f));
        }
    }

    /**
     * Called after textValue has already been appended to authCodeBuilder, so its characters
     * belong in the last textValue.length() cells. Example: builder "1234" after appending "34"
     * gives a start index of 4 - 2 = 2, which fills cells 2 and 3.
     */
    private void setTextValue(String textValue) {
        int textViewIndex = ZERO_INDEX;
        int positionCodeOutOfRange = authCodeBuilder.toString().length();

        if (positionCodeOutOfRange > AUTH_CODE_NUM) {
            Log.w(LOG_TAG, "len > AUTH_CODE_NUM, return.");
            return;
        }

        textViewIndex = positionCodeOutOfRange - textValue.length();

        for (int i = ZERO_INDEX; i < textValue.length(); i++) {
            int index = textViewIndex + i;

            // Keeps writes within the six cells.
            if (index < authCodeTexts.length) {
                authCodeTexts[index].setText(textValue.substring(i, i + 1));
                authCodeTexts[index].postInvalidate();
            }
        }

    }

    public static void updateTextValue(PinCodeInputLayout layout,String strValue) {
        layout.setTextValue(strValue);
    }

    /**
     * Removes the last character and blanks its cell. Then, for that cell and every cell after it,
     * it shows the circle again, removes the cell background and resets the height to wrap
     * content. Example: with "123" the builder becomes "12", cell 2 is blanked and circles 2 to 5
     * reappear.
     */
    public final void deleteLastCode() {
        if (TextUtils.isEmpty(authCodeBuilder)) {
            Log.e(LOG_TAG, "mAuthCodeBuilder is empty");
            return;
        }

        int len = authCodeBuilder.toString().length();

        if (len == ZERO_INDEX) {
            return;
        }

        if (len <= AUTH_CODE_NUM) {
            authCodeBuilder.delete(len - 1, len);

            // A deletion makes the code incomplete, so confirm is turned off. The listener must be
            // a CallbackDispatcher, or the cast throws ClassCastException.
            if (inputListener != null) {
                ((CallbackDispatcher) inputListener).updateConfirmState(false);
            }
        }

        authCodeTexts[len - 1].setText(null);
        authCodeTexts[len - 1].postInvalidate();
        for (int i = len - 1; i < AUTH_CODE_NUM; i++) {
            passwordCircles[i].setVisibility(View.VISIBLE);
            passwordCircles[i].postInvalidate();
            authCodeTexts[i].setBackground(null);
            ViewGroup.LayoutParams layoutParams = authCodeTexts[i].getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            authCodeTexts[i].setLayoutParams(layoutParams);
        }
    }

    public String getAuthCode() {
        // Returns an empty string rather than null when no builder exists.
        if (authCodeBuilder == null) {
            return "";
        }

        return authCodeBuilder.toString();
    }

    public PinNumberEditText getAuthCodedEdit() {
        return codeEdit;
    }

    public void setAuthCodeInputListener(AuthCodeInputListener inputListener) {
        this.inputListener = inputListener;
    }

    public interface AuthCodeInputListener {
        void updateConfirmState(boolean enabled);
    }

    public interface InputListener extends AuthCodeInputListener {
    }

    private class AuthCodeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // the method beforeTextChanged is not used
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // the method onTextChanged is not used
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Empty text is ignored. This also covers the editable.delete calls below, which
            // change the field again from inside this callback.
            if (TextUtils.isEmpty(editable)) {
                Log.w(LOG_TAG, "afterTextChanged s is isEmpty");
                return;
            }

            if (authCodeBuilder == null) {
                Log.w(LOG_TAG, "mAuthCodeBuilder is null");
                return;
            }

            // Once six characters are held, further input is discarded from the field without
            // being recorded.
            if (authCodeBuilder.length() == AUTH_CODE_NUM) {
                editable.delete(0, editable.length());
                LogUtils.logInfo(LOG_TAG, "afterTextChanged mAuthCodeBuilder is full");
                return;
            }

            if (authCodeBuilder.length() < AUTH_CODE_NUM) {
                String str;
                // Example: builder "1234" with pasted "567" gives 4 + 3 = 7, which is more than 6,
                // so only "56" is appended.
                if ((authCodeBuilder.length() + editable.length() <= AUTH_CODE_NUM)) {
                    str = editable.toString();
                } else {
                    str = editable.toString().substring(0, AUTH_CODE_NUM - authCodeBuilder.length());
                }

                authCodeBuilder.append(str);
                PinCodeInputLayout.updateTextValue(PinCodeInputLayout.this,str);
            }

            // The field is emptied after each accepted input, so the next call sees only new
            // characters.
            editable.delete(0, editable.length());
            if (inputListener != null && authCodeBuilder.length() == AUTH_CODE_NUM) {
                ((CallbackDispatcher) inputListener).updateConfirmState(true);
            }

            int codeLength = authCodeBuilder.length();

            if (codeLength > passwordCircles.length) {
                return;
            }

            // Hides one circle per collected character, for example circles 0 to 3 after four
            // characters.
            for (int i = 0; i < codeLength; i++) {
                passwordCircles[i].setVisibility(View.GONE);
                passwordCircles[i].postInvalidate();
            }
        }
    }
}
