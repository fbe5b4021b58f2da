// Stand-in for the vendor UI kit's phone HwRadioButton (vendor AAR, not available here): a plain RadioButton.
package com.huawei.uikit.phone.hwradiobutton.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class HwRadioButton extends RadioButton {
    public HwRadioButton(Context context) {
        super(context);
    }

    public HwRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
