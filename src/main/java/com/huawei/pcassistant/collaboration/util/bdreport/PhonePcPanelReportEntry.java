/*
 * Wraps one user action on the collaboration panel for reporting, holding a single public
 * eventType whose integer code is read through getEventTypeValue.
 */
package com.huawei.pcassistant.collaboration.util.bdreport;

import android.util.Log;

public final class PhonePcPanelReportEntry {
    private static final String FLOW_TAG = "handoff-PhonePcPanelReportEntry";

    /**
     * 事件类型
     */
    public EventType eventType;

    /**
     * 用户操作事件类型枚举
     */
    public enum EventType {
        UNKNOWN_TYPE(0),   // 未知类型
        USER_CLICK_DISCONNECT(1),  // 点击结束协同
        USER_CLICK_SOURCE_RADIO(2),  // 多屏协同连接条窗显模式切换手机到PC
        USER_CLICK_SINK_RADIO(3),  // 多屏协同连接条窗显模式切换PC到手机
        USER_CLICK_RECORD_SCREEN(4),  // 点击录屏
        USER_CLICK_MULTI_SCREEN_WINDOW_OPEN(5),  // 点击镜像连接状态区域打开多窗
        USER_CLICK_MULTI_SCREEN_WINDOW_CLOSE(6);  // 点击镜像连接状态区域关闭多窗

        private final int mValue;

        EventType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public int getEventTypeValue() {
        // A null eventType is logged as an error and reported as UNKNOWN_TYPE's code 0 instead of
        // throwing, so toString also works on a fresh, unset entry.
        if (eventType == null) {
            Log.e(FLOW_TAG, "getEventTypeValue: eventType is null!");
            return EventType.UNKNOWN_TYPE.getValue();
        }

        return eventType.getValue();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PhonePcPanelReportEntry{");
        // Appends the numeric code rather than the constant name, so USER_CLICK_RECORD_SCREEN
        // prints as eventType = 4.
        sb.append("eventType = ").append(getEventTypeValue());
        sb.append("}");
        return sb.toString();
    }
}
