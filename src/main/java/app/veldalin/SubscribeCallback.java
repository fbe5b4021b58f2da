/*
 * Runs once the player subscription succeeds: sets player capability 33, detaches itself from
 * VeldaLinManager2 so later success messages do not run it again, then continues VeldaLin's
 * projection.
 */
package app.veldalin;

import com.huawei.android.airsharing.client.PlayerClient;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;
import util.LogUtils;

/**
 * Player ServiceListener
 *
 */
public final class SubscribeCallback implements ServiceListener {
    public final VeldaLin projection;

    @Override
    public void onSubscribed() {
        LogUtils.logInfo(VeldaLin.TAG, "subscribe successfully");
        PlayerClient.getInstance().setUsingCapability(33);
        VeldaLinManager2.getInstance().setServiceListener(null);
        this.projection.processProjection();
    }

    public SubscribeCallback(VeldaLin veldaLin) {
        this.projection = veldaLin;
    }
}
