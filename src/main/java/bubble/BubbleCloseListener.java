package bubble;

/**
 * Told when a feedback bubble has been acted on and closed.
 */
public interface BubbleCloseListener {
    void close();
}
