/*
 * Binder callback interface with a single event call that carries two ints and a string.
 */
package app.collaboration.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface OnehopServiceCallback extends IInterface {
    void notifyEvent(int i, int i2, String str) throws RemoteException;
}
