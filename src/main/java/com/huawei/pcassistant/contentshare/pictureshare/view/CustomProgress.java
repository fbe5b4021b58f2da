/*
 * Custom view that shows a percentage as a circular indicator: a faint background ring, the number
 * with a percent sign centred inside it, and a coloured arc over the ring. onMeasure records the
 * spec sizes used to find the centre. setBgCirclePaintSize changes the radius and setmSweepAngle
 * changes the percentage, and each forces a redraw.
 */
package com.huawei.pcassistant.contentshare.pictureshare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

public class CustomProgress extends View {
    public Paint progressPaint;
    public Paint bgPaint;
    public Paint textPaint;
    /**
     * Alpha 26 of 255, about 10% opacity, for the background ring.
     */
    public int bgAlpha = 20 + 6;
    public float radius = 80;
    public float viewWidth;
    public float viewHeight;
    public Context context;
    /**
     * Percentage shown; onDraw turns each point into 3.6 degrees of arc, so 100 closes the ring.
     */
    public int progress;

    public CustomProgress(Context context) {
        this(context, null);
    }

    public CustomProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(context.getResources().getColor(R.color.custom_progress_color));
        progressPaint.setStrokeWidth(10);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setColor(context.getResources().getColor(R.color.progress_bg_color));
        bgPaint.setAlpha(bgAlpha);
        bgPaint.setStrokeWidth(10);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(context.getResources().getColor(R.color.checkBox_text_color));
        textPaint.setStrokeWidth(1);
        textPaint.setTextSize(30);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius, bgPaint);
        String progressText = SinkLogHelper.appendIntAndString(new StringBuilder(), progress, "%");
        float textWidth = textPaint.measureText(progressText);
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        // The baseline puts the text's vertical middle on the view centre: half the full glyph
        // height (bottom minus top) is added and the descent is taken back off. With top -32,
        // bottom 8 and descent 8, the baseline lands 12 px below the centre, so the 40 px box
        // spans 20 px above and below it.
        float startY = viewHeight / 2 - fontMetrics.descent
            + (fontMetrics.bottom - fontMetrics.top) / 2.0f;
        // x starts half the measured text width left of the centre, which centres the text
        // horizontally.
        canvas.drawText(progressText, viewWidth / 2 - textWidth / 2, startY, textPaint);
        // The arc begins at twelve o'clock and runs clockwise; a progress of 25 gives 90 degrees,
        // ending at three o'clock.
        canvas.drawArc(new RectF(viewWidth / 2 - radius, viewHeight / 2 - radius, viewWidth
            / 2 + radius, viewHeight / 2 + radius), -90, progress * 3.6f, false, progressPaint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * Despite its name, this sets the radius shared by the background ring and the progress arc.
     */
    public void setBgCirclePaintSize(int radius) {
        this.radius = radius;
        invalidate();
    }

    public void setmSweepAngle(int progress) {
        this.progress = progress;
        invalidate();
    }
}
