/*
 * Colour ids for card view backgrounds and shadows. The shadow ids are assigned in a static block,
 * so unlike the background ids they are not inlined into callers.
 */
package app.res.cardview;

public final class CardViewColors
{
    public static final int cardview_dark_background = 2131034158;
    public static final int cardview_light_background = 2131034159;

    public static final int cardview_shadow_end_color;

    public static final int cardview_shadow_start_color;

    static
    {
        cardview_shadow_end_color = 2131034160;
        cardview_shadow_start_color = 2131034161;
    }
}
