/*
 * Callback that takes each drag command message DragCmdChannel forwards.
 */
package app.metrics;

import app.handoff.message.IntAndBytesMessage;

/**
 * Message listener
 */
public interface ChannelMessageListener {
    void handle(IntAndBytesMessage message);
}
