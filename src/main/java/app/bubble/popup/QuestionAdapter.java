/*
 * Builds one list row per survey question: it inflates the dialog item layout, titles it with a
 * 1-based number plus the question text, and fills its RadioGroup with one entry per option. If
 * any option has a nonzero image id, each option becomes a horizontal row of icon, text and a
 * non-clickable HwRadioButton handled by RadioClickListener. Otherwise each option is a plain
 * HwRadioButton handled by ActionRadioListener. Both listener types receive the adapter, the
 * position and the title string. Each position's row is built once and kept in viewCache, so
 * convertView is never reused.
 */
package app.bubble.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.huawei.uikit.phone.hwbutton.widget.HwButton;
import com.huawei.uikit.phone.hwradiobutton.widget.HwRadioButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.norviria.NorviRiaLogger;
import model.ActionOption;
import app.trigger2.IdRes;
import app.trigger2.LayoutRes;
import app.handoff11.AppLogger;

/**
 * Adapter that shows the survey questions with their selectable options.
 *
 */
public final class QuestionAdapter extends ArrayAdapter<Question> {
    public static final String TAG = QuestionAdapter.class.getSimpleName();
    /**
     * The same layout id is passed to the ArrayAdapter superclass and inflated directly in
     * getView.
     */
    private static final int RESOURCE_ID = LayoutRes.dialogitem;

    /**
     * Static, so every constructor call overwrites it for all instances; getView reads it for
     * every dp-to-pixel conversion.
     */
    public static DisplayMetrics displayMetrics;

    public Context context;
    public HwButton actionButton;
    public int questionCount;
    /**
     * One flag per question, sized from the list at construction; it is not resized if the list
     * later changes.
     */
    public boolean[] selected;
    /**
     * Raw map from the autoboxed Integer position to the row view built for it.
     */
    public HashMap viewCache;
    public Resources resources;
    /**
     * Keyed by the numbered title string and holding the content of the first option seen for that
     * title; insertion order follows the order in which questions are first rendered.
     */
    public final LinkedHashMap optionContents;
    /**
     * These three parameter objects are shared by every row built, so a width or gravity written
     * in getView applies to all views that hold them.
     */
    public LinearLayout.LayoutParams textParams;
    public LinearLayout.LayoutParams iconParams;
    public LinearLayout.LayoutParams radioParams;

    /**
     * QuestionAdapter
     *
     * @param context context
     * @param questions questions
     * @param actionButton actionButton
     */
    public QuestionAdapter(
            final Context context, final List<Question> questions, final HwButton actionButton) {
        super(context, RESOURCE_ID, questions);
        this.optionContents = new LinkedHashMap();
        this.viewCache = new HashMap();
        this.questionCount = 0;
        this.context = context;
        this.resources = context.getResources();
        this.actionButton = actionButton;
        this.questionCount = questions.size();
        this.selected = new boolean[questions.size()];
        // Stored in the static field so getView can convert dp values without a Context lookup.
        displayMetrics = this.context.getResources().getDisplayMetrics();
        // Java already initialises boolean arrays to false; the loop only makes that state
        // explicit.
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
        }
        // -2 is LayoutParams.WRAP_CONTENT for both dimensions.
        this.textParams = new LinearLayout.LayoutParams(-2, -2);
        // Both sides are 24dp, so the icon slot is square; at density 3.0 this is 72px.
        int heightPx =
                (int)
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
        int widthPx =
                (int)
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
        this.iconParams = new LinearLayout.LayoutParams(heightPx, widthPx);
        this.radioParams = new LinearLayout.LayoutParams(-2, -2);
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // A position built earlier returns the same view object, and notifyDataSetChanged runs
        // first on every such hit.
        if (this.viewCache.containsKey(position)) {
            this.notifyDataSetChanged();
            return (View) this.viewCache.get(position);
        }

        View view = null;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Inflated with attachToRoot false so the parent supplies layout params without the view
        // being added to it.
        view = inflater.inflate(RESOURCE_ID, parent, false);
        Question item = this.getItem(position);
        // With a null item or null option list, the blank inflated row is cached and returned as
        // is.
        if (item != null && item.getOptions() != null) {
            String questionStr = "";
            try {
                questionStr = item.getQuestionContent();
                // Literal content takes priority; an empty or null value falls back to the string
                // resource id from getQuestion.
                if (AppLogger.isNullOrEmpty(questionStr)) {
                    questionStr = resources.getString(item.getQuestion());
                }
            } catch (Resources.NotFoundException e) {
                NorviRiaLogger.logInfo(TAG, "Resources.NotFoundException.");
                if (!this.viewCache.containsKey(position)) {
                    this.viewCache.put(position, view);
                }
                return view;
            }
            // Integer addition runs before concatenation, so position 0 with "Why?" gives
            // "1.Why?".
            String titleStr = position + 1 + "." + questionStr;
            TextView head = view.findViewById(IdRes.head);
            int stringWidth = (int) head.getPaint().measureText(titleStr);
            // Example: a 1080px screen at density 3.0 gives 1080 - 3 × 72 = 864px. A title
            // measured wider than that gets a fixed width so it wraps.
            int specialWidth =
                    displayMetrics.widthPixels
                            - 3
                                    * ((int)
                                            TypedValue.applyDimension(
                                                    TypedValue.COMPLEX_UNIT_DIP,
                                                    24.0f,
                                                    displayMetrics));
            if (stringWidth > specialWidth) {
                head.setWidth(specialWidth);
            }
            head.setText(titleStr);
            final RadioGroup radioGroup = view.findViewById(IdRes.radioGroup);
            final List<ActionOption> options = item.getOptions();
            boolean isHasOption = false;
            for (ActionOption option : options) {
                // The put happens before the image check, so the first option is always recorded
                // for a non-empty list, even when it triggers the break.
                if (!this.optionContents.containsKey(titleStr)) {
                    this.optionContents.put(titleStr, option.getOptContent());
                }

                // A single nonzero image id is enough to switch the whole question to icon rows,
                // so scanning stops there.
                if (option.getImagedId() != 0) {
                    isHasOption = true;
                    break;
                }
            }
            if (isHasOption) {
                final List<RadioButton> radioButtonList = new ArrayList<>();
                for (int i = 0; i < item.getOptions().size(); i++) {
                    Drawable imagedContent = null;
                    List<ActionOption> option = item.getOptions();
                    int imageId = option.get(i).getImagedId();
                    String optionString;
                    try {
                        // With image id 0, the drawable stays null and the ImageView still
                        // occupies its 24dp slot.
                        if (imageId != 0) {
                            imagedContent = resources.getDrawable(imageId, null);
                        }

                        optionString = option.get(i).getOptContent();
                        if (optionString == null) {
                            optionString = resources.getString(option.get(i).getOpt());
                        }
                    } catch (Resources.NotFoundException e) {
                        NorviRiaLogger.logInfo(TAG, "Resources.NotFoundException.");
                        break;
                    }

                    LinearLayout layout = new LinearLayout(this.context);
                    LinearLayout.LayoutParams layParams =
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    // 3 is View.LAYOUT_DIRECTION_LOCALE, so icon, text and button order follows
                    // the locale.
                    layout.setLayoutDirection(3);
                    layout.setLayoutParams(layParams);
                    ImageView imageView = new ImageView(this.context);
                    this.iconParams.gravity = Gravity.CENTER;
                    imageView.setLayoutParams(this.iconParams);
                    imageView.setImageDrawable(imagedContent);
                    final TextView textView = new TextView(this.context);
                    // The float subtraction runs before the int cast. On a 1080px screen at
                    // density 3.0 this is 1080 - 216 - 144 = 720px.
                    int maxWidth =
                            (int)
                                    (displayMetrics.widthPixels
                                            - TypedValue.applyDimension(
                                                    TypedValue.COMPLEX_UNIT_DIP,
                                                    24.0f,
                                                    displayMetrics)
                                                    * 3
                                            - TypedValue.applyDimension(
                                                    TypedValue.COMPLEX_UNIT_DIP,
                                                    48,
                                                    displayMetrics));
                    this.textParams.width = maxWidth;
                    this.textParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    textView.setTextDirection(3);
                    TypedValue typedValue = new TypedValue();
                    // Resolves textColorPrimary to a resource id. If no id results, getColor
                    // throws, and the catch leaves the default text color.
                    this.context
                            .getTheme()
                            .resolveAttribute(
                                    android.R.attr.textColorPrimary, typedValue, true);
                    int colorId = typedValue.resourceId;
                    try {
                        textView.setTextColor(
                                this.context
                                        .getResources()
                                        .getColor(colorId, this.context.getTheme()));
                    } catch (Resources.NotFoundException e) {
                        NorviRiaLogger.logInfo(TAG, "color resources not fount");
                    }
                    this.applyTextSize(textView);
                    // Every option row is at least 48dp tall, however short its text.
                    textView.setMinHeight(
                            (int)
                                    TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics));
                    textView.setText(optionString);
                    textView.setLayoutParams(this.textParams);
                    textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    int top =
                            (int)
                                    TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);
                    int sLeft =
                            (int)
                                    TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
                    int bottom =
                            (int)
                                    TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);
                    // Start padding is 15dp and vertical padding is 8dp; the end side has none
                    // because the radio button follows.
                    textView.setPadding(sLeft, top, 0, bottom);
                    final HwRadioButton radioButton = new HwRadioButton(this.context);
                    this.radioParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    // Because the button is not clickable, touches on it fall through to the row
                    // layout, whose listener handles the choice.
                    radioButton.setClickable(false);
                    radioButton.setLayoutParams(radioParams);
                    radioButton.setId(View.generateViewId());
                    // The buttons sit inside child layouts rather than directly in the RadioGroup.
                    // The same list is shared with every row's listener and grows as later rows
                    // are added, so once building finishes each listener can reach all buttons of
                    // the question.
                    radioButtonList.add(radioButton);
                    int finalIStr = i;
                    String finalTitleStr = titleStr;
                    layout.setOnClickListener(
                            new RadioClickListener(
                                    this,
                                    radioButton,
                                    radioButtonList,
                                    options,
                                    position,
                                    finalIStr,
                                    finalTitleStr,
                                    textView));
                    layout.addView(imageView);
                    layout.addView(textView);
                    layout.addView(radioButton);
                    radioGroup.addView(layout);
                }
            } else {
                // Plain path: each option is a RadioButton added directly to the RadioGroup, full
                // width and wrapping its text height.
                HwRadioButton radioButton;
                final List<ActionOption> option = item.getOptions();
                LinearLayout.LayoutParams layParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                for (ActionOption aOption : option) {
                    radioButton = new HwRadioButton(this.context);
                    radioButton.setId(View.generateViewId());
                    String optionStr;
                    try {
                        optionStr = aOption.getOptContent();
                        if (optionStr == null) {
                            optionStr = resources.getString(aOption.getOpt());
                        }
                    } catch (Resources.NotFoundException e) {
                        NorviRiaLogger.logInfo(TAG, "Resources.NotFoundException.");
                        // As in the icon path, a missing string drops this option and all options
                        // after it.
                        break;
                    }
                    this.applyTextSize(radioButton);
                    radioButton.setText(optionStr);
                    radioButton.setLayoutParams(layParams);
                    final HwRadioButton finalRadioButton = radioButton;
                    // This listener gets the option object itself, whereas the icon path passes
                    // the option list and an index.
                    radioButton.setOnClickListener(
                            new ActionRadioListener(
                                    this,
                                    position,
                                    aOption,
                                    titleStr,
                                    finalRadioButton));
                    radioGroup.addView(radioButton);
                }
            }
        }

        // The cache is filled only after the row is fully built, so a later call returns this same
        // view.
        if (!this.viewCache.containsKey(position)) {
            this.viewCache.put(position, view);
        }
        return view;
    }

    /**
     * Accepts any TextView; getView calls it for both option text views and plain radio buttons.
     * It resolves a theme attribute by numeric id to a dimension resource and applies it in
     * pixels, since getDimension already returns pixels. If the lookup fails, the view keeps its
     * current text size.
     */
    public final void applyTextSize(final TextView radioButton) {
        TypedValue typedValue = new TypedValue();
        this.context.getTheme().resolveAttribute(33620200, typedValue, true);
        int colorId = typedValue.resourceId;
        try {
            radioButton.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    this.context.getResources().getDimension(colorId));
        } catch (Resources.NotFoundException e) {
            NorviRiaLogger.logInfo(TAG, "testSize dimen resources not fount");
        }
    }
}
