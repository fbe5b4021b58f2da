package handoff;

import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;

import app.handoff3.DeviceServiceTask;
import app.handoff3.HandoffManager;
import util.LogUtils;

/**
 * Starts one DMSDP device service of the connected peer once the task nodes it waits on are
 * ready. Kind 0 is the audio service, 1 the camera service, 2 and 3 the virtual modem services
 * (types 256 and 512), which are started directly on the pad adapter.
 */
public final class ServiceStartTask implements SuspendTaskObject.SuspendListener {
    private static final String TAG = "Handoff-ServiceStartTask";

    public final HandoffManager handoffManager;
    public final DMSDPDeviceService service;
    public final int kind;

    public ServiceStartTask(HandoffManager handoffManager, DMSDPDeviceService service, int kind) {
        this.handoffManager = handoffManager;
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void onFinished() {
        LogUtils.logInfo(TAG, "start device service, kind " + this.kind);
        switch (this.kind) {
            case 0:
                this.handoffManager.startAudioService(this.service);
                return;
            case 1:
                this.handoffManager.startCameraService(this.service);
                return;
            default:
                new DeviceServiceTask(this.handoffManager.padAdapter, this.handoffManager.connectedDevice,
                        this.service, 0).startDeviceService();
                return;
        }
    }
}
