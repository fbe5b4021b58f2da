// Stand-in for the vendor PowerKit SDK's event sink (not available off the phone): the callbacks of its SDK versions, each empty unless overridden.
package powerkit;

public interface PowerKitEventListener {
    default void onPowerBaseLineUsing(String callingPkg) {
    }

    default void onPowerOverUsing(String module) {
    }

    default void onResourceAbnormal(String module) {
    }

    default void onStateChanged(int stateType, int eventType) {
    }

    default void onPowerEvent(int resourceId, int action) {
    }
}
