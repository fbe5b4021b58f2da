/*
 * Handles a tap on one answer of a single-choice question. It marks the question answered in the
 * shared QuestionAdapter, enables its action button once no question is left, runs the option's
 * callback and stores the chosen text under the question's key.
 */
package app.bubble.popup;

import model.ActionOption;
import android.view.View;

import com.huawei.uikit.phone.hwradiobutton.widget.HwRadioButton;

import app.handoff11.AppLogger;
import app.handoff2.TextHelper;

public final class ActionRadioListener implements View.OnClickListener {
    public final HwRadioButton radioButton;

    public final int index;

    public final ActionOption action;

    public final QuestionAdapter state;

    public final String key;

    public ActionRadioListener(QuestionAdapter state, int index, ActionOption action, String key, HwRadioButton radioButton) {
        this.state = state;
        this.index = index;
        this.action = action;
        this.key = key;
        this.radioButton = radioButton;
    }

    @Override
    public final void onClick(View view) {
        // Only the first tap on a question lowers questionCount; later taps on any option of the
        // same question leave the count alone.
        if (!this.state.selected[this.index]) {
            this.state.selected[this.index] = true;
            QuestionAdapter questionAdapter = this.state;
            questionAdapter.questionCount--;
        }

        if (this.state.questionCount == 0) {
            this.state.actionButton.setEnabled(true);
        }

        if (this.action.callback != null) {
            this.action.callback.execute();
        }

        // The stored text starts with " -" and the button text, and a comment "often" adds
        // "(often)"; a later tap on the same question overwrites the entry.
        if (AppLogger.isNullOrEmpty(this.action.getComment())) {
            this.state.optionContents.put(this.key, TextHelper.startBuilder(" -")
                    .append((Object) this.radioButton.getText()).toString());
        } else {
            this.state.optionContents.put(this.key, TextHelper.startBuilder(" -")
                    .append((Object) this.radioButton.getText()).append("(").append(this.action.getComment()).append(")")
                    .toString());
        }
    }
}
