/*
 * A Runnable that carries a flag and an int to one target. Types 0 and 1 build a message model
 * from the flag and the int and send it through sendModelToServer. The default case calls
 * PcLogic.disconnectChannel with the int as the channel id, together with the flag. The second
 * constructor fixes type 2 and flag false, so it always takes the disconnect path.
 */
package app.handoff11;

import app.handoff.message.Message8961;
import app.handoff.message.ModeIntPairMessage;

import handoff5.PcLogic;

/**
 * The type decides the target cast: 0 and 1 are a SourceShareScreenManager,
 * anything else a PcLogic.
 */
public final class ShareStateTask implements Runnable {

    /**
     * 服务端操作枚举值
     */
    public final int type;

    /**
     * {@link Runnable} {@link SourceShareScreenManager}
     */
    public final Object target;

    /**
     * 标志位
     */
    public final boolean flag;

    /**
     * int for model
     */
    public final int value;

    /**
     * Constructor
     *
     * @param type {@link int}
     * @param manager {@link SourceShareScreenManager}
     */
    public ShareStateTask(Object manager, boolean flag, int enableQuality, int type) {
        this.type = type;
        this.target = manager;
        this.flag = flag;
        this.value = enableQuality;
    }

    public ShareStateTask(PcLogic logic, int channelId) {
        // Type 2 reaches the default case, which casts the target to PcLogic.
        this.type = 2; // DISCONNECT_CHANNEL
        this.target = logic;
        this.value = channelId;
        this.flag = false;
    }

    @SuppressWarnings({"checkstyle:methodlength", "checkstyle:fallthrough"})
    @Override
    public void run() {
        switch (type) {
            case 0:
                SourceShareScreenManager manager = (SourceShareScreenManager)target;
                ModeIntPairMessage model = new ModeIntPairMessage();
                // The flag only sets level to 1, and a false flag leaves level at the model's
                // default. For example, flag true with value 3 gives level 1 and mode 3.
                if (flag) {
                    model.level = 1;
                }
                model.mode = value;
                manager.sendModelToServer(model);
                break;
            case 1:
                // Sent for the manager's full-screen notifier.
                SourceShareScreenManager notifierMgr = (SourceShareScreenManager) target;
                Message8961 msgModel = new Message8961();
                // Follows the same pattern: secondValue is set to 1 only when the flag is true,
                // and firstValue always comes from value.
                if (flag) {
                    msgModel.secondValue = 1;
                }
                msgModel.firstValue = value;
                notifierMgr.sendModelToServer(msgModel);
                break;
            default: // DISCONNECT_CHANNEL
                PcLogic logic = (PcLogic)target;
                // The channel id comes from value. When the task was built with the second
                // constructor, the flag passed here is false.
                logic.disconnectChannel(value, flag);
                break;
        }
    }
}
