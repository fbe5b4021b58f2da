/*
 * Continues work once a suspended task finishes, starting a service on the HandoffManager with the
 * stored DMSDP service. The type picks the path: 0 starts audio, 1 starts camera, and 2 or any
 * other value builds a DeviceServiceTask on the manager's pad adapter and connected device, stores
 * it in tempAudioDevice or tempDmsdpDevice, and starts it.
 */
package app.handoff3;

import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;

public final class DeviceTask implements SuspendTaskObject.SuspendListener {
	public final int type;

	public final DMSDPDeviceService service;

	public final HandoffManager manager;

	public DeviceTask(HandoffManager handler, DMSDPDeviceService deviceService, int taskType) {
		this.type = taskType;
		this.manager = handler;
		this.service = deviceService;
	}

	@Override
	public void onFinished() {
		switch (this.type) {
			case 0:
				this.manager.startAudioService(this.service);
				return;
			case 1:
				manager.startCameraService(this.service);
				return;
			case 2:
				(manager.tempAudioDevice = new DeviceServiceTask(manager.padAdapter, manager.connectedDevice, this.service,
						0)).startDeviceService();
				return;
			default:
				(manager.tempDmsdpDevice = new DeviceServiceTask(manager.padAdapter, manager.connectedDevice, this.service,
						0)).startDeviceService();
		}
	}
}
