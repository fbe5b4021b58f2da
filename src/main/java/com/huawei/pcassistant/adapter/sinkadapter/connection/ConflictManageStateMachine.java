/*
 * Tracks whether a new connection may preempt the current one, using five states driven by integer
 * event codes that index EVENT_NAMES. The machine starts in DisconnectedState. Finishing the
 * channel build moves it to DisablePreemptionState, and enabling preemption moves it to
 * EnablePreemptionState. A disconnect request while preemption is disabled starts a 4000 ms wait,
 * which ends on enable, on no-need, on a business disconnect or on timeout. Registered
 * StateListeners hear onPreemptionAllowed or onPreemptionTimeout when a disconnect is resolved
 * that way. Callers reach the shared instance through InstanceHolder and post events to it, as
 * SinkSessionListener does with event 1.
 */
package com.huawei.pcassistant.adapter.sinkadapter.connection;

import android.os.Message;

import app.handoff2.TextHelper;
import statemachine.CurrentState;
import statemachine.State;
import statemachine.StateMachine;
import util.LogUtils;

import java.util.List;

/**
 * Decides whether the current connection may be preempted by a new one.
 */
public final class ConflictManageStateMachine extends StateMachine {
    /**
     * Position in this array is the event code: 0 build finished through 5 no preemption needed.
     * Every processMessage reads EVENT_NAMES[msg.what] for its log line before the switch, so a
     * what outside 0..5 throws ArrayIndexOutOfBoundsException before any state can decline it.
     */
    @SuppressWarnings("checkstyle:LineLength")
    public static final String[] EVENT_NAMES = new String[] {"EVENT_BUILD_CHANNEL_FINISH", "EVENT_ENABLE_PREEMPTION",
            "EVENT_DISCONNECT_REQ", "EVENT_BUSINESS_DISCONNECTED", "EVENT_WAIT_PREEMPTION_TIMEOUT",
            "EVENT_NO_NEED_PREEMPTION"};
    /**
     * addListener guards its contains-then-add check with a lock on this list, so a listener is
     * stored once. Callbacks are delivered by EnablePreemptionState and WaitEnablePreemptionState.
     */
    public final List<StateListener> listeners = TextHelper.synchronizedArrayList();

    /**
     * Field initializers run after super(...) and before the rest of the constructor, so every
     * addState call below receives a non-null state.
     */
    public DefaultState defaultState = new DefaultState();
    public DisconnectedState disconnectedState = new DisconnectedState();
    public DisablePreemptionState disablePreemptionState = new DisablePreemptionState();
    public EnablePreemptionState enablePreemptionState = new EnablePreemptionState();
    public WaitEnablePreemptionState waitEnablePreemptionState = new WaitEnablePreemptionState();

    /**
     * The JVM creates the instance when InstanceHolder is first touched, and the constructor calls
     * start(), so the shared machine is already running when the first event is sent to it.
     */
    public static final class InstanceHolder {
        public static final ConflictManageStateMachine instance = new ConflictManageStateMachine();
    }

    public ConflictManageStateMachine() {
        super("Handoff-ConflictManageStateMachine");
        addState(defaultState);
        addState(disconnectedState);
        addState(disablePreemptionState);
        addState(enablePreemptionState);
        addState(waitEnablePreemptionState);
        // The initial state must be set before start() so the machine begins in DisconnectedState.
        smHandler.initialState = disconnectedState;
        start();
    }

    /**
     * Registers a listener once; adding the same listener again has no effect.
     *
     * @param listener listener
     */
    public void addListener(StateListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Prefixes the text with the current state's name, for example "EnablePreemptionState:enter".
     * When the machine has no current state, nothing is logged.
     */
    public static void logMessage(ConflictManageStateMachine stateMachine, String logContent) {
        if (stateMachine.getCurrentState().isPresent()) {
            StringBuilder content = new StringBuilder()
                .append(((CurrentState) stateMachine.getCurrentState().get()).getName())
                .append(":").append(logContent);
            LogUtils.logInfo("Handoff-ConflictManageStateMachine", content.toString());
        }
    }

    public final class DisconnectedState extends State {
        @Override
        public String getName() {
            return "DisconnectedState";
        }

        @Override
        public void enter() {
            logMessage(ConflictManageStateMachine.this, "enter");
        }

        @Override
        public void exit() {
            logMessage(ConflictManageStateMachine.this, "exit");
        }

        @Override
        public boolean processMessage(Message msg) {
            logMessage(ConflictManageStateMachine.this,
                TextHelper.startBuilder("process:").append(EVENT_NAMES[msg.what]).toString());
            // Only events 0 and 1 are accepted here; returning false declines the rest, including
            // disconnect and timeout events.
            switch (msg.what) {
                case 0: // EVENT_BUILD_CHANNEL_FINISH
                    transitionTo(disablePreemptionState);
                    return true;
                case 1: // EVENT_ENABLE_PREEMPTION
                    transitionTo(enablePreemptionState);
                    return true;
                default:
                    return false;
            }
        }
    }

    public final class DefaultState extends State {
        @Override
        public String getName() {
            return "DefaultState";
        }

        @Override
        public void enter() {
            logMessage(ConflictManageStateMachine.this, "enter");
        }

        @Override
        public void exit() {
            logMessage(ConflictManageStateMachine.this, "exit");
        }

        @Override
        public boolean processMessage(Message msg) {
            logMessage(ConflictManageStateMachine.this,
                TextHelper.startBuilder("process:").append(EVENT_NAMES[msg.what]).toString());
            // Accepts the same two events with the same targets as DisconnectedState.
            switch (msg.what) {
                case 0: // EVENT_BUILD_CHANNEL_FINISH
                    transitionTo(disablePreemptionState);
                    return true;
                case 1: // EVENT_ENABLE_PREEMPTION
                    transitionTo(enablePreemptionState);
                    return true;
                default:
                    return false;
            }
        }
    }

    public final class EnablePreemptionState extends State {
        @Override
        public String getName() {
            return "EnablePreemptionState";
        }

        @Override
        public void enter() {
            logMessage(ConflictManageStateMachine.this, "enter");
        }

        @Override
        public void exit() {
            logMessage(ConflictManageStateMachine.this, "exit");
        }

        @Override
        public boolean processMessage(Message msg) {
            logMessage(ConflictManageStateMachine.this,
                TextHelper.startBuilder("process:").append(EVENT_NAMES[msg.what]).toString());
            // Both disconnect events return to DisconnectedState, but only a disconnect request
            // tells listeners that preemption is allowed. A business disconnect is silent. A
            // repeated enable is declined.
            switch (msg.what) {
                case 3: // EVENT_BUSINESS_DISCONNECTED
                    transitionTo(disconnectedState);
                    return true;
                case 2: // EVENT_DISCONNECT_REQ
                    transitionTo(disconnectedState);
                    if (listeners != null) {
                        listeners.forEach(StateListener::onPreemptionAllowed);
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    public final class DisablePreemptionState extends State {
        @Override
        public String getName() {
            return "DisablePreemptionState";
        }

        @Override
        public void enter() {
            logMessage(ConflictManageStateMachine.this, "enter");
        }

        @Override
        public void exit() {
            logMessage(ConflictManageStateMachine.this, "exit");
        }

        @Override
        public boolean processMessage(Message msg) {
            logMessage(ConflictManageStateMachine.this,
                TextHelper.startBuilder("process:").append(EVENT_NAMES[msg.what]).toString());
            switch (msg.what) {
                case 1: // EVENT_ENABLE_PREEMPTION
                    transitionTo(enablePreemptionState);
                    return true;
                case 2: // EVENT_DISCONNECT_REQ, wait for preemption to be enabled or time out
                    // Clears any queued timeout before arming a new one, so only one is pending. A
                    // request at t = 0 delivers event 4 at 4000 ms unless the waiting state is
                    // left first.
                    removeMessages(4);
                    sendMessageDelayed(4, 4000L);
                    transitionTo(waitEnablePreemptionState);
                    return true;
                case 3: // EVENT_BUSINESS_DISCONNECTED
                    transitionTo(disconnectedState);
                    return true;
                default:
                    return false;
            }
        }
    }

    public final class WaitEnablePreemptionState extends State {
        @Override
        public String getName() {
            return "WaitEnablePreemptionState";
        }

        @Override
        public void enter() {
            logMessage(ConflictManageStateMachine.this, "enter");
        }

        @Override
        public void exit() {
            logMessage(ConflictManageStateMachine.this, "exit");
            // Removing the timeout on exit keeps a stale event 4 from reaching a later state. For
            // example, if enable arrives at 1500 ms, the timeout queued for 4000 ms is dropped.
            removeMessages(4);
        }

        @Override
        public boolean processMessage(Message msg) {
            logMessage(ConflictManageStateMachine.this,
                TextHelper.startBuilder("process:").append(EVENT_NAMES[msg.what]).toString());
            // Enable and timeout both end in DisconnectedState but fire different callbacks.
            // No-need returns to DisablePreemptionState, and a business disconnect returns to
            // DisconnectedState, without notifying anyone.
            switch (msg.what) {
                case 3: // EVENT_BUSINESS_DISCONNECTED
                    transitionTo(disconnectedState);
                    return true;
                case 5: // EVENT_NO_NEED_PREEMPTION
                    transitionTo(disablePreemptionState);
                    return true;
                case 4: // EVENT_WAIT_PREEMPTION_TIMEOUT
                    transitionTo(disconnectedState);
                    if (listeners != null) {
                        listeners.forEach(StateListener::onPreemptionTimeout);
                    }
                    return true;
                case 1: // EVENT_ENABLE_PREEMPTION
                    transitionTo(disconnectedState);
                    if (listeners != null) {
                        listeners.forEach(StateListener::onPreemptionAllowed);
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * onPreemptionTimeout fires when the 4000 ms wait ends with no enable. onPreemptionAllowed
     * fires on a disconnect request while enabled, or when enable arrives during the wait.
     */
    public interface StateListener {
        void onPreemptionTimeout();

        void onPreemptionAllowed();
    }
}
