package profilequery;

import android.os.Bundle;

import async.ClientAgent;
import callback.ProfileFunction;
import util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries the device profiles of the given device types in the given trust domains, filtered by
 * the bundle's options. Run through AsyncExecutor.execute, which hands it the profile client; the
 * result is the list of matching DeviceProfile (empty without a client).
 */
public final class ProfileQueryTask implements ProfileFunction {
    private final List<String> deviceTypes;
    private final List<String> domains;
    private final Bundle extra;
    private final int mode;

    public ProfileQueryTask(List<String> deviceTypes, List<String> domains, Bundle extra, int mode) {
        this.deviceTypes = deviceTypes;
        this.domains = domains;
        this.extra = extra;
        this.mode = mode;
    }

    @Override
    public Object apply(Object obj) {
        if (!(obj instanceof ClientAgent)) {
            LogUtils.logInfo("Handoff-ProfileQueryTask", "no profile client, mode " + mode);
            return new ArrayList<>();
        }
        return ((ClientAgent) obj).getDevicesByTypeEx(deviceTypes, domains, extra);
    }
}
