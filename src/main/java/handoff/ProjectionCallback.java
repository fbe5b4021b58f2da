package handoff;

/**
 * Receives the cast player's events in the projection manager; the one kind is
 * ProjectionManager.CallbackImpl, which leads back to its manager.
 */
public interface ProjectionCallback {
}
