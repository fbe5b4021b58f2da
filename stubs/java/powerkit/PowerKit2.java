// Stand-in for the vendor PowerKit SDK client (not available off the phone): the system power service is present, connects at once, grants every resource request and keeps the listeners handed in.
package powerkit;

import android.content.Context;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PowerKit2 {
    public final Context context;

    /** Package name the requests are made for. */
    public final String caller;

    public final Service service = new Service();

    public final List<PowerKitEventListener> listeners = new CopyOnWriteArrayList<>();

    private PowerKit2(Context context) {
        this.context = context;
        this.caller = context == null ? "" : context.getPackageName();
    }

    public static PowerKit2 getInstance(Context context, PowerKitServiceListener listener) {
        PowerKit2 kit = new PowerKit2(context);
        if (listener != null) {
            listener.onServiceConnected();
        }
        return kit;
    }

    public static PowerKit2 connect(Context context, PowerKitServiceListener listener) {
        return getInstance(context, listener);
    }

    public void registerListener(PowerKitEventListener listener) throws RemoteException {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(PowerKitEventListener listener) throws RemoteException {
        listeners.remove(listener);
    }

    /** The system power service: every apply or release is granted. */
    public static class Service {
        public boolean applyForResourceUse(String caller, boolean apply, String packageName, long timeout,
                String reason) throws RemoteException {
            return true;
        }

        public boolean applyForResource(Context context, boolean apply, String packageName, long timeout,
                String reason) throws RemoteException {
            return true;
        }
    }
}
