/*
 * Holds integer resource identifiers as static final fields, so other code refers to them by name
 * rather than by literal number. Their values rise with the field names in ASCII order, and eight
 * are blank finals assigned in the static initializer rather than at declaration.
 */
package app.trigger2;

public final class IdRes {
    /**
     * Numbered names sort as text, not as numbers. _0 is 2131296268 and _1 is 2131296269; _10
     * through _19 then take 2131296270 to 2131296279, and _2 only comes at 2131296280. So adding
     * an action number to the _0 id does not give that action's id: _0 plus 2 is _10, not _2.
     */
    public static final int accessibility_action_clickable_span = 2131296267;
    public static final int accessibility_custom_action_0 = 2131296268;
    public static final int accessibility_custom_action_1 = 2131296269;
    public static final int accessibility_custom_action_10 = 2131296270;
    public static final int accessibility_custom_action_11 = 2131296271;
    public static final int accessibility_custom_action_12 = 2131296272;
    public static final int accessibility_custom_action_13 = 2131296273;
    public static final int accessibility_custom_action_14 = 2131296274;
    public static final int accessibility_custom_action_15 = 2131296275;
    public static final int accessibility_custom_action_16 = 2131296276;
    public static final int accessibility_custom_action_17 = 2131296277;
    public static final int accessibility_custom_action_18 = 2131296278;
    public static final int accessibility_custom_action_19 = 2131296279;
    public static final int accessibility_custom_action_2 = 2131296280;
    public static final int accessibility_custom_action_20 = 2131296281;
    public static final int accessibility_custom_action_21 = 2131296282;
    public static final int accessibility_custom_action_22 = 2131296283;
    public static final int accessibility_custom_action_23 = 2131296284;
    public static final int accessibility_custom_action_24 = 2131296285;
    public static final int accessibility_custom_action_25 = 2131296286;
    public static final int accessibility_custom_action_26 = 2131296287;
    public static final int accessibility_custom_action_27 = 2131296288;
    public static final int accessibility_custom_action_28 = 2131296289;
    public static final int accessibility_custom_action_29 = 2131296290;
    public static final int accessibility_custom_action_3 = 2131296291;
    public static final int accessibility_custom_action_30 = 2131296292;
    public static final int accessibility_custom_action_31 = 2131296293;
    public static final int accessibility_custom_action_4 = 2131296294;
    public static final int accessibility_custom_action_5 = 2131296295;
    public static final int accessibility_custom_action_6 = 2131296296;
    public static final int accessibility_custom_action_7 = 2131296297;
    public static final int accessibility_custom_action_8 = 2131296298;
    public static final int accessibility_custom_action_9 = 2131296299;
    public static final int action_container = 2131296310;
    public static final int action_divider = 2131296312;
    public static final int action_image = 2131296313;
    public static final int action_text = 2131296319;
    /**
     * actions follows action_text (2131296319 then 2131296320) because an underscore sorts before
     * a lowercase s.
     */
    public static final int actions = 2131296320;
    public static final int always = 2131296327;
    public static final int async = 2131296335;
    public static final int blocking = 2131296356;
    public static final int bottom = 2131296357;
    public static final int bubble_button = 2131296368;
    public static final int changeSizeFirst = 2131296388;
    public static final int checked = 2131296391;
    public static final int chronometer = 2131296392;
    public static final int dark = 2131296422;
    public static final int dialog_button = 2131296430;
    public static final int dots = 2131296439;
    public static final int fast = 2131296466;
    public static final int filledRing = 2131296467;
    public static final int floating_large = 2131296469;
    public static final int floating_medium = 2131296470;
    public static final int floating_small = 2131296471;
    public static final int focused_checked = 2131296472;
    public static final int focused_unchecked = 2131296473;
    public static final int forever = 2131296474;
    /**
     * head is a blank final whose value is set in the static initializer. Unlike the fields with
     * initializers it is not a compile-time constant, so other classes read it from this class at
     * run time instead of inlining the number, and it cannot be used as a switch case label.
     */
    public static final int head;
    public static final int hover_checked = 2131296492;
    public static final int hover_unchecked = 2131296493;
    public static final int hwrecyclerview_visible_flag = 2131296494;
    public static final int icon = 2131296495;
    public static final int icon_group = 2131296496;
    public static final int info = 2131296508;
    public static final int italic = 2131296511;
    public static final int item_touch_helper_previous_elevation = 2131296512;
    public static final int large = 2131296528;
    public static final int left = 2131296543;
    public static final int light = 2131296547;
    public static final int line1 = 2131296549;
    public static final int line3 = 2131296550;
    public static final int linear = 2131296551;
    public static final int medium = 2131296576;
    public static final int middle = 2131296579;
    public static final int negative = 2131296587;
    public static final int never = 2131296589;
    /**
     * next_step is another blank final, set in the static block to 2131296592. It still keeps name
     * order, between never (2131296589) and noRing (2131296593).
     */
    public static final int next_step;
    /**
     * noRing comes before none because uppercase R sorts before lowercase n in ASCII, which
     * matches the ids 2131296593 and 2131296595.
     */
    public static final int noRing = 2131296593;
    public static final int none = 2131296595;
    public static final int normal = 2131296596;
    public static final int notification_background = 2131296598;
    public static final int notification_main_column = 2131296599;
    public static final int notification_main_column_container = 2131296600;
    public static final int positive = 2131296628;
    /**
     * question_head, question_list and question_scroll are blank finals, while question_layout
     * between them has an initializer. All four still keep name order, ending in 643, 644, 645 and
     * 646.
     */
    public static final int question_head;
    public static final int question_layout = 2131296644;
    public static final int question_list;
    public static final int question_scroll;
    /**
     * radioGroup, scrollbar_question and show_tips are also assigned only in the static block
     * below, so they share head's non-constant behaviour.
     */
    public static final int radioGroup;
    public static final int right = 2131296660;
    public static final int right_icon = 2131296662;
    public static final int right_side = 2131296663;
    public static final int scrollbar_question;
    public static final int show_tips;
    public static final int slow = 2131296706;
    public static final int small = 2131296707;
    public static final int smallest = 2131296708;
    /**
     * The thirteen tag_ ids run without gaps from 2131296738 to 2131296750.
     */
    public static final int tag_accessibility_actions = 2131296738;
    public static final int tag_accessibility_clickable_spans = 2131296739;
    public static final int tag_accessibility_heading = 2131296740;
    public static final int tag_accessibility_pane_title = 2131296741;
    public static final int tag_on_apply_window_listener = 2131296742;
    public static final int tag_on_receive_content_listener = 2131296743;
    public static final int tag_on_receive_content_mime_types = 2131296744;
    public static final int tag_screen_reader_focusable = 2131296745;
    public static final int tag_state_description = 2131296746;
    public static final int tag_transition_group = 2131296747;
    public static final int tag_unhandled_key_event_manager = 2131296748;
    public static final int tag_unhandled_key_listeners = 2131296749;
    public static final int tag_window_insets_animation_callback = 2131296750;
    public static final int text = 2131296751;
    public static final int text2 = 2131296752;
    public static final int tickRing = 2131296758;
    public static final int time = 2131296759;
    public static final int title = 2131296760;
    public static final int top = 2131296769;
    public static final int translucent = 2131296774;
    public static final int unchecked = 2131296789;
    public static final int view_tree_lifecycle_owner = 2131296797;
    public static final int wrapFirst = 2131296807;

    static {
        // Runs once at class initialization, before any of these eight fields can be read. Each
        // blank final must be assigned exactly once here, or the class does not compile.
        head = 2131296486;
        next_step = 2131296592;
        question_head = 2131296643;
        question_list = 2131296645;
        question_scroll = 2131296646;
        radioGroup = 2131296648;
        scrollbar_question = 2131296675;
        show_tips = 2131296701;
    }
}
