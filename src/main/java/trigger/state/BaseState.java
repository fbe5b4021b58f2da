package trigger.state;

import transition.TransitionContext;

import com.huawei.qrb.api.QRBMode;
import com.huawei.qrb.trigger.Event;

/**
 * 状态:{@link QRBMode}
 */
public abstract class BaseState {
    /**
     * Fixed for the life of the state. Every subclass passes it unchanged to the states it
     * creates.
     */
    public final QRBMode.Type mode;

    public BaseState(QRBMode.Type mode) {
        this.mode = mode;
    }

    /**
     * 当前状态 {@link BaseState} 能否处理得了 {@link Event} 事件
     *
     * @param event 事件
     * @return true：当前状态 {@link BaseState} 能处理得了 {@link Event} 事件
     */
    public abstract boolean canProcess(Event event);

    /**
     * 判断状态能否转移到下一个 {@link BaseState}
     *
     * @return true：可以转移到下一个 {@link BaseState}
     */
    public abstract boolean hasNextState();

    /**
     * 转移到下一个 {@link BaseState}
     *
     * @param context 上下文
     * @param result  activity result 参数
     */
    public abstract void transition(StateContext context, TransitionContext result);
}
