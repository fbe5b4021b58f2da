// Stand-in for the vendor framework class com.huawei.android.app.HwMultiWindowEx (not available off the phone): multi-window state; keeps the listener handed in.
package com.huawei.android.app;

public class HwMultiWindowEx {
    public static volatile StateChangeListener stateChangeListener;

    public interface StateChangeListener {
        void onModeChanged(boolean isFreeform);

        void onSizeChanged();

        void onZoneChanged();
    }

    public static void setStateChangeListener(StateChangeListener listener) {
        stateChangeListener = listener;
    }

    public static void unregisterStateChangeListener(StateChangeListener listener) {
        if (stateChangeListener == listener) {
            stateChangeListener = null;
        }
    }
}
