package transition;

/**
 * Passed along a trigger state transition. The states read nothing from it yet; it stands for the
 * result of the event that caused the transition.
 */
public final class TransitionContext {
}
