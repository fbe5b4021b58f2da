// Stand-in for zxing-android-embedded's DecoratedBarcodeView (AAR not served as a jar here): the scanner frame with its prompt text; there is no camera preview.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DecoratedBarcodeView extends FrameLayout {
    private final TextView statusView;

    public DecoratedBarcodeView(Context context) {
        this(context, null);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        statusView = new TextView(context);
        statusView.setGravity(Gravity.CENTER);
        addView(statusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setStatusText(String text) {
        statusView.setText(text);
    }

    public TextView getStatusView() {
        return statusView;
    }
}
