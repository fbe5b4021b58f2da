package app.bubble.popup;

import java.io.Serializable;
import java.util.List;

import model.ActionOption;

/**
 * Question
 *
 */
public final class Question implements Serializable {

    /**
     * Only one of question or questionContent is set, depending on the constructor; the other
     * stays 0 or null.
     */
    private List<ActionOption> options;

    /**
     * String resource id, used only when questionContent is empty.
     */
    private int question;

    /**
     * Literal question text. It takes priority over the resource id.
     */
    private String questionContent;

    /**
     * Question
     *
     * @param question question
     * @param options options
     */
    public Question(final int question, final List<ActionOption> options) {
        this.question = question;
        this.options = options;
    }

    /**
     * Question
     *
     * @param questionContent questionContent
     * @param options options
     */
    public Question(final String questionContent, final List<ActionOption> options) {
        this.questionContent = questionContent;
        this.options = options;
    }

    /**
     * getOptions
     *
     * @return options
     */
    public List<ActionOption> getOptions() {
        return this.options;
    }

    /**
     * getQuestion
     *
     * @return question
     */
    public int getQuestion() {
        return this.question;
    }

    /**
     * getQuestionContent
     *
     * @return questionContent
     */
    public String getQuestionContent() {
        return this.questionContent;
    }
}
