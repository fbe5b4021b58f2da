// Stand-in for Lottie's LottieDrawable (Lottie AAR not served as a jar here): keeps its animator and draws a plain progress ring as placeholder for the composition.
package com.airbnb.lottie;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class LottieDrawable extends Drawable {
    /** Placeholder length of one animation cycle, in ms. */
    static final long PLACEHOLDER_DURATION_MS = 1000L;

    /** The animator that drives the animation's progress from 0 to 1. */
    final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public LottieDrawable() {
        animator.setDuration(PLACEHOLDER_DURATION_MS);
        animator.addUpdateListener(animation -> invalidateSelf());
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xFF9E9E9E);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        if (size <= 0) {
            return;
        }
        float stroke = Math.max(1f, size / 16f);
        mPaint.setStrokeWidth(stroke);
        float half = (size - stroke) / 2f;
        mOval.set(bounds.exactCenterX() - half, bounds.exactCenterY() - half,
                bounds.exactCenterX() + half, bounds.exactCenterY() + half);
        Object value = animator.getAnimatedValue();
        float progress = value instanceof Float ? (Float) value : 0f;
        int alpha = mPaint.getAlpha();
        mPaint.setAlpha(alpha / 4);
        canvas.drawOval(mOval, mPaint);
        mPaint.setAlpha(alpha);
        canvas.drawArc(mOval, -90f, 360f * progress, false, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
