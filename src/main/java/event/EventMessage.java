package event;

/**
 * A projection UI event for BdReporter.reportProjectionUi: type is the report code, time the
 * value code 33 reports (seconds spent searching before the user cancelled).
 */
public final class EventMessage {
    public int type;

    public long time;
}
