/*
 * Draws a screenshot being pulled into a gate, in three phases of one progress value. Up to 0.45,
 * a light strip and the screenshot are drawn in RectAnim rects. After 0.45, a gate drawable is
 * drawn. Between 0.45 and 0.75, the screenshot is drawn as a one-cell bitmap mesh whose corners
 * close in on a pivot. onSizeChanged builds the drawables and the RectAnim and MeshAnim objects
 * from the view size. InhaleAnimation.applyTransformation updates them and progress, and onDraw
 * reads them.
 */
package com.huawei.pcassistant.contentshare.pictureshare.ui.animation;

import app.handoff2.TextHelper;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.huawei.pcassistant.R;

import anim.MeshAnim;
import anim.RectAnim;
import util.LogUtils;

/**
 * View that draws a screenshot being inhaled into a gate.
 */
public final class InhaleView extends View {


    /**
     * Gives the animation access to its view.
     */
    public interface InhaleViewCallback {

    }

    public interface InhaleAnimCallback {

    }

    public static final class InhaleAnimation extends Animation {
        /**
         * When true, the phases play backwards: progress p becomes 1 - p.
         */
        public boolean reverse = false;
        public InhaleViewCallback viewRef;

        public InhaleAnimation(final InhaleViewCallback viewRef) {
            this.viewRef = viewRef;
        }

        @Override
        public final void applyTransformation(final float interpolatedTime,
                                              final Transformation t) {
            float progress;
            // Progress is the interpolator's output for interpolatedTime; with no interpolator it
            // stays 0, which holds the view at the start of phase one.
            TimeInterpolator interpolator = getInterpolator();
            if (interpolator != null) {
                progress = interpolator.getInterpolation(interpolatedTime);
            } else {
                progress = 0f;
            }
            if (reverse) {
                progress = 1.0f - progress;
            }
            if (viewRef != null) {
                // viewRef must be an InhaleViewRef, since it is cast here to reach the view.
                InhaleView view = ((InhaleViewRef) viewRef).view;
                // Phase one maps progress 0..0.45 onto 0..1 for the light and screenshot rects;
                // for example, 0.225 gives 0.5. Both rects exist only after onSizeChanged ran with
                // a non-null screenshot.
                if (progress <= .45f) {
                    if (view.initialLightAnim != null && view.screenshotAnim != null) {
                        float localProgress = progress / .45f;
                        view.initialLightAnim.applyProgress(localProgress);
                        view.screenshotAnim.applyProgress(localProgress);
                    } else {
                        Log.w("anim-InhaleView", "mInitialLightAnim is null");
                    }
                }
                if (progress > .45f) {
                    if (view.gateAnim != null) {
                        // The gate maps 0.45..1 onto 0..1; for example, progress 0.6 gives 0.15 /
                        // 0.55, about 0.27.
                        view.gateAnim.applyProgress((progress - .45f) / .55f);
                    } else {
                        Log.w("anim-InhaleView", "mInhaleGateAnim is null");
                    }
                }
                if (progress > .45f && progress <= .75f) {
                    MeshAnim mesh = view.meshAnim;
                    if (mesh != null) {
                        // The mesh phase maps 0.45..0.75 onto 0..1; for example, progress 0.6
                        // gives localProgress 0.5.
                        float localProgress = (progress - .45f) / .3f;
                        // top edge: moves to the pivot during the first half
                        float topY;
                        float topLeftX;
                        float topRightX;
                        // The top edge moves during the first half of the mesh phase. At
                        // localProgress 0.25, localLocalProgress is 0.5 and topY is halfway from
                        // mesh.top to pivotY. From 0.5 on, both top corners sit on the pivot.
                        if (localProgress <= .5f) {
                            float localLocalProgress = localProgress / .5f;
                            float top = mesh.top;
                            topY = top - (top - mesh.pivotY) * localLocalProgress;
                            float left = mesh.left;
                            float pivotX = mesh.pivotX;
                            topLeftX = TextHelper.scaleAndOffset(pivotX, left, localLocalProgress, left);
                            float right = left + mesh.width;
                            topRightX = right - (right - pivotX) * localLocalProgress;
                        } else {
                            topLeftX = mesh.pivotX;
                            topY = mesh.pivotY;
                            topRightX = topLeftX;
                        }
                        // bottom edge
                        float bottom = mesh.top + mesh.height;
                        // The bottom edge moves across the whole mesh phase, so it reaches the
                        // pivot only at progress 0.75, after the top. At progress 0.6, bottomY is
                        // halfway from the mesh bottom to pivotY.
                        float bottomY = bottom - (bottom - mesh.pivotY) * localProgress;
                        float left = mesh.left;
                        float pivotX = mesh.pivotX;
                        float bottomLeftX = TextHelper.scaleAndOffset(pivotX, left, localProgress, left);
                        float right = left + mesh.width;
                        float bottomRightX = right - (right - pivotX) * localProgress;
                        // Fills the 2 x 2 vertex grid that drawBitmapMesh needs for a 1 x 1 mesh.
                        // Row 0 is the top edge and row 1 the bottom, each as left then right x,y
                        // pairs, so vertices must hold at least 8 floats.
                        int index = 0;
                        for (int i = 0; i <= 1; i++) {
                            float row = i;
                            float rowY = (bottomY - topY) * row / 1.0f + topY;
                            float rowX = (bottomLeftX - topLeftX) * row / 1.0f + topLeftX;
                            // At row 0 this is topRightX - topLeftX; at row 1 it is bottomRightX -
                            // bottomLeftX.
                            float rowWidth = (bottomRightX - bottomLeftX - topRightX + topLeftX) * row / 1.0f
                                    + (topRightX - topLeftX);
                            for (int j = 0; j <= 1; j++) {
                                float[] vertices = mesh.vertices;
                                int offset = index * 2;
                                vertices[offset + 0] = j * rowWidth / 1.0f + rowX;
                                vertices[offset + 1] = rowY;
                                index++;
                            }
                        }
                    } else {
                        Log.w("anim-InhaleView", "mInhaleMesh is null");
                    }
                }
                // Progress is stored even when a phase object is missing, and invalidate makes
                // onDraw use it.
                view.progress = progress;
                view.invalidate();
            }
        }

        @Override
        public final boolean getTransformation(long currentTime, Transformation outTransformation) {
            return super.getTransformation(currentTime, outTransformation);
        }
    }

    // current animation progress
    public float progress;
    public Drawable initialLightDrawable;
    public Drawable gateDrawable;
    public Bitmap screenshot;
    // The animation rects
    public RectAnim initialLightAnim;
    public RectAnim gateAnim;
    public RectAnim screenshotAnim;
    public MeshAnim meshAnim;
    /**
     * When false, onDraw skips all drawing; changed through setDrawable.
     */
    public boolean drawable = true;

    public InhaleView(final Context context, final Bitmap screenshot) {
        super(context);
        this.setFocusable(true);
        this.screenshot = screenshot;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change rebuilds all geometry from the new width and height.
        progress = 0f;
        initialLightDrawable = getContext().getDrawable(R.drawable.anim_initial_light);
        gateDrawable = getContext().getDrawable(R.drawable.anim_inhale_gate);
        // shadowRadius is 7% of the height. For a 2000 px tall view it is 140, so the light rect
        // gets arguments 0, 0, the width and 280. The gate rect gets -0.3 widths, -84, 1.6 widths
        // and 448.
        float shadowRadius = getHeight() * 0.07f;
        initialLightAnim = new RectAnim(0, 0, getWidth(), 2 * shadowRadius,
                0f, true);
        gateAnim = new RectAnim(-0.3f * getWidth(), -2 * shadowRadius * 0.3f, 1.6f * getWidth(),
                1.6f * (2 * shadowRadius), 0f, false);
        // Without a screenshot, screenshotAnim and meshAnim stay null, and applyTransformation
        // logs instead of updating them.
        if (screenshot == null) {
            Log.w("anim-InhaleView", "onSizeChanged mScreenshot is null");
            return;
        }
        float left = 0;
        float top = 0;
        // Centers the screenshot along whichever axis it is smaller than the view. For example, a
        // 1080 x 1920 bitmap in a 1080 x 2340 view gets left 0 and top 210. In any other case,
        // such as a bitmap as large as the view or larger, both stay 0.
        if (screenshot.getWidth() == getWidth() && getHeight() > screenshot.getHeight()) {
            left = 0;
            top = (getHeight() - screenshot.getHeight()) / 2f;
        } else if (screenshot.getHeight() == getHeight() && getWidth() > screenshot.getWidth()) {
            left = (getWidth() - screenshot.getWidth()) / 2f;
            top = 0;
        } else if (getHeight() > screenshot.getHeight() && getWidth() > screenshot.getWidth()) {
            left = (getWidth() - screenshot.getWidth()) / 2f;
            top = (getHeight() - screenshot.getHeight()) / 2f;
        } else {
            LogUtils.checkModuleLoggable("anim-InhaleView");
        }
        // Insets a rect of 60% of the screenshot so it is centered inside the placed screenshot; a
        // 1000 px wide bitmap gives 200 px on each side.
        final float centeredDx = (screenshot.getWidth() - screenshot.getWidth() * 0.6f) / 2f;
        final float centeredDy = (screenshot.getHeight() - screenshot.getHeight() * 0.6f) / 2f;
        screenshotAnim = new RectAnim(
                left, top, screenshot.getWidth(), screenshot.getHeight(),
                0.6f, false);
        // The mesh closes toward the horizontal center at height shadowRadius, the middle of the
        // light strip.
        float pivotX = getWidth() / 2f;
        float pivotY = shadowRadius;
        meshAnim = new MeshAnim(
                centeredDx + left, centeredDy + top,
                screenshot.getWidth() * 0.6f, screenshot.getHeight() * 0.6f,
                pivotX, pivotY);
    }

    public void setDrawable(final boolean drawable) {
        this.drawable = drawable;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (!drawable) {
            Log.w("anim-InhaleView", "mIsDrawable : " + drawable);
            return;
        }
        if (screenshot == null || screenshot.isRecycled()) {
            Log.w("anim-InhaleView", "mScreenshot is invalid");
            return;
        }
        // clear canvas with background color
        canvas.drawColor(Color.BLACK);
        // draw the initial light only before the gate drawing
        if (progress <= .45f) {
            if (initialLightDrawable != null) {
                initialLightDrawable.setBounds(initialLightAnim.bounds);
                initialLightDrawable.draw(canvas);
                try {
                    // The screenshot is scaled into screenshotAnim's bounds, and only while the
                    // light drawable has loaded; a failing draw is logged so the rest of the frame
                    // is still drawn.
                    canvas.drawBitmap(screenshot, null, screenshotAnim.bounds, null);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    Log.w("anim-InhaleView", "onDraw : canvas.drawBitmap "
                            + e.getMessage());
                }
            } else {
                Log.w("anim-InhaleView", "mInitalLightDrawable is null");
            }
        }
        // re-draw the gate machine to cover the light
        if (progress > .45f) {
            if (gateDrawable != null) {
                gateDrawable.setBounds(gateAnim.bounds);
                gateDrawable.draw(canvas);
            } else {
                Log.w("anim-InhaleView", "mInhaleGateDrawable is null");
            }
        }
        // redraw the bitmap mesh to have the bitmap fall into the machine
        if (progress > .45f && progress <= .75f) {
            // A copy of the vertices is passed, so later writes by applyTransformation do not
            // touch the array given to this call.
            canvas.drawBitmapMesh(screenshot, 1, 1,
                    meshAnim.vertices.clone(), 0, null, 0, null);
        }

    }

}
