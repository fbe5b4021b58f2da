/*
 * Lazily created singleton that logs the start of a traced collaboration business with its chain
 * id; nothing beyond the log line is produced.
 */
package bigdata;

import com.huawei.pcassistant.collaboration.util.bdreport.CollaborationBussinessType;

import util.LogUtils;

/**
 * Reports the begin of a traced collaboration business under its trace chain id.
 */
public final class TraceReporter {
    private static final String TAG = "TraceReporter";

    private static TraceReporter instance;

    public static synchronized TraceReporter getInstance() {
        if (instance == null) {
            instance = new TraceReporter();
        }
        return instance;
    }

    public void reportBegin(String chainId, CollaborationBussinessType type) {
        // A null type logs an empty business name.
        LogUtils.logInfo(TAG, "reportBegin: chain " + chainId + ", business " + (type == null ? "" : type.getName()));
    }
}
