/*
 * Waits for a TIME_TICK event and logs every event it is asked about. It never reports a next
 * state, yet its transition hands control to a new DispatchState for the same mode.
 */
package trigger.state;

import transition.TransitionContext;

import com.huawei.qrb.api.QRBMode;
import com.huawei.qrb.trigger.Event;
import app.norviria.NorviRiaLogger;

/**
 * 心跳
 */
public final class TimeTickState extends BaseState {

    public TimeTickState(QRBMode.Type mode) {
        super(mode);
    }

    @Override
    public boolean canProcess(Event event) {
        NorviRiaLogger.logInfo("g", "TimeTickState canProcess event: " + event);
        return event == Event.TIME_TICK;
    }

    @Override
    public boolean hasNextState() {
        return false;
    }

    @Override
    public void transition(StateContext context, TransitionContext result) {
        context.state = new DispatchState(mode);
    }
}
