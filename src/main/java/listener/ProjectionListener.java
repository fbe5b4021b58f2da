package listener;

import com.huawei.android.airsharing.api.Event;

/**
 * Receives the projection events of the player service: the event with its device and error code,
 * the same with a state flag, and the raw event.
 */
public interface ProjectionListener {
    void onEventDetail(int eventId, String deviceId, String deviceName, int errorCode);

    void onEventDetailExtended(int eventId, String deviceId, String deviceName, int errorCode, boolean isState);

    void onEventHandle(Event event);
}
