/*
 * Relays PC device events to a remote client. The service adds itself as a listener on the
 * PcDeviceManager singleton in onCreate and removes itself in onDestroy. Each device callback
 * builds an "updateStates" JSON message and sends it through the callback held by the
 * FenneTraManager singleton, or through its sendConnectState. onBind returns one binder created
 * with the service. Connect state goes out as 0 when a device is deleted and as 2 when features
 * arrive; multi-screen and release events send it only when the device manager reports ready.
 */
package com.huawei.pcassistant.fennetra;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.pcassistant.contentshare.intelligentlife.PcDeviceManager;

import java.util.Objects;

import app.handoff12.CastFeatures;

import app.remotemanager.FenneTraManager;

import app.fennetra.FenneTraStub;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtils;

public class FenneTraService extends Service implements PcDeviceManager.DeviceListener {
    private static final String TAG = "FenneTraService";

    /**
     * Created once with the service, so every client that binds gets this same binder back from
     * onBind.
     */
    public final FenneTraStub pcBinder = new FenneTraBinder();

    /**
     * The binder remote PC clients get; the commands it receives act on this service.
     */
    public final class FenneTraBinder extends FenneTraStub {
        public FenneTraService getService() {
            return FenneTraService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.checkModuleLoggable(TAG);
        PcDeviceManager instance = PcDeviceManager.getInstance();
        Objects.requireNonNull(instance);
        // Locks on the shared listener list itself, the same monitor onDestroy takes, so adding
        // does not interleave with other access made under that lock.
        synchronized (instance.listeners) {
            instance.listeners.add(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.checkModuleLoggable(TAG);
        PcDeviceManager instance = PcDeviceManager.getInstance();
        Objects.requireNonNull(instance);
        synchronized (instance.listeners) {
            // Mirrors the registration in onCreate so the manager stops calling back into a
            // destroyed service.
            instance.listeners.remove(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return pcBinder;
    }

    @Override
    public void onDeviceDeleted() {
        LogUtils.checkModuleLoggable(TAG);
        FenneTraManager instance = FenneTraManager.getInstance();
        // Without a registered callback there is no client to tell, and the event is dropped;
        // nothing is queued for later.
        if (instance.callback != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("function", "updateStates");
                // A deleted device is reported with stateConnect 0, while onFeaturesUpdated
                // reports 2.
                json.put("stateConnect", 0);
                json.put("version", instance.version);
                json.toString();
                LogUtils.checkModuleLoggable("FenneTraManager");
                instance.callback.sendResult(json.toString());
            } catch (JSONException | RemoteException e) {
                Log.e("FenneTraManager", "JSONException | RemoteException error");
            }
        }
    }

    @Override
    public void onDeviceIdChanged(String deviceId) {
        LogUtils.checkModuleLoggable(TAG);
    }

    @Override
    public void onFeaturesUpdated(byte[] features) {
        LogUtils.checkModuleLoggable(TAG);
        FenneTraManager instance = FenneTraManager.getInstance();
        if (instance.callback != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("function", "updateStates");
                // Each capability becomes 1 or 0; for example, features that support screen
                // sharing give stateStartRecord 1. The multi-screen flag is read without the
                // features array.
                if (CastFeatures.isShareScreenSupported(features)) {
                    json.put("stateStartRecord", 1);
                } else {
                    json.put("stateStartRecord", 0);
                }
                if (CastFeatures.isPcShareScreenSupported()) {
                    json.put("stateMultipleScreen", 1);
                } else {
                    json.put("stateMultipleScreen", 0);
                }
                json.put("stateConnect", 2);
                // Screenshots and file fetching are reported as 1 whatever the features hold.
                json.put("stateScreenshots", 1);
                json.put("stateGetFile", 1);
                json.put("version", instance.version);
                json.toString();
                LogUtils.checkModuleLoggable("FenneTraManager");
                instance.callback.sendResult(json.toString());
            } catch (JSONException | RemoteException e) {
                Log.e("FenneTraManager", "JSONException | RemoteException error");
            }
        }
    }

    @Override
    public void onMultiScreenStarted() {
        LogUtils.checkModuleLoggable(TAG);
        FenneTraManager instance = FenneTraManager.getInstance();
        // The switch is stored even when the device is not ready; in that case no state is sent.
        instance.multiScreenSwitch = true;
        if (!PcDeviceManager.getInstance().ready) {
            LogUtils.checkModuleLoggable("FenneTraManager");
        } else {
            instance.sendConnectState(2);
        }
    }

    @Override
    public void onMultiScreenStopped() {
        LogUtils.checkModuleLoggable(TAG);
        FenneTraManager instance = FenneTraManager.getInstance();
        instance.multiScreenSwitch = false;
        if (!PcDeviceManager.getInstance().ready) {
            LogUtils.checkModuleLoggable("FenneTraManager");
        } else {
            instance.sendConnectState(0);
        }
    }

    @Override
    public void onRelease() {
        LogUtils.checkModuleLoggable(TAG);
        FenneTraManager instance = FenneTraManager.getInstance();
        Objects.requireNonNull(instance);
        if (PcDeviceManager.getInstance().ready) {
            // Sends 2 when the device manager's multiScreen flag is set and 0 otherwise, the same
            // values the multi-screen start and stop callbacks send.
            instance.sendConnectState(PcDeviceManager.getInstance().multiScreen ? 2 : 0);
        }
    }
}
