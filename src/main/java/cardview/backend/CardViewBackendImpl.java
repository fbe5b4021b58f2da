/*
 * Gives a card view a CardBackground drawable as its background and stores that drawable in the
 * delegate's field a. Color, radius and maximum elevation are then read and written through that
 * drawable via getCardBackground, while elevation goes straight to the view. setMaxElevation is
 * the hub of the class: both flag-change hooks re-run it with the current maximum elevation. It
 * rebuilds the drawable's bounds only when something changed, then recomputes padding every time.
 * initialize has to run before any other method, because each of them casts field a back to
 * CardBackground.
 */
package cardview.backend;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.cardview.widget.CardView$a;

public final class CardViewBackendImpl implements CardViewBackend {

    @Override
    public void initialize(CardViewDelegate cardView, Context context, ColorStateList backgroundColor, float radius, float elevation, float maxElevation) {
        final CardBackground cardBackground = new CardBackground(backgroundColor, radius);
        // Any CardViewDelegate other than a CardView$a fails this cast with ClassCastException,
        // and every method here depends on the same cast.
        CardView$a delegate = (CardView$a) cardView;
        // The drawable is stored before setMaxElevation below reads it back through
        // getCardBackground.
        delegate.a = cardBackground;
        delegate.this$0.setBackgroundDrawable(cardBackground);
        View view = delegate.this$0;
        view.setClipToOutline(true);
        view.setElevation(elevation);
        // Runs last so that its change check compares against the fresh drawable and then computes
        // the first padding.
        setMaxElevation(cardView, maxElevation);
    }

    @Override
    public void setBackgroundColor(CardViewDelegate cardView, ColorStateList color) {
        CardBackground cardBackground = getCardBackground(cardView);
        cardBackground.setColor(color);
        cardBackground.invalidateSelf();
    }

    @Override
    public ColorStateList getBackgroundColor(CardViewDelegate cardView) {
        return getCardBackground(cardView).color;
    }

    @Override
    public void setRadius(CardViewDelegate cardView, float radius) {
        CardBackground cardBackground = getCardBackground(cardView);
        // An unchanged radius skips the bounds rebuild and the redraw.
        if (radius != cardBackground.radius) {
            cardBackground.radius = radius;
            cardBackground.updateBounds(null);
            cardBackground.invalidateSelf();
        }
    }

    @Override
    public float getRadius(CardViewDelegate cardView) {
        return getCardBackground(cardView).radius;
    }

    @Override
    public void setElevation(CardViewDelegate cardView, float elevation) {
        ((CardView$a) cardView).this$0.setElevation(elevation);
    }

    @Override
    public float getElevation(CardViewDelegate cardView) {
        return ((CardView$a) cardView).this$0.getElevation();
    }

    @Override
    public void updatePadding(CardViewDelegate cardView) {
        if (!((CardView$a) cardView).this$0.getUseCompatPadding()) {
            ((CardView$a) cardView).b(0, 0, 0, 0);
            return;
        }
        float elevation = getMaxElevation(cardView);
        float maxRadius = getRadius(cardView);
        CardView$a delegate = (CardView$a) cardView;
        // Results are rounded up, so 3.2 becomes 4 and padding never falls below what CardMath
        // computes. The horizontal value is used for both left and right, and the vertical value
        // for both top and bottom.
        int hPadding = (int) Math.ceil(CardMath.horizontalPadding(elevation, maxRadius, delegate.a()));
        int vPadding = (int) Math.ceil(CardMath.verticalPadding(elevation, maxRadius, delegate.a()));
        delegate.b(hPadding, vPadding, hPadding, vPadding);
    }

    @Override
    public void onCompatPaddingChanged(CardViewDelegate cardView) {
        // Re-applying the unchanged maximum elevation means only a new compat-padding or a() value
        // can trigger the rebuild, and padding is refreshed either way.
        setMaxElevation(cardView, getMaxElevation(cardView));
    }

    @Override
    public void onPreventCornerOverlapChanged(CardViewDelegate cardView) {
        setMaxElevation(cardView, getMaxElevation(cardView));
    }

    @Override
    public void setMaxElevation(CardViewDelegate cardView, float maxElevation) {
        CardBackground cardBackground = getCardBackground(cardView);
        boolean useCompatPadding = ((CardView$a) cardView).this$0.getUseCompatPadding();
        boolean preventCornerOverlap = ((CardView$a) cardView).a();
        // A difference in any one of the three values is enough to rebuild bounds and redraw.
        if (maxElevation != cardBackground.maxShadowSize || cardBackground.useCompatPadding != useCompatPadding
                || cardBackground.preventCornerOverlap != preventCornerOverlap) {
            cardBackground.maxShadowSize = maxElevation;
            cardBackground.useCompatPadding = useCompatPadding;
            cardBackground.preventCornerOverlap = preventCornerOverlap;
            cardBackground.updateBounds(null);
            cardBackground.invalidateSelf();
        }
        // Padding is recomputed even when none of the three fields changed.
        updatePadding(cardView);
    }

    @Override
    public float getMaxElevation(CardViewDelegate cardView) {
        return getCardBackground(cardView).maxShadowSize;
    }

    @Override
    public float getMinWidth(CardViewDelegate cardView) {
        // Two radii in each direction, so a radius of 8 gives a minimum of 16.
        return getRadius(cardView) * 2;
    }

    @Override
    public float getMinHeight(CardViewDelegate cardView) {
        return getRadius(cardView) * 2;
    }

    public CardBackground getCardBackground(CardViewDelegate cardView) {
        return (CardBackground) ((CardView$a) cardView).a;
    }

}
