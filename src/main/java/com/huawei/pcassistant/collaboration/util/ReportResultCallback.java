package com.huawei.pcassistant.collaboration.util;

import bubble.BubbleCloseListener;

import util.LogUtils;

/**
 * Told when the connect-failure feedback bubble has been answered and closed; nothing more is
 * pending then.
 */
public final class ReportResultCallback implements BubbleCloseListener {
    @Override
    public void close() {
        LogUtils.logInfo("handoff-NorviRiaBugUtils", "quick report bubble closed");
    }
}
