/*
 * Chooses the next state after a hand-off: it accepts every event and always reports a next state,
 * and its transition replaces StateContext.state with a new state for the same mode. TimeTickState
 * installs it after a tick.
 */
package trigger.state;

import transition.TransitionContext;

import com.huawei.qrb.api.QRBMode;
import com.huawei.qrb.trigger.Event;
import com.huawei.qrb.trigger.SlideTrigger.Direction;
import app.norviria.NorviRiaLogger;

/**
 * 中转状态
 */
public final class DispatchState extends BaseState {

    public DispatchState(QRBMode.Type mode) {
        super(mode);
    }

    @Override
    public boolean canProcess(Event event) {
        return true;
    }

    @Override
    public boolean hasNextState() {
        return true;
    }

    @Override
    public void transition(StateContext context, TransitionContext result) {
        BaseState newState = null;
        // The switch is keyed on the constant Event.INSTANT, so only its INSTANT case matches and
        // the new state is an InstantState. The other cases log the event name and build the
        // matching TIME_TICK, CLICK or slide state.
        switch (Event.INSTANT) {
            case INSTANT:
                newState = new InstantState(mode);
                break;
            case TIME_TICK:
                NorviRiaLogger.logInfo("b", "onStateChanged TIME_TICK");
                newState = new TimeTickState(mode);
                break;
            case CLICK:
                NorviRiaLogger.logInfo("b", "onStateChanged CLICK");
                newState = new ClickState(mode);
                break;
            case SLIDE_UP:
                NorviRiaLogger.logInfo("b", "onStateChanged SLIDE_UP");
                newState = new SlideState(mode, Direction.UP);
                break;
            case SLIDE_DOWN:
                NorviRiaLogger.logInfo("b", "onStateChanged SLIDE_DOWN");
                newState = new SlideState(mode, Direction.DOWN);
                break;
            case SLIDE_LEFT:
                NorviRiaLogger.logInfo("b", "onStateChanged SLIDE_LEFT");
                newState = new SlideState(mode, Direction.LEFT);
                break;
            case SLIDE_RIGHT:
                NorviRiaLogger.logInfo("b", "onStateChanged SLIDE_RIGHT");
                newState = new SlideState(mode, Direction.RIGHT);
                break;
        }
        // Overwrites the shared current state, so this DispatchState is no longer referenced by
        // the context.
        context.state = newState;
    }
}
