package handoff;

import android.content.Context;
import android.util.Log;

import app.handoff17.HandoffSinkAdapter;
import handoff.auth2.HandoffDeviceAuthManager;
import util.LogUtils;

/**
 * Brings up the connection components named in a bit mask and runs a task once all of them have
 * reported: 1 is the HiChain trust service, 2 the device profile service, 4 the device manager
 * used for device authentication. A component already up counts as ready at once. With
 * onlyOnSuccess the task runs only when every component came up; otherwise it runs either way.
 * Each instance starts its work in the constructor; callers do not keep it.
 */
public final class HandoffComponentInitiator {
    public static final int COMPONENT_HICHAIN = 1;
    public static final int COMPONENT_DEVICE_PROFILE = 2;
    public static final int COMPONENT_DEVICE_MANAGER = 4;
    private static final String TAG = "Handoff-ComponentInitiator";

    public final Context context;
    public final Runnable task;
    public final boolean onlyOnSuccess;
    public int pendingComponents;
    public boolean allReady = true;
    public boolean finished = false;

    public HandoffComponentInitiator(Context context, int components, Runnable task, boolean onlyOnSuccess) {
        this.context = context;
        this.task = task;
        this.onlyOnSuccess = onlyOnSuccess;
        this.pendingComponents = components & (COMPONENT_HICHAIN | COMPONENT_DEVICE_PROFILE | COMPONENT_DEVICE_MANAGER);
        LogUtils.logInfo(TAG, "init components " + components + " onlyOnSuccess " + onlyOnSuccess);
        if (this.pendingComponents == 0) {
            onComponentReady(0, true);
            return;
        }
        if ((components & COMPONENT_HICHAIN) != 0) {
            initHiChain();
        }
        if ((components & COMPONENT_DEVICE_PROFILE) != 0) {
            initDeviceProfile();
        }
        if ((components & COMPONENT_DEVICE_MANAGER) != 0) {
            initDeviceManager();
        }
    }

    private void initHiChain() {
        HandoffSinkAdapter sinkAdapter = HandoffSinkAdapter.getInstance();
        if (sinkAdapter.isConnected()) {
            onComponentReady(COMPONENT_HICHAIN, true);
            return;
        }
        sinkAdapter.statusCallback = isConnected -> onComponentReady(COMPONENT_HICHAIN, isConnected);
        sinkAdapter.connectHichain(this.context);
    }

    private void initDeviceProfile() {
        // connectProfile runs the task at once when the profile is already connected, else on
        // connect.
        GarnetorSourceManager.InstanceHolder.INSTANCE.connectProfile(this.context,
                () -> onComponentReady(COMPONENT_DEVICE_PROFILE, true));
    }

    private void initDeviceManager() {
        HandoffDeviceAuthManager authManager = HandoffDeviceAuthManager.Holder.INSTANCE;
        if (authManager.isDeviceManagerConnected()) {
            onComponentReady(COMPONENT_DEVICE_MANAGER, true);
            return;
        }
        authManager.initResultCallback = isSuccess -> onComponentReady(COMPONENT_DEVICE_MANAGER, isSuccess);
        authManager.connectDeviceManager(this.context);
    }

    /**
     * Called once per component. When the last one reports, the task runs (subject to
     * onlyOnSuccess) exactly once.
     */
    public final synchronized void onComponentReady(int component, boolean isReady) {
        if (this.finished || (component != 0 && (this.pendingComponents & component) == 0)) {
            return;
        }
        this.pendingComponents &= ~component;
        if (!isReady) {
            Log.w(TAG, "component " + component + " not ready");
            this.allReady = false;
        }
        if (this.pendingComponents != 0) {
            return;
        }
        this.finished = true;
        if (this.task == null) {
            return;
        }
        if (this.allReady || !this.onlyOnSuccess) {
            this.task.run();
        } else {
            Log.w(TAG, "components not ready, task skipped");
        }
    }
}
