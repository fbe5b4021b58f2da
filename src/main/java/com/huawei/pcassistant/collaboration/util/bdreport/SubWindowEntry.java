/*
 * Collects the measurements of one sub-window action for reporting: connection and display kind,
 * package, action, window and error kind, and start/end timestamps for the open, close and rotate
 * animations. Each classifying field is a nullable enum whose integer code is read through a
 * getter. When the field is unset, that getter logs a warning and substitutes the enum's zero
 * code. getActionModeValue picks the open or close mode code according to actionType, and
 * getDuration turns a timestamp pair into an elapsed time, giving -1 for an invalid pair.
 */
package com.huawei.pcassistant.collaboration.util.bdreport;

import android.util.Log;

public final class SubWindowEntry {
    private static final String FLOW_TAG = "Handoff-SubWindowEntry";

    public ConnectionType connectionType;
    public String packageName;
    public DisplayType displayType;
    public ActionType actionType;
    public int subWindowNumber;
    /**
     * The open, close and rotate start fields pair with the matching end fields below; getDuration
     * treats a start of zero or less as unset.
     */
    public long openStart;
    public long closeStart;
    public long rotateStart;
    public long openEnd;
    public long closeEnd;
    public long rotateEnd;
    public OpenMode openMode;
    public CloseMode closeMode;
    public WindowType windowType;
    public ErrorType errorType;
    /**
     * 状态标记
     */
    public OperationState operationState;

    /**
     * Each coded enum here reserves 0 for an error or unknown value, which the null-checking
     * getters return when the field is unset.
     */
    public enum ConnectionType {
        ERROR_TYPE(0),  // 错误值
        ONE_HOP(1),  // 一碰传连接
        SOFT_BUS(2);  // 软总线连接

        private final int mValue;

        ConnectionType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum DisplayType {
        ERROR_TYPE(0),    // 错误值
        SINGLE_STREAM(1),  // 单流
        MULTI_STREAM(2);  // 多流

        private final int mValue;

        DisplayType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * 窗口操作状态
     */
    public enum OperationState {
        /**
         * Unlike the other enums, OperationState has no integer code or value getter.
         */
        DEFAULT_STATE,
        IS_OPENING,  // 正处于打开动画
        IS_CLOSING,  // 正处于关闭动画
        IS_ROTATING  // 正处于旋转动画
    }

    public enum ActionType {
        ERROR_TYPE(0),  // 错误值
        OPEN_SUB_WINDOW(1),
        CLOSE_SUB_WINDOW(2);

        private final int mValue;

        ActionType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum OpenMode {
        ERROR_MODE(0),
        OPEN_FROM_PC(1),
        OPEN_FROM_PHONE(2);

        private final int mValue;

        OpenMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum CloseMode {
        ERROR_MODE(0),
        CLOSE_FROM_PC(1),                        // 从PC侧点击关闭
        CLOSE_SHARE_SCREEN(2),                   // 点击分享屏幕
        CLOSE_BY_CLICK_RECENT_APP(3),            // 点击最近应用
        CLOSE_BY_REMOVE_TASK(4),                 // 任务被移除
        MAIN_WINDOW_DISPLAY_EXCEPTION(5),        // 主窗显示异常
        CLOSE_BY_SHOW_ON_PHONE(6),               // 手机端直接显示
        CLOSE_BY_APP_LOCK(7),                    // 应用锁定
        CLOSE_BY_HIGH_LOAD(8),                   // 设备高负载
        CLOSE_BY_FOLDABLE_PHONE_CHANGE(9);       // 折叠屏状态变化

        private final int mValue;

        CloseMode(int status) {
            this.mValue = status;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum WindowType {
        ERROR_TYPE(0),
        NATIVE_HORIZONTAL_LARGE_WINDOW(1), // 原生横屏大窗
        MAGIC_WINDOW(2),                   // 魔术窗口
        ROTATE_HORIZONTAL_WINDOW(3),       // 旋转横屏窗
        PORTRAIT_WINDOW(4);                // 竖屏窗口

        private final int mValue;

        WindowType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum ErrorType {
        UNKNOWN_ERROR(0),             // 未知错误
        CREATE_DISPLAY_TIMEOUT(1),    // 创建窗显超时
        MOVE_TASK_TIMEOUT(2),         // 移动应用任务超时
        MOVE_TASK_EXCEPTION(3),       // 移动应用任务异常
        DISPLAY_SIZE_TIMEOUT(4);      // 等待 display 到达固定尺寸超时

        private final int mValue;

        ErrorType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Returns the mode code that matches the action. OPEN_SUB_WINDOW gives the open mode's code,
     * CLOSE_SUB_WINDOW gives the close mode's code, and anything else gives 0. For example,
     * actionType CLOSE_SUB_WINDOW with closeMode CLOSE_BY_APP_LOCK yields 7, while a null
     * closeMode yields 0 through getCloseModeValue.
     */
    public int getActionModeValue() {
        if (actionType == null) {
            Log.w(FLOW_TAG, "getActionModeValue: actionType is null!");
            return ActionType.ERROR_TYPE.getValue();
        }

        int value = ActionType.ERROR_TYPE.getValue();
        switch (actionType) {
            case OPEN_SUB_WINDOW:
                value = getOpenModeValue();
                break;
            case CLOSE_SUB_WINDOW:
                value = getCloseModeValue();
                break;
            // Only ERROR_TYPE reaches here, keeping the preset 0.
            default:
                break;
        }

        return value;
    }

    /**
     * Like the getters below, logs a warning and falls back to the enum's 0 code when the field is
     * null.
     */
    public int getActionTypeValue() {
        if (actionType == null) {
            Log.w(FLOW_TAG, "getActionTypeValue: actionType is null!");
            return ActionType.ERROR_TYPE.getValue();
        }

        return actionType.getValue();
    }

    public int getCloseModeValue() {
        if (closeMode == null) {
            Log.w(FLOW_TAG, "getCloseModeValue: closeMode is null!");
            return CloseMode.ERROR_MODE.getValue();
        }

        return closeMode.getValue();
    }

    public int getConnectionTypeValue() {
        if (connectionType == null) {
            Log.w(FLOW_TAG, "getConnectionTypeValue: connectionType is null!");
            return ConnectionType.ERROR_TYPE.getValue();
        }

        return connectionType.getValue();
    }

    public int getDisplayTypeValue() {
        if (displayType == null) {
            Log.w(FLOW_TAG, "getDisplayTypeValue: displayType is null!");
            return DisplayType.ERROR_TYPE.getValue();
        }

        return displayType.getValue();
    }

    /**
     * A null errorType falls back to UNKNOWN_ERROR, which shares code 0 with the error values of
     * the other enums.
     */
    public int getErrorTypeValue() {
        if (errorType == null) {
            Log.w(FLOW_TAG, "getErrorTypeValue: errorType is null!");
            return ErrorType.UNKNOWN_ERROR.getValue();
        }

        return errorType.getValue();
    }

    public int getOpenModeValue() {
        if (openMode == null) {
            Log.w(FLOW_TAG, "getOpenModeValue: openMode is null!");
            return OpenMode.ERROR_MODE.getValue();
        }

        return openMode.getValue();
    }

    public int getWindowTypeValue() {
        if (windowType == null) {
            Log.w(FLOW_TAG, "getWindowTypeValue: windowType is null!");
            return WindowType.ERROR_TYPE.getValue();
        }

        return windowType.getValue();
    }

    @Override
    public String toString() {
        // Enum fields print as integer codes through the null-tolerant getters, so an unset field
        // shows 0 rather than null; packageName is appended from the field directly and can print
        // as null.
        final StringBuilder sb = new StringBuilder("SubWindowEntry{");
        sb.append("mConnectionType=").append(getConnectionTypeValue());
        sb.append(", mPackageName='").append(packageName);
        sb.append(", mDisplayType=").append(getDisplayTypeValue());
        sb.append(", mActionType=").append(getActionTypeValue());
        sb.append(", mSubWindowNumber=").append(subWindowNumber);
        sb.append(", mOpenStart=").append(openStart);
        sb.append(", mCloseStart=").append(closeStart);
        sb.append(", mRotateStart=").append(rotateStart);
        sb.append(", mOpenEnd=").append(openEnd);
        sb.append(", mCloseEnd=").append(closeEnd);
        sb.append(", mRotateEnd=").append(rotateEnd);
        sb.append(", mOpenMode=").append(getOpenModeValue());
        sb.append(", mCloseMode=").append(getCloseModeValue());
        sb.append(", mWindowType=").append(getWindowTypeValue());
        sb.append(", mErrorType=").append(getErrorTypeValue());
        sb.append('}');
        return sb.toString();
    }

    /**
     * Returns endTime minus startTime, or -1 when the start is not positive or the end precedes
     * the start. For example, (1000, 1250) gives 250, while (1000, 900) and (0, 500) give -1;
     * equal times give 0.
     */
    public long getDuration(long startTime, long endTime) {
        if (startTime <= 0) {
            Log.w(FLOW_TAG, "getDuration: startTime = " + startTime);
            return -1L;
        }

        if (endTime < startTime) {
            Log.w(FLOW_TAG, "getDuration: startTime = " + startTime + " < endTime = " + endTime);
            return -1L;
        }

        return endTime - startTime;
    }

    /**
     * Maps a null packageName to an empty string; toString reads the field directly instead of
     * calling this.
     */
    public String getPackageName() {
        if (packageName == null) {
            return "";
        }

        return this.packageName;
    }
}
