/*
 * Counts clicks as a chain of ClickState objects in the shared StateContext, with each transition
 * installing a fresh state that holds the count plus one.
 */
package trigger.state;

import transition.TransitionContext;

import com.huawei.qrb.api.QRBMode;
import com.huawei.qrb.trigger.Event;

/**
 * 点击
 */
public final class ClickState extends BaseState {

    public int clickCount = 0;

    public ClickState(QRBMode.Type mode) {
        super(mode);
        // The field starts at zero, so a state built from the mode alone begins with one click.
        this.clickCount++;
    }

    public ClickState(QRBMode.Type mode, int clickCount) {
        super(mode);
        this.clickCount = clickCount;
    }

    @Override
    public boolean canProcess(Event event) {
        return event == Event.CLICK;
    }

    @Override
    public boolean hasNextState() {
        return this.clickCount < 5;
    }

    @Override
    public void transition(StateContext context, TransitionContext result) {
        this.clickCount++;
        context.state = new ClickState(mode, this.clickCount);
    }
}
