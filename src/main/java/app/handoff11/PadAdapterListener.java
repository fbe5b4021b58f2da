/*
 * Gets the DMSDP PadAdapter from the bind callback, stores it on the manager and clears
 * dmsdpStarting, all under the manager's lock. If a delayed handler message 18 is still queued, it
 * is removed and replaced by an immediate ShareScreenTask of type 6. That task calls
 * initSinkMsdpService now that the adapter exists. When the binder dies, only padAdapter is
 * cleared.
 */
package app.handoff11;

import com.huawei.dmsdpsdk.PadAdapter;

import util.LogUtils;

/**
 * DMSDP服务绑定监听处理
 *
 */
public final class PadAdapterListener implements PadAdapter.Callback {

    /**
     * {@link PadAdapter.Callback} {@link SourceShareScreenManager}
     */
    public final SourceShareScreenManager manager;

    /**
     * Constructor
     * @param manager {@link SourceShareScreenManager}
     */
    public PadAdapterListener(SourceShareScreenManager manager) {
        this.manager = manager;
    }

    /**
     * 获取到显示设备服务适配器后的回调
     *
     * @param adapter {@link PadAdapter} 显示设备相关服务实例
     */
    @Override
    public void onAdapterGet(PadAdapter adapter) {
        // Takes the manager's monitor, which ShareScreenTask type 3 also locks, so padAdapter and
        // dmsdpStarting change together for code synchronized on the manager.
        synchronized (manager) {
            LogUtils.logInfo("HANDoff-SourceShareScreenMgr", "onAdapterGet in advance");
            manager.padAdapter = adapter;
            manager.dmsdpStarting.set(false);
            // 有待处理的初始化消息时，改为立即初始化
            if (manager.handler.hasMessages(18)) {
                manager.handler.removeMessages(18);
                manager.handler.post(new ShareScreenTask(manager, 6)); // INIT_SINK_SERVICE
            }
        }
    }

    @Override
    public void onBinderDied() {
        // Cleared without the lock. ShareScreenConsumer's release path treats a null padAdapter as
        // nothing to stop and only resets the connect state.
        manager.padAdapter = null;
    }
}
