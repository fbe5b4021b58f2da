package statemachine;

import android.os.Message;

/**
 * One state of a {@link StateMachine}: entered and exited on transitions, and asked to handle
 * each message while it is on the active path. processMessage returns true when handled; false
 * passes the message to the parent state.
 */
public interface IState {
    void enter();

    void exit();

    boolean processMessage(Message msg);

    String getName();
}
