/*
 * Holds integer layout resource identifiers. bubblelayout, dialogitem and qsurveylayout are
 * assigned in the static block, so they are not compile-time constants and are read from this
 * class at run time. The other seven are inlined wherever they are used.
 */
package app.trigger2;

public final class LayoutRes {
    /** Resource identifier: bubblelayout. */
    public static final int bubblelayout;
    public static final int custom_dialog = 2131492903;
    /**  Resource identifier: dialogitem. */
    public static final int dialogitem;
    public static final int notification_action = 2131492924;
    public static final int notification_action_tombstone = 2131492925;
    public static final int notification_template_custom_big = 2131492926;
    public static final int notification_template_icon_group = 2131492927;
    public static final int notification_template_part_chronometer = 2131492928;
    public static final int notification_template_part_time = 2131492929;
    /** Resource identifier: qsurveylayout. */
    public static final int qsurveylayout;

    static {
        bubblelayout = 2131492899;
        dialogitem = 2131492910;
        qsurveylayout = 2131492946;
    }
}
