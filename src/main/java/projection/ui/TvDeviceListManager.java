package projection.ui;

import android.os.Handler;
import android.util.Log;

import com.huawei.pcassistant.continuity.veldalin.ProjectionDeviceData;

import app.handoff2.TextHelper;
import util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * this manager store tv device list
 * tvDevices action as a global variable store tv device list
 */
public final class TvDeviceListManager {
    public static final String TAG = TextHelper.appendSimpleName(TvDeviceListManager.class,
            TextHelper.startBuilder("VeldaLin:"));

    public static volatile TvDeviceListManager instance;

    /**
     * Static, so every caller shares one list. getTvDevices returns this list itself, so readers
     * see whatever the last update left in it.
     */
    public static ArrayList tvDevices = new ArrayList<>(10);

    public Handler handler = null;

    /**
     * get instance
     *
     * @return TvDeviceListManager instance
     */
    public static synchronized TvDeviceListManager getInstance() {
        if (instance == null) {
            instance = new TvDeviceListManager();
        }
        return instance;
    }

    /**
     * get stored tv device list
     *
     * @return tv device list
     */
    public ArrayList getTvDevices() {
        return tvDevices;
    }

    /**
     * update tv device list
     *
     * @param tvDevicesList list which maybe null
     */
    public void updateTvDevices(List<ProjectionDeviceData> tvDevicesList) {
        // The list is cleared first, so a null input leaves it empty rather than keeping old
        // devices.
        tvDevices.clear();
        if (tvDevicesList != null) {
            tvDevices.addAll(tvDevicesList);
        } else {
            Log.w(TAG, "tvDevicesList is null");
        }

        // Without a handler the list is still updated, but no view refresh is sent.
        if (handler == null) {
            Log.w(TAG, "updateTvListView...mHandler is null");
            return;
        }
        handler.sendEmptyMessage(SearchingHandler.MSG_UPDATE_VIEW);
        LogUtils.logInfo(TAG, "send MSG_UPDATE_VIEW message");
    }
}
