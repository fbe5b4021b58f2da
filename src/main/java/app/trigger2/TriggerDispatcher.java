/*
 * Gates on a system property, then attaches the fault, actions and close listener to the bubble
 * anchor and runs one instant-mode state transition. When the transition leaves no next state, it
 * resets the state and performs each action according to its type. Callers get -1 when the gate is
 * closed and 0 otherwise.
 */
package app.trigger2;

import trigger.state.DispatchState;
import trigger.state.StateContext;

import model.FaultInfo;
import transition.TransitionContext;
import bubble.BubbleAnchor;
import bubble.BubbleCloseListener;
import app.norviria.NorviRiaLogger;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.qrb.api.QRBAction;
import com.huawei.qrb.api.QRBMode;
import com.huawei.qrb.trigger.Event;

import java.util.HashMap;
import java.util.List;

public final class TriggerDispatcher {
    /**
     * Created lazily by getInstance; public and non-final, so other code can read or replace it.
     */
    public static TriggerDispatcher instance = null;
    /**
     * Each constructor call overwrites this with 1 or 3, and only 3 lets dispatchTrigger proceed.
     */
    public static int mode = 1;

    public TriggerDispatcher() {
        new HashMap<>();
        // Default 0 when unset: 0 is not 3, so mode becomes 1 and dispatchTrigger returns -1.
        int value = SystemPropertiesEx.getInt("ro.logsystem.usertype", 0);
        boolean isRegionCN = value != 3;
        mode = isRegionCN ? 1 :  3;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized TriggerDispatcher getInstance() {
        if (instance == null) {
            instance = new TriggerDispatcher();
        }
        return instance;
    }

    /**
     * Mutates dialogParams in place; every return after the mode check yields 0.
     */
    public final int dispatchTrigger(BubbleAnchor dialogParams, FaultInfo faultInfo, List<QRBAction> actions, BubbleCloseListener closeListener) {
        boolean isChinaVersion = 3 == mode;
        if (!isChinaVersion) {
            return -1;
        }
        dialogParams.faultInfo = faultInfo;
        dialogParams.actions = actions;
        dialogParams.closeListener = closeListener;
        // A new state and context are built on each call, so nothing carries over between
        // dispatches.
        DispatchState manager = new DispatchState(QRBMode.Type.INSTANT);
        StateContext context = new StateContext(manager);
        TransitionContext listener = new TransitionContext();
        NorviRiaLogger.logInfo("b", "stateContext dispatchTrigger");
        NorviRiaLogger.logInfo("f", "dispatchTrigger  enter");
        if (Event.INSTANT != null) {
            DispatchState freshState = null;
            // A state that cannot take the instant event is replaced by a new state of the same
            // mode before transitioning.
            if (!context.state.canProcess(Event.INSTANT)) {
                freshState = new DispatchState(context.state.mode);
                context.state = freshState;
            }
            if (context.state == null) {
                NorviRiaLogger.logInfo("f", "triggerStateChange state is null");
            } else {
                context.state.transition(context, listener);
            }
            NorviRiaLogger.logInfo("f", "dispatchTrigger triggerStateChanged");
            // Actions run only when the state is null or the transition left no next state;
            // otherwise the method returns 0 without acting.
            if (context.state == null ? true : !context.state.hasNextState()) {
                NorviRiaLogger.logInfo("f", " dispatchTrigger don't has next state");
                if (freshState == null) {
                    freshState = new DispatchState(context.state.mode);
                }
                context.state = freshState;
                // This is the actions argument stored above, so a null list throws here.
                for (QRBAction item : dialogParams.actions) {
                    NorviRiaLogger.logInfo("f", "dispatchTrigger start perform action");
                    switch (item.type) {
                        case POPUP:
                            NorviRiaLogger.logInfo("f", "performAction popup type action");
                            StateContext.launchSurvey(dialogParams);
                            break;
                        case BUBBLE:
                            NorviRiaLogger.logInfo("f", "performAction bubble type action");
                            // Bubble passes code 0 and bubble-popup passes 2, while other action
                            // types are skipped.
                            context.showAction(0, item.text, dialogParams);
                            break;
                        case BUBBLE_POPUP:
                            NorviRiaLogger.logInfo("f", "performAction bubble_popup type action");
                            context.showAction(2, item.text, dialogParams);
                            break;
                        default:
                            break;
                    }
                }
                return 0;
            }
        } else {
            // With no instant event nothing is dispatched, yet the method still returns 0.
            NorviRiaLogger.logInfo("f", "dispatchTrigger  args is null");
        }
        return 0;
    }
}
