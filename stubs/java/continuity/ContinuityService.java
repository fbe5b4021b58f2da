// Stand-in for the control center's continuity binder-pool service interface (system app, not available off the phone): hands out no disconnect binder.
package continuity;

import android.os.IBinder;
import android.os.RemoteException;

public interface ContinuityService {
    IBinder getDisconnectBinder() throws RemoteException;

    abstract class BinderPoolStub {
        public static ContinuityService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return () -> null;
        }
    }
}
