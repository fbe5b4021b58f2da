// Stand-in for androidx.cardview CardView (AAR not served as a jar here): a FrameLayout with the card's padding settings (cardUseCompatPadding, cardPreventCornerOverlap).
package androidx.cardview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    private boolean mCompatPadding;
    private boolean mPreventCornerOverlap = true;

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only these two flags are read, from raw XML attributes of any namespace; unlike the library,
     * style defaults, corner radius, elevation and background color are ignored here.
     */
    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("cardUseCompatPadding".equals(name)) {
                    mCompatPadding = attrs.getAttributeBooleanValue(i, false);
                } else if ("cardPreventCornerOverlap".equals(name)) {
                    mPreventCornerOverlap = attrs.getAttributeBooleanValue(i, true);
                }
            }
        }
    }

    public boolean getUseCompatPadding() {
        return mCompatPadding;
    }

    public boolean getPreventCornerOverlap() {
        return mPreventCornerOverlap;
    }
}
