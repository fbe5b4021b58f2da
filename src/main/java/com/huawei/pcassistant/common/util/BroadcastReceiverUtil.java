/*
 * Wraps receiver registration and removal so that bad arguments, or an IllegalArgumentException
 * from the Context, are logged instead of thrown; other exception types still reach the caller.
 */
package com.huawei.pcassistant.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.Keep;

/**
 * 订阅 BroadcastReceiver 工具
 */
@Keep
public final class BroadcastReceiverUtil {
    private static final String TAG = "handoff-BroadcastReceiverUtil";

    /**
     * 安全订阅 BroadcastReceiver。
     * 出现错误时，打印日志，而不抛出异常。
     *
     * @param context                 上下文
     * @param receiver                接收器
     * @param filter                  过滤器
     * @param broadcastPermission     广播权限
     * @see Context#registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter, java.lang.String, android.os.Handler)
     */
    public static void registerReceiverSafely(Context context, BroadcastReceiver receiver,
                                              IntentFilter filter, String broadcastPermission) {
        // A null context, receiver or filter skips registration with a warning.
        if (context == null || receiver == null || filter == null) {
            Log.w(TAG, "registerReceiverSafely: invalid arguments.");
            return;
        }
        try {
            // A null Handler makes onReceive run on the main thread; a null permission lets any
            // sender deliver to the receiver.
            context.registerReceiver(receiver, filter, broadcastPermission, null);
        } catch (IllegalArgumentException ignored) {
            Log.e(TAG, "registerReceiverSafely failed.");
        }
    }

    /**
     * 安全取消订阅 BroadcastReceiver。
     * 出现错误时，打印日志，而不抛出异常。
     *
     * @param receiver 接收器
     * @see Context#unregisterReceiver(android.content.BroadcastReceiver)
     */
    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        // Null arguments return without logging, unlike the register path.
        if (context == null || receiver == null) {
            return;
        }
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is logged here.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            Log.e(TAG, "unregisterReceiverSafely failed.");
        }
    }

    /**
     * Static helpers only; no instances.
     */
    private BroadcastReceiverUtil() {}
}
