// Stand-in for the control center's continuity disconnect service interface (system app, not available off the phone): every request fails with -1.
package continuity;

import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.pcassistant.collaboration.util.DisconnectDeviceCallback;

public interface DisconnectService {
    int registerDisconnectDeviceCallback(String packageName, DisconnectDeviceCallback callback) throws RemoteException;

    int unregisterDisconnectDeviceCallback(String packageName) throws RemoteException;

    int disconnectContinuityService(String packageName) throws RemoteException;

    int release(String packageName) throws RemoteException;

    abstract class DisconnectContinuityStub {
        public static DisconnectService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Unlike a real binder stub's asInterface, which returns a proxy sending each call
            // across the binder, this one answers every call locally with -1.
            return new DisconnectService() {
                @Override
                public int registerDisconnectDeviceCallback(String packageName, DisconnectDeviceCallback callback) {
                    return -1;
                }

                @Override
                public int unregisterDisconnectDeviceCallback(String packageName) {
                    return -1;
                }

                @Override
                public int disconnectContinuityService(String packageName) {
                    return -1;
                }

                @Override
                public int release(String packageName) {
                    return -1;
                }
            };
        }
    }
}
