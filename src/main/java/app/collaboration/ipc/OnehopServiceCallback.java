/*
 * Binder callback contract delivering an event with a service type, an int and a string.
 */
package app.collaboration.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface OnehopServiceCallback extends IInterface {
    void notifyEvent(int serviceType, int i2, String event) throws RemoteException;
}
