// Stand-in for the phone's hidden framework interface android.emcom.IConnectCallback (not available off the phone): the system calls it to disconnect a device.
package android.emcom;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IConnectCallback extends IInterface {
    void disconnectDevice(String deviceId, String connectRole);

    /** Local binder side implemented by the app. */
    abstract class Stub extends Binder implements IConnectCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
