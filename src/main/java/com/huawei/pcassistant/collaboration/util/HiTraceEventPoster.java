/*
 * Singleton that forwards a DeviceSwitchEntry to DfxReporter's device-switch report under a fixed
 * event id. postEvent checks nothing and passes the entry along as given.
 */
package com.huawei.pcassistant.collaboration.util;

import com.huawei.android.app.HiTraceId;

import handoff.dfx.DfxReporter;
import model.DeviceSwitchEntry;

public final class HiTraceEventPoster {
    public static HiTraceEventPoster instance;

    public HiTraceId traceId;

    /**
     * getInstance
     *
     * @return 单例
     */
    public static synchronized HiTraceEventPoster getInstance() {
        // Built lazily on first call; synchronized keeps concurrent first calls from creating two
        // instances.
        if (instance == null) {
            instance = new HiTraceEventPoster();
        }
        return instance;
    }

    /**
     *  以事件id 950009290 上报设备切换信息
     */
    public final void postEvent(DeviceSwitchEntry deviceSwitchEntry) {
        DfxReporter.getInstance().reportDeviceSwitch(950009290, deviceSwitchEntry);
    }
}
