/*
 * Base for services that handle intents and track the state of each device, and that also receive
 * Handoff events as a HandoffEventListener. The static serviceFactories map is filled when the
 * class loads and keys factories by integer type. Key 1 maps to PcDeviceManager's factory, which
 * builds a service from a Looper and Params.
 */
package app.handoff.service;

import android.content.Intent;
import android.os.Looper;

import handoff.sdk.HandoffEventListener;
import handoff5.PcDeviceManager;

import java.util.HashMap;

public abstract class ServiceBase implements HandoffEventListener {
    public static final HashMap serviceFactories = new HashMap<>();

    public abstract void handleIntent(String name, Intent intent);

    public abstract void setDeviceState(String device, int newState);

    public abstract boolean hasDevice(String device);

    public interface Factory<Type extends ServiceBase> {
        Type create(Looper looper, Params params);
    }

    public interface Params {
        /** A device's connection event, handed to the listener registered for this type. */
        void onEventReport(String deviceId, int processState, String brMac, int errorCode);
    }

    static {
        serviceFactories.put(1, new PcDeviceManager.PcDeviceManagerFactory());

    }
}
