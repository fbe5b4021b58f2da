/*
 * Collects a six-digit code in a LinearLayout: a focused PinNumberEditText receives the typing,
 * and each change is moved into authCodeBuilder, shown one character per digit view, and cleared
 * from the edit field. Each entered position hides its circle. The edit field's delete key calls
 * deleteLastDigit, which drops the last character, blanks its view and shows the circles again
 * from that position on. The listener is told through updateConfirmButton(true) when the code
 * reaches six digits and updateConfirmButton(false) after a deletion. getAuthCode returns the
 * builder's contents.
 */
package com.huawei.pcassistant.continuity.ui.showview;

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
import com.huawei.pcassistant.continuity.helper.PinNumberEditText;

import projection.ui.AuthCodeListener;

import handoff4.PadCommonUtils;

import util.LogUtils;

/**
 * Authcode intput layout
 */
public class AuthCodeInputLayout extends LinearLayout {
    private static final String TAG = "VeldaLin:AuthCodeInputLayout";

    /**
     * Upper bound on the builder's length and on the indexes into both view arrays.
     */
    private static final int AUTH_CODE_NUM = 6;

    public static final int defaultValue = 0;

    // 6 digit edit text to define authentication code
    public PinNumberEditText authCodeEdit;

    // 6 digit
    public TextView pinDigitOne, pinDigitTwo, pinDigitThree, pinDigitFour, pinDigitFive, pinDigitSix;

    // 6 digit black circles
    public TextView circleOne, circleTwo, circleThree, circleFour, circleFive;

    // input pin code
    public TextView[] pinDigitViews;

    // intput pin code black circles
    public TextView[] circleViews;

    /**
     * The code entered so far; this, not the edit field's text, holds the value, and it never
     * grows past six characters.
     */
    public StringBuilder authCodeBuilder;

    /**
     * Cast to AuthCodeListener when notified, so a listener that does not implement that type
     * throws ClassCastException.
     */
    public AuthCodeInputListener inputListener;

    // scale the pin digit text size with the font size, at most twice the base size
    private void setPinCodeTextSize(TextView pinDigitText) {
        // For example, a 40px base and a font scale of 1.3 give 52px, while a scale of 2.5 is
        // capped at 2 and gives 80px.
        if (pinDigitText != null) {
            float padAuthCodeTextsize = getResources().getDimension(R.dimen.pad_pin_code_text_size);
            pinDigitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, padAuthCodeTextsize * Math.min(PadCommonUtils.getFontSize(), 2.0f));
        }
    }

    public AuthCodeInputLayout(Context context, AttributeSet attr) {
        super(context, attr);
        LogUtils.checkModuleLoggable(TAG);

        // maximun authcode digit
        authCodeBuilder = new StringBuilder(6);
        // The inflated row is added as this layout's child, and the edit field takes focus so
        // typed digits reach it.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.cloudsetting_layout_authcode_edit, null);
        authCodeEdit = dialogView.findViewById(R.id.authcode_edit);

        authCodeEdit.setFocusable(true);
        authCodeEdit.setFocusableInTouchMode(true);
        authCodeEdit.requestFocus();

        pinDigitOne = dialogView.findViewById(R.id.authcode_one_text);
        setPinCodeTextSize(pinDigitOne);
        pinDigitTwo = dialogView.findViewById(R.id.authcode_two_text);
        setPinCodeTextSize(pinDigitTwo);
        pinDigitThree = dialogView.findViewById(R.id.authcode_three_text);
        setPinCodeTextSize(pinDigitThree);
        pinDigitFour = dialogView.findViewById(R.id.authcode_four_text);
        setPinCodeTextSize(pinDigitFour);
        pinDigitFive = dialogView.findViewById(R.id.authcode_five_text);
        setPinCodeTextSize(pinDigitFive);
        pinDigitSix = dialogView.findViewById(R.id.authcode_six_text);
        setPinCodeTextSize(pinDigitSix);

        circleOne = dialogView.findViewById(R.id.password_circle1);
        circleTwo = dialogView.findViewById(R.id.password_circle2);
        circleThree = dialogView.findViewById(R.id.password_circle3);
        circleFour = dialogView.findViewById(R.id.password_circle4);
        circleFive = dialogView.findViewById(R.id.password_circle5);
        TextView circleSix = dialogView.findViewById(R.id.password_circle6);

        // Position i of each array is digit i+1, so one index serves both the text and its circle.
        pinDigitViews = new TextView[] { pinDigitOne, pinDigitTwo, pinDigitThree, pinDigitFour, pinDigitFive, pinDigitSix };
        circleViews = new TextView[] { circleOne, circleTwo, circleThree, circleFour, circleFive, circleSix };

        addView(dialogView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Listeners are attached last, after the arrays they use are built.
        authCodeEdit.addTextChangedListener(textWatcher);
        authCodeEdit.setDelKeyEventListener(delKeyListener);
    }

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Clearing s further down calls this method again with empty text, and this check ends
            // that nested call.
            if (TextUtils.isEmpty(s)) {
                Log.w(TAG, "afterTextChanged s is isEmpty");
                return;
            }

            if (authCodeBuilder == null) {
                Log.w(TAG, "mAuthCodeBuilder is null");
                return;
            }

            // removed added text from input buffer
            if (authCodeBuilder.length() == AUTH_CODE_NUM) {
                s.delete(0, s.length());
                LogUtils.checkModuleLoggable(TAG);
                return;
            }

            if (authCodeBuilder.length() < AUTH_CODE_NUM) {
                String resultStr;

                // maximun 6 digit allow
                if ((authCodeBuilder.length() + s.length()) <= AUTH_CODE_NUM) {
                    resultStr = s.toString();
                } else {
                    // cut inputted text to not exceed 6 digit
                    int subLen = AUTH_CODE_NUM - authCodeBuilder.length();
                    resultStr = String.valueOf(s.toString().substring(0, subLen));
                }
                authCodeBuilder.append(resultStr);
                setTextValue(resultStr);
            }
            // refresh input edit text (user can continue to write)
            s.delete(0, s.length());

            // notify the listener when the code is complete
            if (inputListener != null && authCodeBuilder.length() == AUTH_CODE_NUM) {
                ((AuthCodeListener) inputListener).updateConfirmButton(true);
            }

            // hide the circles of the entered digits
            final int authCodeLength = authCodeBuilder.length();
            // Guards the loop so it never indexes past the six circles.
            if (authCodeLength > circleViews.length) {
                return;
            }
            for (int i = 0; i < authCodeLength; i += 1) {
                circleViews[i].setVisibility(GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }
    };

    public PinNumberEditText.DelKeyEventListener delKeyListener = new PinNumberEditText.DelKeyEventListener() {
        @Override
        public void onDelKeyEvent() {
            deleteLastDigit();
        }
    };

    /**
     * Writes value into the positions that end at the builder's length; for example, length 5 with
     * value "12" fills indexes 3 and 4.
     */
    private void setTextValue(String value) {
        int strSize = authCodeBuilder.toString().length();
        if (strSize > AUTH_CODE_NUM) {
            Log.w(TAG, "len > AUTH_CODE_NUM, return.");

            return;
        }
        int subLen = value.length();
        for (int i = 0; i < subLen; i += 1) {
            int index = strSize - subLen + i;
            if (index < pinDigitViews.length) {
                pinDigitViews[index].setText(value.substring(i, i + 1));
            }
        }
    }

    /**
     * Returns an empty string when the builder is null.
     */
    public String getAuthCode() {
        if (authCodeBuilder == null) {
            return "";
        }

        return authCodeBuilder.toString();
    }

    public PinNumberEditText getAuthCodedEdit() {
        return authCodeEdit;
    }

    public void setAuthCodeInputListener(AuthCodeInputListener listener) {
        inputListener = listener;
    }

    /**
     * For example, with "1234" stored, this removes '4', blanks view 3, and for indexes 3 to 5
     * shows the circle, clears the digit background and sets the height back to wrap content.
     */
    public void deleteLastDigit() {
        if (TextUtils.isEmpty(authCodeBuilder)) {
            Log.e(TAG, "mAuthCodeBuilder is empty");
            return;
        }
        int index = authCodeBuilder.toString().length();
        if (index == 0) {
            return;
        }

        // The listener is told the code is incomplete after every removal, even when it was not
        // full.
        if (index <= AUTH_CODE_NUM) {
            authCodeBuilder.delete(index - 1, index);

            // notify the listener that the code is no longer complete
            if (inputListener != null) {
                ((AuthCodeListener) inputListener).updateConfirmButton(false);
            }
        }
        // index now points at the position that was just removed.
        index -= 1;
        pinDigitViews[index].setText(null);
        if (index < AUTH_CODE_NUM) {
            for (int i = index; i < AUTH_CODE_NUM; i += 1) {
                circleViews[i].setVisibility(VISIBLE);
                pinDigitViews[i].setBackground(null);
                ViewGroup.LayoutParams layoutParams = pinDigitViews[i].getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                pinDigitViews[i].setLayoutParams(layoutParams);
            }
        }
    }


    /**
     * Implemented by the owner of the confirm button; the flag is true once six digits are entered
     * and false after a deletion.
     */
    public interface AuthCodeInputListener {
        void updateConfirmButton(boolean enableOnly);
    }
}
