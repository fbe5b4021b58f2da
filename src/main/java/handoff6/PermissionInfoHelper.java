/*
 * Builds the styled prompt text for a permission notice, including a clickable phrase inside it.
 * buildPermissionInfo fills four localized phrases and optional caller text into a format string.
 * It then finds each phrase by text search and attaches appearance spans plus a PermissionSpan.
 * Clicking that span posts message 0 to the Handler given at construction, which is the only link
 * between the text and whatever reacts to the click.
 */
package handoff6;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;

import app.handoff2.TextHelper;
import util.LogUtils;

import com.huawei.pcassistant.R;

import java.util.Locale;
import java.util.Optional;

public final class PermissionInfoHelper {
    /**
     * Read at click time rather than captured by the span, so replacing it later redirects clicks;
     * when null, clicks only log an error.
     */
    public Handler handler;

    public PermissionInfoHelper(Handler handler) {
        this.handler = handler;
    }

    /**
     * Returns empty only when context is null; otherwise the value is present, styled or not.
     * Example: with prompt "%s %s (%s) %s" and empty firstText, the slots take the first, third,
     * second and fourth phrase in that order, and the indexOf calls below then find each phrase in
     * the result.
     */
    public final Optional<SpannableString> buildPermissionInfo(
            final Context context, String prompt, String firstText, String secondText) {
        LogUtils.logInfo("handoff-PCDetectViewHelper-phone", "get permission info begin");
        if (context == null) {
            return Optional.empty();
        }
        String promptFirst =
                context.getResources().getString(R.string.subtitle_text_pad_link3_new_1);
        String promptSecond = context.getResources().getString(R.string.subtitle_text_pc_link0_new_1);
        String promptThird = context.getResources().getString(R.string.subtitle_text_pc_link4_new_1);
        String promptFour = context.getResources().getString(R.string.subtitle_text_pad_link2_new_1);
        String formattedPrompt;
        // The argument count follows firstText and secondText. It is four when firstText is empty, six when both
        // are given and five when only firstText is. prompt must hold that many specifiers in this
        // order. A null firstText or secondText counts as given.
        if (("").equals(firstText)) {
            formattedPrompt =
                    String.format(Locale.ROOT, prompt, promptFirst, promptThird,
                            promptSecond, promptFour);
        } else if (!("").equals(secondText)) {
            formattedPrompt =
                    String.format(Locale.ROOT, prompt, promptFirst, firstText, secondText,
                            promptThird, promptSecond, promptFour);
        } else {
            formattedPrompt =
                    String.format(Locale.ROOT, prompt, promptFirst, firstText,
                            promptThird, promptSecond, promptFour);
        }

        // indexOf takes the first match, so if firstText or secondText contains a part's text
        // earlier in the string, the style lands there instead.
        int promptFirstStart = formattedPrompt.indexOf(promptFirst);
        // The end offset is exclusive, as setSpan expects; a -1 start is logged here and only
        // checked below.
        int promptFirstEnd = promptFirstStart + promptFirst.length();
        TextHelper.logDebugFiveParts("cmz_promptFirstStart = ", promptFirstStart,
                ", promptFirstEnd = ", promptFirstEnd, "handoff-PCDetectViewHelper-phone");
        int promptSecondStart = formattedPrompt.indexOf(promptSecond);
        SpannableString spannableString = new SpannableString(formattedPrompt);
        // If the first or second phrase is missing, the text comes back without any styling, and
        // the click span is not added even when the fourth phrase is present.
        if ((promptFirstStart == -1) || (promptSecondStart == -1)) {
            LogUtils.logInfo("handoff-PCDetectViewHelper-phone", "cmz_promptFirstStart = 111111");
            return Optional.ofNullable(spannableString);
        }
        // The third phrase is placed into the text but gets no span.
        spannableString.setSpan(new TextAppearanceSpan(context, R.style.pc_text_light_black),
                promptFirstStart, promptFirstEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int promptSecondEnd = promptSecondStart + promptSecond.length();
        spannableString.setSpan(new TextAppearanceSpan(context, R.style.pc_text_light_black),
                promptSecondStart, promptSecondEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int promptFourStart = formattedPrompt.indexOf(promptFour);
        if (promptFourStart != -1) {
            int promptFourEnd = promptFourStart + promptFour.length();
            // The click span and the blue appearance cover the fourth phrase's range; the TextView
            // needs a LinkMovementMethod for onClick to fire.
            spannableString.setSpan(new PermissionSpan(), promptFourStart, promptFourEnd,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new TextAppearanceSpan(context, R.style.pc_text_light_blue),
                    promptFourStart, promptFourEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return Optional.ofNullable(spannableString);
    }

    public final class PermissionSpan extends ClickableSpan {
        @Override
        public final void updateDrawState(TextPaint textPaint) {
            if (textPaint == null) {
                Log.e("handoff-PCDetectViewHelper-phone", "textPaint is null on updateDrawState");
                return;
            }
            // super is not called, so the default link colour and underline are skipped; the
            // colour comes from the blue TextAppearanceSpan set over the same range.
            textPaint.setUnderlineText(false);
        }

        @Override
        public final void onClick(View widget) {
            Handler mHandler = handler;
            if (null == mHandler) {
                Log.e("handoff-PCDetectViewHelper-phone", "PermissionViewHelper mHandler is null");
                return;
            }

            // When the handler is a BaseViewHandler, message 0 makes it call
            // setPermissionVisible(true).
            mHandler.sendEmptyMessage(0);
            LogUtils.logInfo("handoff-PCDetectViewHelper-phone", "show permission view");
        }
    }

}
