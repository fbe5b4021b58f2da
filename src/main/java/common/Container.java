package common;

import com.huawei.pcassistant.common.OneHopApplication;

import onehop.sgi.SgiModeConfig;

import util.LogUtils;

/**
 * Holds the SGI capability bits, one slot per mode (0 source, 1 sink). A slot starts with the
 * local capabilities (all bits, narrowed by SgiModeConfig's local masks); postStatus replaces it
 * with the value a peer sent, again narrowed to what this device supports.
 */
public final class Container {
    private static final String TAG = "OnehopSGI";

    private final SgiModeConfig[] configs;

    public Container(int slots) {
        this.configs = new SgiModeConfig[slots];
    }

    private SgiModeConfig slot(int mode) {
        if (configs[mode] == null) {
            configs[mode] = new SgiModeConfig(OneHopApplication.instance, -1L, mode);
        }
        return configs[mode];
    }

    public synchronized long getSgiValue(int mode) {
        return slot(mode).sgiValue;
    }

    /**
     * Stores the SGI value the peer reported for the given mode; version is the peer's feature
     * value, kept in the log only.
     */
    public synchronized void postStatus(int mode, long value, int version) {
        configs[mode] = new SgiModeConfig(OneHopApplication.instance, value, mode);
        LogUtils.logInfo(TAG, "postStatus mode=" + mode + " version=" + version + " sgi=" + configs[mode].sgiValue);
    }

    /** True when any bit of mask is set in the mode's SGI value. */
    public boolean hasCapability(int mode, long mask, int featureValue) {
        return (getSgiValue(mode) & mask) != 0;
    }
}
