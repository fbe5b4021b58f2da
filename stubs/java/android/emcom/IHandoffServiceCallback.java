// Stand-in for the phone's hidden framework interface android.emcom.IHandoffServiceCallback (not available off the phone): the system calls the app's handoff service through it.
package android.emcom;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.Map;

public interface IHandoffServiceCallback extends IInterface {
    int batchRegisterHandoff(String descriptionJson);

    Map getHandoffBindRelationMap(String packageName, int serviceType);

    boolean isHandoffServiceSupported(String packageName, int serviceType);

    int realRegisterHandoff(String packageName, int dataType);

    int syncHandoffData(String packageName, String dataJson);

    boolean isEnableHandoff();

    int realUnRegisterHandoff(String packageName, int dataType);

    /** Local binder side implemented by the app. */
    abstract class Stub extends Binder implements IHandoffServiceCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
