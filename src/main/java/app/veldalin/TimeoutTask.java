/*
 * Delayed work for VeldaLin, chosen by type: type 0 handles a profile connection timeout, and any
 * other type resyncs bind relations.
 */
package app.veldalin;

import android.util.Log;

import app.handoff2.TextHelper;
import com.huawei.pcassistant.continuity.veldalin.VeldaLin;
import util.LogUtils;

/**
 * Timeout Task
 *
 */
public final class TimeoutTask implements Runnable {
    public final int type;
    public final VeldaLin projection;

    public TimeoutTask(VeldaLin projection, int type) {
        this.type = type;
        this.projection = projection;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0 : {
                VeldaLin projection = this.projection;
                String projectionTag = VeldaLin.TAG;
                LogUtils.logInfo(projectionTag, TextHelper.startBuilder("Profile connect out time, event: ")
                        .append(projection.mEvent).toString());
                // A connection that arrived anyway is torn down rather than used.
                if (ProfileManager.getInstance().connected) {
                    Log.w(projectionTag, "Profile has connected in time out runable.");
                    ProfileManager.getInstance().disconnect();
                } else {
                    // Runs the pending event without a profile: 1 scans, 2 adds the pair relation,
                    // and any other value does nothing; the flag is true only while that runs, and
                    // mEvent is reset to 0 so the event is not replayed.
                    projection.profileConnectTimeout = true;
                    int event = projection.mEvent;
                    if (event != 1) {
                        if (event == 2) {
                            projection.addPairRelation(projection.nfcSn,
                                    projection.tvIndication, projection.deviceName);
                        }
                    } else {
                        projection.initAndScanDevice();
                    }
                    projection.mEvent = 0;
                    projection.profileConnectTimeout = false;
                }
                return;
            }
            default :
                this.projection.syncBindRelation();
                return;
        }
    }
}
