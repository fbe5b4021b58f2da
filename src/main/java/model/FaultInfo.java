package model;

import java.io.Serializable;

/**
 * The fault a feedback report is about: its fault tree name and description, and the id of a log
 * to attach (0 when there is none).
 */
public final class FaultInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String faultTreeName;

    private final String faultDescription;

    private int logId;

    public FaultInfo(String faultTreeName, String faultDescription) {
        this.faultTreeName = faultTreeName;
        this.faultDescription = faultDescription;
    }

    public String getFaultTreeName() {
        return faultTreeName;
    }

    public String getFaultDescription() {
        return faultDescription;
    }

    public int getLogId() {
        return logId;
    }
}
