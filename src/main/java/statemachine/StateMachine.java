package statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

/**
 * Hierarchical state machine run on its own handler thread. States are added with their parent;
 * smHandler.initialState names the first state and must be set before start(). A message goes to
 * the current state and, while unhandled, up through its parents. transitionTo takes effect after
 * the current message: states are exited up to the common ancestor and the new ones entered from
 * there down.
 */
public class StateMachine {
    private final String name;

    public final SmHandler smHandler;

    public StateMachine(String name) {
        this.name = name;
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        this.smHandler = new SmHandler(thread.getLooper());
    }

    public StateMachine(String name, Looper looper) {
        this.name = name;
        this.smHandler = new SmHandler(looper);
    }

    public final String getName() {
        return this.name;
    }

    public final void addState(State state) {
        addState(state, null);
    }

    public final void addState(State state, State parent) {
        this.smHandler.addState(state, parent);
    }

    /**
     * Enters the initial state and its parents, outermost first, on the machine's thread.
     */
    public void start() {
        this.smHandler.sendMessageAtFrontOfQueue(this.smHandler.obtainMessage(SmHandler.SM_INIT_CMD, SmHandler.SM_OBJ));
    }

    public final void transitionTo(IState destState) {
        this.smHandler.destState = (State) destState;
    }

    public final Optional<IState> getCurrentState() {
        return Optional.ofNullable(this.smHandler.currentState());
    }

    public final Message obtainMessage(int what, Object obj) {
        return this.smHandler.obtainMessage(what, obj);
    }

    public void sendMessage(int what) {
        this.smHandler.sendMessage(this.smHandler.obtainMessage(what));
    }

    public void sendMessage(int what, Object obj) {
        this.smHandler.sendMessage(this.smHandler.obtainMessage(what, obj));
    }

    public void sendMessage(Message msg) {
        this.smHandler.sendMessage(msg);
    }

    public void sendMessageDelayed(int what, long delayMillis) {
        this.smHandler.sendMessageDelayed(this.smHandler.obtainMessage(what), delayMillis);
    }

    public final void removeMessages(int what) {
        this.smHandler.removeMessages(what);
    }

    /**
     * Called for a message no state on the active path handled.
     */
    public void unhandledMessage(Message msg) {
        Log.w(this.name, " - unhandledMessage: msg.what=" + msg.what);
    }

    public final class SmHandler extends Handler {
        static final int SM_INIT_CMD = -2;
        static final Object SM_OBJ = new Object();

        public State initialState;

        State destState;

        private final HashMap<State, State> parents = new HashMap<>();

        /**
         * Active path, outermost state first.
         */
        private final List<State> activeStates = new ArrayList<>();

        SmHandler(Looper looper) {
            super(looper);
        }

        void addState(State state, State parent) {
            if (parent != null && !this.parents.containsKey(parent)) {
                addState(parent, null);
            }
            this.parents.put(state, parent);
        }

        State currentState() {
            synchronized (this.activeStates) {
                return this.activeStates.isEmpty() ? null : this.activeStates.get(this.activeStates.size() - 1);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SM_INIT_CMD && msg.obj == SM_OBJ) {
                if (this.initialState == null) {
                    Log.e(StateMachine.this.name, "start: no initial state");
                    return;
                }
                this.destState = this.initialState;
            } else {
                State state = currentState();
                boolean handled = false;
                while (state != null && !handled) {
                    handled = state.processMessage(msg);
                    if (!handled) {
                        state = this.parents.get(state);
                    }
                }
                if (!handled) {
                    unhandledMessage(msg);
                }
            }
            performTransitions();
        }

        private void performTransitions() {
            while (this.destState != null) {
                State dest = this.destState;
                this.destState = null;
                // Path from the root down to dest.
                List<State> destPath = new ArrayList<>();
                for (State s = dest; s != null; s = this.parents.get(s)) {
                    destPath.add(0, s);
                }
                int common = 0;
                synchronized (this.activeStates) {
                    while (common < this.activeStates.size() && common < destPath.size()
                            && this.activeStates.get(common) == destPath.get(common)) {
                        common++;
                    }
                }
                // A transition to the current state itself exits and re-enters it.
                if (common == destPath.size() && common > 0) {
                    common--;
                }
                while (true) {
                    State last;
                    synchronized (this.activeStates) {
                        if (this.activeStates.size() <= common) {
                            break;
                        }
                        last = this.activeStates.get(this.activeStates.size() - 1);
                    }
                    // The exiting state stays current while its exit runs.
                    last.exit();
                    synchronized (this.activeStates) {
                        this.activeStates.remove(this.activeStates.size() - 1);
                    }
                }
                for (int i = common; i < destPath.size(); i++) {
                    State entering = destPath.get(i);
                    synchronized (this.activeStates) {
                        this.activeStates.add(entering);
                    }
                    entering.enter();
                }
            }
        }
    }
}
