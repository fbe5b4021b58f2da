/*
 * Style ids for the base, default, dark and light card view styles.
 */
package app.res.cardview;

public final class CardViewStyles
{
    public static final int Base_CardView = 2131755028;
    public static final int CardView = 2131755180;
    public static final int CardView_Dark = 2131755181;
    public static final int CardView_Light = 2131755182;
}
