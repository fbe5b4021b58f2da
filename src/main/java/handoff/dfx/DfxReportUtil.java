/*
 * Holds a single pending DFX exception record that callers fill and send through DfxReporter, plus
 * a synchronized map of named timestamps.
 */
package handoff.dfx;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import model.MdfsEntry;

import util.LogUtils;

public final class DfxReportUtil {
    private static final String MODULE_TAG = "Handoff-ShareScreen-DfxReportUtil";
    public static final Object LOCK = new Object();
    public static Map<String, Long> timestamps =
            Collections.synchronizedMap(new HashMap<String, Long>());
    public static MdfsEntry exceptionInfo;

    /**
     * Returns 0 when no timestamp was stored for the key.
     */
    public static long getTimestamp(String key) {
        if (timestamps.containsKey(key)) {
            return timestamps.get(key);
        } else {
            return 0;
        }
    }

    /**
     * Creates the pending record if none exists; reportFileException only sends when this has been
     * called since the last report.
     */
    public static MdfsEntry getExceptionInfo() {
        synchronized (LOCK) {
            if (exceptionInfo == null) {
                synchronized (LOCK) {
                    exceptionInfo = new MdfsEntry();
                }
            }
            return exceptionInfo;
        }
    }

    public static void reportFileException(String interfaceName, int serviceErrorType,
                                           int businessErrorType, int exception) {
        LogUtils.logInfo(MODULE_TAG, "openFileExceptionReport");
        synchronized (LOCK) {
            // With no pending record the call only logs; after sending, the record is cleared so
            // each one is reported once.
            MdfsEntry entry = exceptionInfo;
            if (entry != null) {
                entry.mCalledInterfaceName = interfaceName;
                entry.mMdfsServiceErrorType = serviceErrorType;
                entry.mMdfsBusinessErrorType = businessErrorType;
                entry.mErrorCode = exception;
                DfxReporter.getInstance().reportCallEvent(exceptionInfo);
                exceptionInfo = null;
            }
        }
    }
}
