/*
 * Callback interface through which projection device changes arrive as a device id and an info
 * string.
 */
package app.collaboration.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface ProjectionDeviceCallback extends IInterface {

    void onDeviceChanged(String deviceId, String deviceInfo) throws RemoteException;
}
