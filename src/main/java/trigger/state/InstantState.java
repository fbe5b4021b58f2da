/*
 * Terminal state that accepts only the INSTANT event, reports no next state, and whose transition
 * leaves the context unchanged.
 */
package trigger.state;

import transition.TransitionContext;

import com.huawei.qrb.api.QRBMode;
import com.huawei.qrb.trigger.Event;

/**
 * 立即
 */
public final class InstantState extends BaseState {
    public InstantState(QRBMode.Type mode) {
        super(mode);
    }

    @Override
    public boolean canProcess(Event event) {
        return event == Event.INSTANT;
    }

    @Override
    public boolean hasNextState() {
        return false;
    }

    /**
     * The body is empty, so StateContext.state keeps pointing at this instance.
     */
    @Override
    public void transition(StateContext context, TransitionContext result) {

    }
}
