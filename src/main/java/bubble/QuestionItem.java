package bubble;

import model.ActionOption;

/**
 * One question of a feedback survey: its string resource and the answers offered.
 */
public final class QuestionItem {
    public final int id;

    public final ActionOption[] answers;

    public QuestionItem(int id, ActionOption[] answers) {
        this.id = id;
        this.answers = answers;
    }
}
