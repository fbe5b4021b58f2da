package statemachine;

import android.os.Message;

/**
 * Base state with empty enter and exit, no message handled, and the simple class name as its
 * name.
 */
public class State implements CurrentState {
    @Override
    public void enter() {
    }

    @Override
    public void exit() {
    }

    @Override
    public boolean processMessage(Message msg) {
        return false;
    }

    @Override
    public String getName() {
        String name = getClass().getName();
        int lastDollar = name.lastIndexOf('$');
        return name.substring(lastDollar + 1);
    }
}
