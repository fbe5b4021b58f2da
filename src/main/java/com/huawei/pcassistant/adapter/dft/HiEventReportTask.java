/*
 * Wraps a HiEventEx and an int type as a Runnable so the report can be handed to a thread or
 * executor. run reports the event through HiViewEx.report whatever the value of type.
 */
package com.huawei.pcassistant.adapter.dft;

import com.huawei.android.app.HiEventEx;
import com.huawei.android.app.HiViewEx;

/**
 * HiView事件上报任务类
 */
public final class HiEventReportTask implements Runnable {
    public final int type;
    public final HiEventEx event;

    public HiEventReportTask(HiEventEx event, int type) {
        this.type = type;
        this.event = event;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                HiViewEx.report(event);
                break;
            default:
                HiViewEx.report(event);
                break;
        }
    }
}
