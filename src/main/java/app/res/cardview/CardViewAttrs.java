/*
 * Integer ids for the card view's attributes: background colour, corner radius, elevation and
 * maximum elevation, corner-overlap and compat-padding flags, default style, and content padding
 * overall and per side. As compile-time constants they are copied into callers, so a changed value
 * takes effect only after those callers are rebuilt.
 */
package app.res.cardview;

public final class CardViewAttrs {
    public static final int cardBackgroundColor = 2130903128;
    public static final int cardCornerRadius = 2130903129;
    public static final int cardElevation = 2130903130;
    public static final int cardMaxElevation = 2130903131;
    public static final int cardPreventCornerOverlap = 2130903132;
    public static final int cardUseCompatPadding = 2130903133;
    public static final int cardViewStyle = 2130903134;

    public static final int contentPadding = 2130903190;
    public static final int contentPaddingBottom = 2130903191;
    public static final int contentPaddingLeft = 2130903192;
    public static final int contentPaddingRight = 2130903193;
    public static final int contentPaddingTop = 2130903194;
}
