/*
 * Construction only calls LogUtils.checkModuleLoggable with the class's log tag and briefly locks
 * the new instance.
 */
package com.huawei.pcassistant.common.protocol.transport;

import app.handoff2.TextHelper;

import util.LogUtils;

public final class TransportInitializer
{
    public static final String logTag = TextHelper.appendSimpleName(TransportInitializer.class, TextHelper.startBuilder("handoff-"));

    public TransportInitializer()
    {
        LogUtils.checkModuleLoggable(logTag);
        synchronized (this)
        {}
    }
}
