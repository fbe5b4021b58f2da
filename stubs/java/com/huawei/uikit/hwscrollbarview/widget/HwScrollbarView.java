// Stand-in for the vendor UI kit's HwScrollbarView (vendor AAR, not available here): a plain view drawing the scroll thumb of the scroll view bound to it.
package com.huawei.uikit.hwscrollbarview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class HwScrollbarView extends View {
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ScrollView mScrollView;

    public HwScrollbarView(Context context) {
        this(context, null);
    }

    public HwScrollbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbPaint.setColor(0x66000000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mScrollView == null || mScrollView.getChildCount() == 0) {
            return;
        }
        int content = mScrollView.getChildAt(0).getHeight();
        int visible = mScrollView.getHeight();
        if (content <= visible || visible <= 0) {
            return;
        }
        float thumb = getHeight() * (float) visible / content;
        float top = (getHeight() - thumb) * mScrollView.getScrollY() / (content - visible);
        canvas.drawRect(0, top, getWidth(), top + thumb, mThumbPaint);
    }
}
