/*
 * Handles a tap on one option of a single-choice question whose text sits in a separate
 * description view. It checks the tapped button and unchecks the rest of its group, and updates
 * the answered state shared through QuestionAdapter. It then runs the option's callback and
 * records the answer under the question's key.
 */
package app.bubble.popup;

import model.ActionOption;
import android.view.View;
import android.widget.TextView;

import com.huawei.uikit.phone.hwradiobutton.widget.HwRadioButton;

import java.util.Iterator;
import java.util.List;

import app.handoff11.AppLogger;
import app.handoff2.TextHelper;

public final class RadioClickListener implements View.OnClickListener {
    public final HwRadioButton clickedButton;

    /**
     * Every radio button of the question, clickedButton included; every item must be an
     * HwRadioButton, or the cast in onClick fails.
     */
    public final List buttons;

    /**
     * Options of the question; actionIndex picks the one that belongs to the tapped button.
     */
    public final List actions;

    /**
     * Slot of this question in state.selected.
     */
    public final int index;

    public final QuestionAdapter state;

    public final int actionIndex;

    public final String key;

    public final TextView descriptionView;

    public RadioClickListener(QuestionAdapter state, HwRadioButton button, List buttons, List actions, int index, int actionIndex, String key, TextView descriptionView) {
        this.state = state;
        this.clickedButton = button;
        this.buttons = buttons;
        this.actions = actions;
        this.index = index;
        this.actionIndex = actionIndex;
        this.key = key;
        this.descriptionView = descriptionView;
    }

    @Override
    public final void onClick(View view) {
        QuestionAdapter state = this.state;
        HwRadioButton clickedButton = this.clickedButton;
        List buttons = this.buttons;
        List actions = this.actions;
        int index = this.index;
        int actionIndex = this.actionIndex;
        // 选择按钮时，该单选按钮选中，其余同题单选按钮均未选中
        Iterator iterator = buttons.iterator();
        while (iterator.hasNext()) {
            HwRadioButton button = (HwRadioButton) iterator.next();
            if (button == clickedButton) {
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }
        }
        // 只在该题首次作答时减少未答题数
        if (!state.selected[index]) {
            state.selected[index] = true;
            state.questionCount -= 1;
        }
        // 当所有单选题均被选择，按钮变为enabled
        if (state.questionCount == 0) {
            state.actionButton.setEnabled(true);
        }
        // 执行注册在被勾选按钮下的事件
        if (((ActionOption) actions.get(actionIndex)).callback != null) {
            ((ActionOption) actions.get(actionIndex)).callback.execute();
        }
        // optionContents记录每一单选题选择结果
        String comment = ((ActionOption) this.actions.get(this.actionIndex)).getComment();
        // The recorded text comes from descriptionView rather than from the button. A comment,
        // when present, is appended in parentheses, and a later tap on the same question replaces
        // the entry.
        if (AppLogger.isNullOrEmpty(comment)) {
            this.state.optionContents.put(this.key, TextHelper.startBuilder(" -")
                    .append((Object) this.descriptionView.getText()).toString());
        } else {
            this.state.optionContents.put(this.key, TextHelper.startBuilder(" -")
                    .append((Object) this.descriptionView.getText()).append("(").append(comment).append(")")
                    .toString());
        }
    }
}
