// Stand-in for the vendor UI kit's phone HwButton (vendor AAR, not available here): a plain Button.
package com.huawei.uikit.phone.hwbutton.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class HwButton extends Button {
    public HwButton(Context context) {
        super(context);
    }

    public HwButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
