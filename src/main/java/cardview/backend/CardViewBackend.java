/*
 * Declares the operations a card view hands to a backend. Each one takes the CardViewDelegate it
 * acts on, so one backend object can serve many cards. initialize receives the starting color,
 * radius, elevation and maximum elevation together.
 */
package cardview.backend;

import android.content.Context;
import android.content.res.ColorStateList;

public interface CardViewBackend {

    void initialize(CardViewDelegate cardView, Context context, ColorStateList backgroundColor, float radius, float elevation, float maxElevation);

    void setBackgroundColor(CardViewDelegate cardView, ColorStateList color);

    ColorStateList getBackgroundColor(CardViewDelegate cardView);

    void setRadius(CardViewDelegate cardView, float radius);

    float getRadius(CardViewDelegate cardView);

    void setElevation(CardViewDelegate cardView, float elevation);

    float getElevation(CardViewDelegate cardView);

    void updatePadding(CardViewDelegate cardView);

    /**
     * The two change hooks carry no new value, so an implementation has to read the current flags
     * from the delegate itself.
     */
    void onCompatPaddingChanged(CardViewDelegate cardView);

    void onPreventCornerOverlapChanged(CardViewDelegate cardView);

    void setMaxElevation(CardViewDelegate cardView, float maxElevation);

    float getMaxElevation(CardViewDelegate cardView);

    float getMinWidth(CardViewDelegate cardView);

    float getMinHeight(CardViewDelegate cardView);

}
