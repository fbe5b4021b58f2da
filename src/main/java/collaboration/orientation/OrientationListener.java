package collaboration.orientation;

import android.content.Context;
import android.view.OrientationEventListener;

import com.huawei.pcassistant.collaboration.devicecollaboration.service.CollaborationService;

import app.handoff9.CollaborationManager;
import app.handoff9.DmsdpController;

public final class OrientationListener extends OrientationEventListener {
    public final CollaborationService service;

    public OrientationListener(CollaborationService service, Context context) {
        // Rate 3 is SensorManager.SENSOR_DELAY_NORMAL.
        super(context, 3);
        this.service = service;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        // Work moves off the sensor callback onto the service executor. orientation is -1 when the
        // device lies flat.
        // The phone orientation decides whether the virtual camera image is flipped in landscape.
        this.service.executor.execute(() -> {
            DmsdpController controller = CollaborationManager.getInstance(service.context).mDmsdpController;
            if (controller != null && orientation != ORIENTATION_UNKNOWN) {
                controller.phoneOrientation = orientation;
            }
        });
    }
}
