package statemachine;

/**
 * The state a {@link StateMachine} is in, as returned by getCurrentState.
 */
public interface CurrentState extends IState {
}
