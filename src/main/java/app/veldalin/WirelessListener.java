/*
 * Callbacks for a wireless projection session, covering its lifecycle, device discovery and
 * changes, connection state, profile connection and error codes; every method returns nothing.
 */
package app.veldalin;

import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.pcassistant.continuity.veldalin.ProjectionDeviceData;

public interface WirelessListener {
	void onReady();

	void onStart();

	void onClose();

	void onStop();

	void onDeviceFound(ProjectionDeviceData projectionDeviceData);

	void onDeviceUpdated(ProjectionDeviceData projectionDeviceData);

	void onDeviceChanged(ProjectionDeviceData projectionDeviceData, boolean isAdd);

	void onConnecting();

	void onDisconnected();

	void onProfileConnected();

	void onError(final int errorCode);

	void onConnectionStatus(ConnectionStatusEvent event);
}
