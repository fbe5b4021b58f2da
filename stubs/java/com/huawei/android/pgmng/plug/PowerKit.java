// Stand-in for the vendor framework class com.huawei.android.pgmng.plug.PowerKit (not available off the phone): the system's power-genie state events; keeps the sinks handed in, knows no foreground app.
package com.huawei.android.pgmng.plug;

import android.content.Context;
import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PowerKit {
    private static final PowerKit INSTANCE = new PowerKit();

    /** Sinks by state type, so a run can drive them. */
    public final Map<Integer, Sink> sinks = new ConcurrentHashMap<>();

    public interface Sink {
        void onStateChanged(int stateType, int eventType, int pid, String args, int uid);
    }

    public static PowerKit getInstance() {
        return INSTANCE;
    }

    public boolean enableStateEvent(Sink sink, int stateType) throws RemoteException {
        if (sink == null) {
            return false;
        }
        sinks.put(stateType, sink);
        return true;
    }

    /** Package name of the foreground app; none is known here. */
    public String getTopFrontApp(Context context) throws RemoteException {
        return null;
    }

    /** Power-genie type of a package; 0 (unknown) here. */
    public int getPkgType(Context context, String packageName) throws RemoteException {
        return 0;
    }
}
