/*
 * When the physical data path stops, the manager sends its disconnect message, but only if
 * HandoffConnMgr's mConnectType is 2. For any other type the event is logged and dropped. The type
 * is read when the callback arrives, not when the listener is created.
 */
package app.handoff11;

import app.handoff12.HandoffConnMgr;

import util.LogUtils;

/**
 * 物理数据链路断开监听处理
 *
 */
public final class ShareScreenRemoteListener implements HandoffConnMgr.DataPathListener {

    /**
     * {@link HandoffConnMgr.DataPathListener} {@link SourceShareScreenManager}
     */
    public final SourceShareScreenManager manager;

    /**
     * Constructor
     * @param manager {@link SourceShareScreenManager}
     */
    public ShareScreenRemoteListener(SourceShareScreenManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDataPathStopped() {
        // 当前连接类型不是PAD时忽略
        if (HandoffConnMgr.getInstance().mConnectType != 2) {
            LogUtils.logInfo("HANDoff-SourceShareScreenMgr", "remote not PAD, ignore.");
            return;
        }

        manager.sendDisconnectMessage();
    }
}
