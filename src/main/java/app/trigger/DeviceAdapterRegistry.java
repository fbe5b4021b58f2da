/*
 * Lazily creates and caches one ServiceBase adapter per integer device type, built from the
 * factory in ServiceBase.serviceFactories and run on the shared trigger looper. Each adapter
 * reports events through a callback that looks up the listener for its type only when an event
 * arrives, so a listener put into listeners after the adapter exists still receives events.
 */
package app.trigger;

import android.os.Looper;

import app.handoff.service.ServiceBase;

import java.util.HashMap;
import java.util.Optional;

public final class DeviceAdapterRegistry {
    public static HashMap adapters = new HashMap();

    public static HashMap listeners = new HashMap();

    public static Looper looper = TriggerThread.obtainLooper();

    public static synchronized Optional<ServiceBase> getAdapter(final int type) {
        ServiceBase adapter = (ServiceBase)adapters.get(type);
        // A type with no factory is stored as null, which reads back as a miss, so the factory
        // lookup is retried on every call until a factory exists.
        if (adapter == null) {
            Looper adapterLooper = looper;
            ServiceBase.Params params = new ServiceBase.Params() {
                public final void onEventReport(String deviceId, int processState, String brMac, int errorCode) {
                    DeviceAdapterRegistry.EventReportListener listener = (DeviceAdapterRegistry.EventReportListener)listeners.get(type);
                    if (listener != null)
                        listener.onEvent(deviceId, processState, brMac, errorCode);
                }
            };
            ServiceBase.Factory factory = (ServiceBase.Factory) ServiceBase.serviceFactories.get(type);
            if (factory != null) {
                adapter = factory.create(adapterLooper, params);
            } else {
                adapter = null;
            }
            adapters.put(type, adapter);
        }
        return Optional.ofNullable(adapter);
    }

    public static interface EventReportListener {
        void onEvent(String deviceId, int processState, String brMac, int errorCode);
    }
}
