package app.handoff12;

import android.os.Message;

import java.util.HashMap;
import java.util.function.Consumer;

/**
 * The message table of HandoffConnMgr's handler: message id to the consumer that handles it.
 * outer is the manager the consumers act on. The two helpers fill the table in a chain: each puts
 * its consumer under the id it is given and returns the id of the next entry.
 */
public class HandoffHandlerHolder extends HashMap<Integer, Consumer<Message>> {
    private static final long serialVersionUID = 3116447425563290133L;

    public final HandoffConnMgr outer;

    public HandoffHandlerHolder(HandoffConnMgr outer) {
        this.outer = outer;
    }

    /**
     * Puts a HandoffMessageConsumer of the given kind under msgId; returns nextId.
     */
    public static Integer registerHandler(HandoffHandlerHolder holder, int kind, Integer msgId, Integer nextId) {
        holder.put(msgId, new HandoffMessageConsumer(holder, kind));
        return nextId;
    }

    /**
     * Puts a HandoffMessageHandler2 of the given kind on the manager under msgId; returns nextId.
     */
    public static Integer registerConnHandler(HandoffConnMgr manager, int kind, HandoffHandlerHolder holder,
            Integer msgId, Integer nextId) {
        holder.put(msgId, new HandoffMessageHandler2(manager, kind));
        return nextId;
    }
}
