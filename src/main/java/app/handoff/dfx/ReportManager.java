/*
 * Counts connection attempts per ConnectionInfo key in memory, persists them through
 * ConnectPreferences after a quiet period, and hands the counts to BdReporter for reporting.
 * recordConnection updates dfxMap and re-arms a 10-second save on a HandlerThread it starts
 * lazily. The save moves the map into preferences and sets pendingLoad, so the next record loads
 * the stored entries back first. reportEvent merges the in-memory and stored counts, adds a
 * success or a cancel, stops the thread and reports everything; the thread's first message also
 * reports stored data when the last report time is more than 24 hours ago.
 */
package app.handoff.dfx;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.common.OneHopApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.crash.HandlerConsumer;
import app.handoff11.AppLogger;
import app.handoff2.TextHelper;
import util.ConnectPreferences;
import util.LogUtils;

public final class ReportManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile ReportManager instance;
    /**
     * Counts keyed by ConnectPreferences.toKey(info, false); compound read-modify-write steps are
     * done inside synchronized(dfxMap), because the synchronized wrapper only protects single
     * calls.
     */
    public final Map<String, ConnectionInfo> dfxMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * True while no HandlerThread is running; recordConnection starts one only when it sees true.
     */
    public volatile Boolean threadIdle = true;
    public ReportHandler reportHandler = null;
    public HandlerThread handlerThread = null;
    /**
     * Set after a save has moved dfxMap into preferences; it tells recordConnection to load those
     * entries back before counting.
     */
    public volatile Boolean pendingLoad = false;

    public static ReportManager getInstance() {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager();
                }
            }
        }
        return instance;
    }

    public final void recordConnection(ConnectionInfo connectionInfo, boolean sendSuccess) {
        String key = ConnectPreferences.toKey(connectionInfo, false);
        LogUtils.logInfo("Handoff-ConnectionInfoDfxHandle", String.format(Locale.ENGLISH, "%s, updateConnectMode:%s", key, Boolean.valueOf(sendSuccess)));
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // The flag is checked again under the lock so that only one caller reloads. The reload
        // runs only when the map is still empty, and the flag stays set otherwise.
        if (this.pendingLoad.booleanValue()) {
            synchronized (this.dfxMap) {
                if (this.pendingLoad.booleanValue()) {
                    if (this.dfxMap.isEmpty()) {
                        LogUtils.logInfo("Handoff-ConnectionInfoDfxHandle", "load last time save data to dfxmaps");
                        ConnectPreferences.takeAndClearStats().entrySet().stream().forEach(new HandlerConsumer(this, 16));
                        this.pendingLoad = false;
                    }
                }
            }
        }
        synchronized (this.dfxMap) {
            // A successful send does not create its own entry. It consumes one attempt recorded
            // under the matching key, for modes 0 and 1 only, and then counts under its own key;
            // without a match the method returns without counting or scheduling a save.
            if (sendSuccess) {
                boolean matched = false;
                int mode = connectionInfo.mode;
                if (mode == 1 || mode == 0) {
                    String matchKey = ConnectPreferences.toKey(connectionInfo, true);
                    if (!TextUtils.isEmpty(matchKey)) {
                        if (this.dfxMap.containsKey(matchKey)) {
                            ConnectionInfo matchInfo = this.dfxMap.get(matchKey);
                            // An entry whose count reaches zero is removed rather than kept with
                            // count 0.
                            if (matchInfo.count == 1) {
                                this.dfxMap.remove(matchKey);
                            } else {
                                matchInfo.count--;
                                this.dfxMap.put(matchKey, matchInfo);
                            }
                            matched = true;
                        }
                    }
                }
                if (!matched) {
                    return;
                }
            }
            // The new object replaces the stored one and carries over only the count. For example,
            // a stored count of 2 makes this object's count 3.
            connectionInfo.count = this.dfxMap.containsKey(key) ? this.dfxMap.get(key).count + 1 : 1;
            this.dfxMap.put(key, connectionInfo);
        }
        synchronized (this.dfxMap) {
            if (this.threadIdle.booleanValue()) {
                HandlerThread handlerThread = new HandlerThread("ReportHandler");
                this.handlerThread = handlerThread;
                handlerThread.start();
                ReportHandler reportHandler = new ReportHandler(this.handlerThread.getLooper());
                this.reportHandler = reportHandler;
                // Message 2 runs the over-24-hours check once per newly started thread.
                reportHandler.sendMessage(reportHandler.obtainMessage(2));
                this.threadIdle = false;
            }
        }
        Handler handler = this.reportHandler;
        // Debounce: each record cancels the pending save and schedules a new one, so the save runs
        // 10 seconds after the last record.
        if (handler != null && handler.hasMessages(1)) {
            this.reportHandler.removeMessages(1);
        }
        if (this.reportHandler != null) {
            this.reportHandler.sendMessageDelayed(this.reportHandler.obtainMessage(1), 10000L);
        }
    }

    /**
     * Also runs from reportEvent while dfxMap is locked. threadIdle ends up holding the result of
     * quitSafely, which is false when the thread could not be asked to quit.
     */
    public final void releaseHandlerThread() {
        LogUtils.logInfo("Handoff-ConnectionInfoDfxHandle", "releaseHandlerThread");
        this.threadIdle = true;
        Handler handler = this.reportHandler;
        if (handler != null && handler.hasMessages(1)) {
            this.reportHandler.removeMessages(1);
        }
        HandlerThread handlerThread = this.handlerThread;
        if (handlerThread != null) {
            this.threadIdle = Boolean.valueOf(handlerThread.quitSafely());
            this.handlerThread = null;
            LogUtils.logInfo("Handoff-ConnectionInfoDfxHandle", TextHelper.startBuilder("handle thread quit return: ").append(this.threadIdle).toString());
            return;
        }
        LogUtils.logInfo("Handoff-ConnectionInfoDfxHandle", "mHandleThread is null");
    }

    /**
     * Each non-null entry becomes its own message 55 on BdReporter's handler. When that handler is
     * null, the entry is not sent and the handler is initialised for later calls.
     */
    public final void reportAll(Map<String, ConnectionInfo> dfxMap) {
        for (ConnectionInfo connectionInfo : dfxMap.values()) {
            BdReporter bdReporter = BdReporter.getInstance();
            Objects.requireNonNull(bdReporter);
            if (connectionInfo == null) {
                Log.e("Handoff-BDReporter", "reportOneHopConnectionEvent entry null");
                continue;
            }
            Handler handler = BdReporter.reportHandler;
            if (handler != null) {
                handler.obtainMessage(55, connectionInfo).sendToTarget();
            } else {
                Log.e("Handoff-BDReporter", "reportMultiScreenCollaborationEvent sReportHandler is null");
                BdReporter.initReportHandler();
            }
        }
    }

    /**
     * eventType 1 adds a success and 2 adds a cancel; any other value reports the counts
     * unchanged. Taking the stored stats clears them, so these merged counts exist only in
     * savedMap once this method runs.
     */
    public final void reportEvent(int eventType, ConnectionInfo connectionInfo) {
        if (TextUtils.isEmpty(ConnectPreferences.toKey(connectionInfo, false))) {
            return;
        }
        Map<String, ConnectionInfo> savedMap = ConnectPreferences.takeAndClearStats();
        synchronized (this.dfxMap) {
            for (Map.Entry<String, ConnectionInfo> entry : this.dfxMap.entrySet()) {
                String key = entry.getKey();
                ConnectionInfo value = entry.getValue();
                if (savedMap.containsKey(key)) {
                    ConnectionInfo savedInfo = savedMap.get(key);
                    // Counts for a key present in both maps are summed. For example, 2 attempts in
                    // memory and 3 stored are reported as 5.
                    value.count += savedInfo.count;
                    value.successCount += savedInfo.successCount;
                    value.cancelCount += savedInfo.cancelCount;
                }
                savedMap.put(key, value);
            }
            this.dfxMap.clear();
            this.pendingLoad = false;
            releaseHandlerThread();
        }
        // The success or cancel is added only if the event's key already has recorded attempts;
        // otherwise it is not counted at all.
        if (!savedMap.isEmpty()) {
            String eventKey = ConnectPreferences.toKey(connectionInfo, false);
            if (!TextUtils.isEmpty(eventKey) && savedMap.containsKey(eventKey)) {
                ConnectionInfo eventInfo = savedMap.get(eventKey);
                if (eventType == 1) {
                    eventInfo.successCount++;
                } else if (eventType == 2) {
                    eventInfo.cancelCount++;
                }
                savedMap.put(eventKey, eventInfo);
            }
            reportAll(savedMap);
        }
    }

    public final class ReportHandler extends Handler {
        public ReportHandler(Looper looper) {
            super(looper);
        }

        /**
         * Message 1 persists and empties dfxMap, message 2 reports stored stats older than a day,
         * and any other value is only logged.
         */
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("handleMessage "), what, "Handoff-ConnectionInfoDfxHandle");
            if (what == 1) {
                synchronized (ReportManager.this.dfxMap) {
                    LogUtils.logInfo("Handoff-ConnectionInfoDfxHandle", String.format(Locale.ENGLISH, "saveCollaborationInfo  star"));
                    ConnectPreferences.saveStats(ReportManager.this.dfxMap);
                    ReportManager.this.dfxMap.clear();
                    // With the map emptied, this makes the next recordConnection load the saved
                    // entries back before it counts.
                    ReportManager.this.pendingLoad = Boolean.TRUE;
                }
            } else if (what != 2) {
                LogUtils.checkModuleLoggable("Handoff-ConnectionInfoDfxHandle");
            } else {
                boolean over24Hours = false;
                String string;
                synchronized (ConnectPreferences.class) {
                    // When no LAST_REPORT_TIME is stored, the default is the current time
                    // formatted by AppLogger.formatTime.
                    string = OneHopApplication.themeContext.getSharedPreferences("onehop_connect_preference", 0).getString("LAST_REPORT_TIME", AppLogger.formatTime(System.currentTimeMillis()));
                }
                try {
                    long currentTimeMillis = System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(string).getTime();
                    // A negative difference, from a stored time in the future, counts as not yet
                    // due; 86400000 ms is 24 hours. A time that fails to parse is logged and also
                    // treated as not due.
                    if (currentTimeMillis >= 0) {
                        if (currentTimeMillis > 86400000) {
                            over24Hours = true;
                        }
                    }
                } catch (ParseException e) {
                    Log.w("handoff-BuildUtils", "judgmentDateOver24Hours IllegalArgumentException");
                }
                if (over24Hours) {
                    Map<String, ConnectionInfo> savedMap = ConnectPreferences.takeAndClearStats();
                    LogUtils.logInfo("Handoff-ConnectionInfoDfxHandle", TextHelper.startBuilder("prefrenceDataToReport  size : ").append(savedMap.size()).toString());
                    ReportManager.this.reportAll(savedMap);
                }
            }
        }
    }
}
