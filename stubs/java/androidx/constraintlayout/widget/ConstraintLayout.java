// Stand-in for androidx.constraintlayout ConstraintLayout (AAR not served as a jar here): lays out its children as a FrameLayout does; constraints are kept, not solved.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {
    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new LayoutParams(lp);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * Unlike the library's LayoutParams, which extend ViewGroup.MarginLayoutParams, these are
     * FrameLayout params, so a child's layout_gravity takes effect here.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        /** Ratio such as "w,1:2" between the child's width and height. */
        public String dimensionRatio = null;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Only layout_constraintDimensionRatio is read, and it never sizes the child; the library
         * reads every constraint attribute and applies the ratio.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            if (attrs != null) {
                for (int i = 0; i < attrs.getAttributeCount(); i++) {
                    if ("layout_constraintDimensionRatio".equals(attrs.getAttributeName(i))) {
                        dimensionRatio = attrs.getAttributeValue(i);
                    }
                }
            }
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                dimensionRatio = ((LayoutParams) source).dimensionRatio;
            }
        }
    }
}
