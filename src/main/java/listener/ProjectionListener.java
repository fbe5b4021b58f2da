package listener;

import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ProjectionDevice;

/**
 * Receives the projection events of the player service: the event with its device and error code,
 * the same with a state flag, the event object, the raw event id with its data, and a device update.
 */
public interface ProjectionListener {
    void onEventDetail(int eventId, String deviceId, String deviceName, int errorCode);

    void onEventDetailExtended(int eventId, String deviceId, String deviceName, int errorCode, boolean isState);

    void onEventHandle(Event event);

    boolean onEvent(int eventId, String data);

    void onProjectionDeviceUpdate(int eventId, ProjectionDevice device);
}
