// Stand-in for the phone's hidden framework interface android.emcom.IOnehopCallback (not available off the phone): one-hop channel events from the system.
package android.emcom;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

public interface IOnehopCallback extends IInterface {
    String onOnehopCommonCallback(String message);

    void onOnehopDeviceConnectStateChanged(String state);

    void onOnehopSendStateUpdated(String state);

    void onOnehopDeviceListChanged(List<OnehopDeviceInfo> devices);

    void onOnehopDataReceived(String deviceId, int type, byte[] data, int len, String extOptional);

    /** Local binder side implemented by the app. */
    abstract class Stub extends Binder implements IOnehopCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
