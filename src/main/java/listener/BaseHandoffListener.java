package listener;

/**
 * Connection-state holder that HandoffConnMgr hands to the pairing side; the pairing side reads
 * the connection manager's state through the concrete holder.
 */
public interface BaseHandoffListener {
}
