/*
 * Process-wide holder of the paired PC's device model, created once with the application context.
 */
package iconnect;

import android.content.Context;

/**
 * What the trigger service learnt about the PC being paired: its device model.
 */
public final class PcDeviceInfoManager {
    private static volatile PcDeviceInfoManager instance;

    public final Context context;

    public volatile String deviceModel;

    private PcDeviceInfoManager(Context context) {
        this.context = context;
    }

    /**
     * The first caller's application context is kept; later calls ignore their argument.
     */
    public static PcDeviceInfoManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PcDeviceInfoManager.class) {
                if (instance == null) {
                    instance = new PcDeviceInfoManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
}
