package model;

import java.io.Serializable;

/**
 * One answer of a feedback question: a string resource, or its own text, with an optional icon,
 * a comment added to the report and a callback run when it is chosen.
 */
public final class ActionOption implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Run when the option is chosen.
     */
    public interface Callback {
        void execute();
    }

    public transient Callback callback;

    private final int opt;

    private final String comment;

    private String optContent;

    private int imagedId;

    public ActionOption(int opt, String comment) {
        this.opt = opt;
        this.comment = comment;
    }

    public int getOpt() {
        return opt;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Text shown instead of the string resource; null when the resource is used.
     */
    public String getOptContent() {
        return optContent;
    }

    public int getImagedId() {
        return imagedId;
    }
}
