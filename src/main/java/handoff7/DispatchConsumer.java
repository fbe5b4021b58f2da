/*
 * Wraps one of two deferred actions as a Consumer, so a caller can run it later on whatever object
 * it is handed. Kind 0 passes the stored int and string to a Bluetooth state listener. The other
 * kind sets the stored value as a device state on a service, keyed by the connection's device id.
 */
package handoff7;

import java.util.function.Consumer;

import app.handoff.service.ServiceBase;
import app.trigger.LocalDevicePhoneManager;

public final class DispatchConsumer implements Consumer {
    // 0: deliver a result to a listener; otherwise: update a device state on a service
    public final int kind;
    public final int value;
    public final Object payload;

    public DispatchConsumer(int value, String name) {
        this.kind = 0;
        this.value = value;
        this.payload = name;
    }

    public DispatchConsumer(LocalDevicePhoneManager.ConnectionInfo connectionInfo, int value) {
        this.kind = 1;
        this.payload = connectionInfo;
        this.value = value;
    }

    /**
     * The type of obj must match kind: a listener for kind 0, a ServiceBase otherwise. A
     * mismatched object fails with ClassCastException.
     */
    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 0: {
                int n = value;
                String name = (String) payload;
                SysStateManager.BluetoothStateCallback listener = (SysStateManager.BluetoothStateCallback) obj;
                // A null listener is skipped silently, but the service branch below has no such
                // check.
                if (listener != null) {
                    listener.onBluetoothStateChanged(n, name);
                }
                break;
            }
            default: {
                LocalDevicePhoneManager.ConnectionInfo info = (LocalDevicePhoneManager.ConnectionInfo) payload;
                int dev = value;
                ServiceBase base = (ServiceBase) obj;
                Object lock = LocalDevicePhoneManager.lock;
                base.setDeviceState(info.deviceId, dev);
                break;
            }
        }
    }
}
