package collab;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import util.LogUtils;

/**
 * Keeps the collaboration status of each PC (by status key) and the last status change, which
 * EventReporter reports.
 */
public final class CollaborationStatusManager {
    private static final String TAG = "CollaborationStatusManager";

    private static CollaborationStatusManager instance;

    /** The last status change. */
    public final StatusData statusData = new StatusData();

    private final Map<String, Integer> statusMap = new ConcurrentHashMap<>();

    public static synchronized CollaborationStatusManager getInstance() {
        if (instance == null) {
            instance = new CollaborationStatusManager();
        }
        return instance;
    }

    /**
     * The status stored under the key, 0 (not collaborating) when none is stored.
     */
    public int getStatus(String statusKey) {
        if (statusKey == null) {
            return 0;
        }
        Integer status = statusMap.get(statusKey);
        return status == null ? 0 : status;
    }

    /**
     * Stores the status of the PC under its status key and records it as the last change.
     */
    public void updateStatus(String pcId, int status, int reason) {
        String statusKey = CollaborationUtils.getStatusKey(CollaborationUtils.stripMacColons(pcId));
        statusMap.put(statusKey, status);
        synchronized (statusData) {
            statusData.statusKey = statusKey;
            statusData.status = status;
            statusData.reason = reason;
            statusData.time = System.currentTimeMillis();
        }
        LogUtils.logInfo(TAG, "updateStatus: status " + status + ", reason " + reason);
    }

    /**
     * One status change.
     */
    public static final class StatusData {
        public String statusKey;
        public int status;
        public int reason;
        public long time;

        @Override
        public String toString() {
            return "StatusData{status=" + status + ", reason=" + reason + ", time=" + time + "}";
        }
    }
}
