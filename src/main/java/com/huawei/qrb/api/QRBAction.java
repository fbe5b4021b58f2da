package com.huawei.qrb.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import bubble.QuestionItem;
import model.ActionOption;

/**
 * One action of the quick feedback library: a bubble that opens the feedback app, a survey popup,
 * or a bubble that opens the survey. It carries the bubble text and the survey questions.
 */
public final class QRBAction {
    public enum Type {
        BUBBLE,
        BUBBLE_POPUP,
        POPUP
    }

    public enum Location {
        AUTO,
        TOP,
        BOTTOM
    }

    public final Type type;

    /**
     * String resource of the bubble text; 0 when text is used.
     */
    public int textResId;

    public String text;

    public Location location = Location.AUTO;

    private final List<QuestionItem> questions;

    public QRBAction(Type type, int textResId, QuestionItem[] questions) {
        this.type = type;
        this.textResId = textResId;
        this.questions = questions == null ? Collections.emptyList() : Arrays.asList(questions);
    }

    public List<QuestionItem> getQuestions() {
        return questions;
    }

    /**
     * The answers of all questions, in question order.
     */
    public List<ActionOption> getOptions() {
        List<ActionOption> options = new ArrayList<>();
        for (QuestionItem item : questions) {
            if (item.answers != null) {
                options.addAll(Arrays.asList(item.answers));
            }
        }
        return options;
    }
}
