/*
 * Custom view that draws a faint ring with a progress arc over it, both centred in the space it is
 * given. The constructor reads the stroke width, colours and ring radius from resources. onMeasure
 * stores the spec sizes that onDraw uses to find the centre, and setmSweepAngle changes how far
 * the arc runs and triggers a redraw.
 */
package com.huawei.pcassistant.contentshare.pictureshare.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.huawei.pcassistant.R;

import util.CommUtils;

public class CircleButtonView extends View {
    /**
     * Radius
     */
    public int radius = 80;
    public float strokeWidth = 20;
    public Paint circlePaint;
    public Paint arcPaint;
    /**
     * Arc length in degrees, measured clockwise from the top; 0 draws no arc and 360 draws a full
     * ring.
     */
    public float mSweepAngle;
    public Context context;
    public int measuredWidth;
    public int measuredHeight;

    public CircleButtonView(Context context) {
        this(context, null);
    }

    public CircleButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 0);
        this.context = context;
        {
            Resources resources = context.getResources();
            strokeWidth = resources.getDimension(R.dimen.video_record_progress_width);
        }
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.STROKE);
        {
            Resources resources = context.getResources();
            circlePaint.setColor(resources.getColor(R.color.video_record_big_circle_color));
        }
        circlePaint.setStrokeWidth(strokeWidth);
        // Alpha 51 of 255, about 20% opacity, so the full ring reads as a faint track under the
        // arc.
        circlePaint.setAlpha(20 + 31);
        Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        filledPaint.setStyle(Paint.Style.FILL);
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        {
            Resources resources = context.getResources();
            arcPaint.setColor(resources.getColor(R.color.custom_progress_color));
        }
        arcPaint.setStrokeWidth(strokeWidth);
        radius = CommUtils.floatToInt(context.getResources().getDimension(R.dimen.button_view_size));
    }

    /**
     * Draws the ring first, then the arc in the same square bounding box so the two line up. The
     * arc starts at -90 degrees (twelve o'clock) and runs clockwise, so an mSweepAngle of 90 ends
     * at three o'clock. The stroke is centred on the radius, so both shapes reach half a stroke
     * width beyond it.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null) {
            Log.e("CircleButtonView", "canvas is null");
            return;
        }
        // 画大圆
        canvas.drawCircle(measuredWidth / 2.0f, measuredHeight / 2.0f, radius, circlePaint);
        // 画圆弧线
        canvas.drawArc(new RectF(measuredWidth / 2.0f - radius, measuredHeight / 2.0f - radius, measuredWidth / 2.0f
            + radius, measuredHeight / 2.0f + radius), -90, mSweepAngle, false, arcPaint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The raw spec sizes, not the resolved measured size, are kept as the drawing area, and
        // onDraw centres on half of each.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    public void setmSweepAngle(float mSweepAngle) {
        this.mSweepAngle = mSweepAngle;
        invalidate();
    }
}
