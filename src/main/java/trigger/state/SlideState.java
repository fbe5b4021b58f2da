/*
 * Tracks swipe gestures per direction in a DirectionCounter and decides, by the mode's axis,
 * whether more swipes can follow. Each constructor records one swipe when it has a counter. The
 * three-argument form takes over an existing counter, so a chain of SlideState objects accumulates
 * its counts in one object. hasNextState sums the two counts along the mode's axis, and transition
 * writes a new state into StateContext.
 */
package trigger.state;

import transition.TransitionContext;

import com.huawei.qrb.api.QRBMode;
import com.huawei.qrb.trigger.Event;
import com.huawei.qrb.trigger.SlideTrigger.Direction;
import app.norviria.NorviRiaLogger;
import app.handoff2.TextHelper;

/**
 * 滑动
 */
public final class SlideState extends BaseState {
    /**
     * The three-argument constructor replaces this with the passed counter, so later states
     * increment the same counter object.
     */
    public DirectionCounter counters = new DirectionCounter();

    public SlideState(QRBMode.Type mode, Direction direction) {
        super(mode);
        this.counters.recordDirection(direction);
    }

    public SlideState(QRBMode.Type mode, DirectionCounter counters, Direction direction) {
        super(mode);
        // With a null counter the freshly created field counter is kept and the direction is not
        // recorded, so all four counts stay at zero.
        if (counters != null) {
            this.counters = counters;
            this.counters.recordDirection(direction);
        }
    }

    @Override
    public boolean canProcess(Event event) {
        switch (event) {
            case SLIDE_UP:
            case SLIDE_DOWN:
            case SLIDE_LEFT:
            case SLIDE_RIGHT:
                return true;
        }
        return false;
    }

    @Override
    public boolean hasNextState() {
        // Example: in mode SCROLL_LR, after one left and two right swipes slideLR is 3 and the
        // method returns true. A fourth horizontal swipe makes it 4 and the result false. Any mode
        // other than SCROLL_LR or SCROLL_UD returns false.
        int slideLR = this.counters.left + this.counters.right;
        int slideUD = this.counters.up + this.counters.down;
        NorviRiaLogger.logInfo("d", TextHelper.concatStringInt("slideLR : ", slideLR));
        NorviRiaLogger.logInfo("d", TextHelper.startBuilder("hasNextState : ").append(mode == QRBMode.Type.SCROLL_LR && slideLR < 4).toString());
        return (mode == QRBMode.Type.SCROLL_LR && slideLR < 4) || (mode == QRBMode.Type.SCROLL_UD && slideUD < 4);
    }

    @Override
    public void transition(StateContext context, TransitionContext result) {
        SlideState slideState = null;
        NorviRiaLogger.logInfo("d", TextHelper.startBuilder("trigger event : ").append(Event.INSTANT).toString());
        switch (Event.INSTANT) {
            case SLIDE_UP:
                slideState = new SlideState(mode, counters, Direction.UP);
                break;
            case SLIDE_DOWN:
                slideState = new SlideState(mode, counters, Direction.DOWN);
                break;
            case SLIDE_LEFT:
                slideState = new SlideState(mode, counters, Direction.LEFT);
                break;
            case SLIDE_RIGHT:
                slideState = new SlideState(mode, counters, Direction.RIGHT);
                break;
        }
        context.state = slideState;
    }

    /**
     * As a non-static inner class, each counter is tied to the SlideState instance that created
     * it.
     */
    public final class DirectionCounter {
        public int up = 0;
        public int down = 0;
        public int left = 0;
        public int right = 0;

        public void recordDirection(Direction direction) {
            switch (direction) {
                case UP:
                    this.up++;
                    break;
                case DOWN:
                    this.down++;
                    break;
                case LEFT:
                    this.left++;
                    break;
                case RIGHT:
                    this.right++;
                    break;
            }
        }
    }
}
