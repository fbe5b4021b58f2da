/*
 * Declares the single result callback the service sends JSON state strings through.
 */
package app.fennetra;

import android.os.IInterface;
import android.os.RemoteException;

public interface FenneTraCallback extends IInterface {
    void sendResult(String result) throws RemoteException;
}
