package features;

import android.content.Context;

import handoff4.CollaborationFeatureMask;
import util.LogUtils;

/**
 * Publishes this device's collaboration features while the trigger service runs: init computes
 * the feature mask and makes it the supported set, release withdraws it.
 */
public final class FeatureServiceManager {
    private static final String TAG = "Handoff-FeatureServiceManager";

    private static volatile FeatureServiceManager instance;

    public Context context;

    private FeatureServiceManager() {
    }

    public static FeatureServiceManager getInstance() {
        if (instance == null) {
            synchronized (FeatureServiceManager.class) {
                if (instance == null) {
                    instance = new FeatureServiceManager();
                }
            }
        }
        return instance;
    }

    public void init(Context ctx) {
        context = ctx.getApplicationContext();
        CollaborationFeatureMask.supportedFeatures = CollaborationFeatureMask.getFeatureMask();
        LogUtils.logInfo(TAG, "init features " + CollaborationFeatureMask.supportedFeatures);
    }

    public void release() {
        LogUtils.logInfo(TAG, "release");
        CollaborationFeatureMask.supportedFeatures = 0;
        context = null;
    }
}
