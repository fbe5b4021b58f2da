package task;

import app.handoff.message.StringIntIntMessage;
import app.handoff11.SourceShareScreenManager;

/**
 * Tells the pad which app came to the front of which display (type 3, app switch notify): the
 * package name and the display id go out as the register-frame StringIntIntMessage (0x2901).
 */
public final class AppSwitchTask implements Runnable {
    public final SourceShareScreenManager manager;

    public final String packageName;

    public final int displayId;

    public final int type;

    public AppSwitchTask(SourceShareScreenManager manager, String packageName, int displayId, int type) {
        this.manager = manager;
        this.packageName = packageName;
        this.displayId = displayId;
        this.type = type;
    }

    @Override
    public void run() {
        StringIntIntMessage model = new StringIntIntMessage();
        model.name = packageName;
        model.first = displayId;
        manager.sendModelToServer(model);
    }
}
