/*
 * A Runnable that applies one boolean, chosen by type, to an untyped target. Type 0 casts the
 * target to SourceShareScreenManager and sends the flag to the server as a ShortIntMessage with
 * value 1 or 0. Every other type casts the target to HandoffDistributedFileManager and stores the
 * flag in sessionServerRegistered. The caller must pass a target that matches the type, otherwise
 * the cast throws ClassCastException.
 */
package app.handoff11;

import handoff.dfs2.HandoffDistributedFileManager;

import app.handoff.message.ShortIntMessage;

public final class ShareFlagTask implements Runnable {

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
     * Constructor
     *
     * @param type {@link int}
     * @param manager {@link SourceShareScreenManager}
     */
    public ShareFlagTask(Object manager, boolean flag, int type) {
        this.type = type;
        this.target = manager;
        this.flag = flag;
    }


    @SuppressWarnings({"checkstyle:methodlength", "checkstyle:fallthrough"})
    @Override
    public void run() {
        switch (type) {
            case 0:
                SourceShareScreenManager manager = (SourceShareScreenManager)target;
                ShortIntMessage model = new ShortIntMessage();
                // For example, a true flag sends value 1 and a false flag sends value 0.
                model.value = flag ? 1 : 0;
                manager.sendModelToServer(model);
                break;
            default:
                HandoffDistributedFileManager fManager = (HandoffDistributedFileManager)target;
                fManager.sessionServerRegistered = flag;
                break;
        }
    }
}
