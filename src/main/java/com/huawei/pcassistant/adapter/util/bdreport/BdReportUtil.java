/*
 * Collects timing and outcome data for one connection attempt in the shared static entry and hands
 * it to the BdReporter thread. Stage durations come from the DurationCounter in each
 * ConsumeTimeEnum, stamped with markStart and markEnd, and from JSON messages read by
 * parseResultJson and parseConsumeTimeJson. updateAllConsumeTime derives the total, and report
 * copies the local counters, posts entry and then clears it together with the timers. entry must
 * be non-null for every method except markStart, markEnd, resetTimeInfo and reportResult, which
 * creates one when absent.
 */
package com.huawei.pcassistant.adapter.util.bdreport;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.huawei.pcassistant.adapter.model.StartReason;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PcPadConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkMessageConsumer;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry.AccountTypeEnum;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry.ConnectTypeEnum;
import com.huawei.pcassistant.adapter.util.bdreport.PcPadConnectReportEntry.ConsumeTimeEnum;

import state.ConnectionText;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtils;

/**
 * report util
 *
 */
final public class BdReportUtil {

    private static final String TAG = "handoff-BdReportUtil";

    /**
     * 当前的bd上报实体
     */
    public volatile static PcPadConnectReportEntry entry;

    /**
     * Only writes allConsumeTime; report never computes it, so this must run before report for a
     * nonzero total. The branch order matters: a reconnect start reason wins over the
     * pairing-based adjustment.
     */
    public static void updateAllConsumeTime() {
        // 重连拉起时直接取总耗时
        if (entry.getStartReason() == StartReason.RECONNECT.getId()) {
            entry.setAllConsumeTime(ConsumeTimeEnum.ALL_CONSUME_TIME.getTimeInfo().getElapsed());
            return;
        }

        // With no GarneTor physical link but with pairing, the span from pair start to P2P end, or
        // to auth end when P2P never ran, is added. Example: elapsed 2000, pair start 1000, P2P
        // end 4500 gives 2000 + 3500 = 5500. Math.abs keeps the span non-negative whichever mark
        // came first.
        if (ConsumeTimeEnum.PAD_GARNETOR_PHYSICAL_CONNECTION.getTimeInfo().getElapsed() == 0L
                && ConsumeTimeEnum.PAIR_TIME.getTimeInfo().getElapsed() > 0L) {
            /*不包含HiPlay链路*/
            if (ConsumeTimeEnum.P2P_SESSION_OPEN_TIME.getTimeInfo().getElapsed() > 0L) {
                /*P2P开启结束时间减去配对开始时间*/
                entry.setAllConsumeTime(ConsumeTimeEnum.ALL_CONSUME_TIME.getTimeInfo().getElapsed() + Math.abs(
                        ConsumeTimeEnum.P2P_SESSION_OPEN_TIME.getTimeInfo().endTime - ConsumeTimeEnum.PAIR_TIME.getTimeInfo().startTime));
            } else {
                /*auth认证结束时间减去配对开始时间*/
                entry.setAllConsumeTime(ConsumeTimeEnum.ALL_CONSUME_TIME.getTimeInfo().getElapsed() + Math.abs(
                        ConsumeTimeEnum.AUTH_CONSUME_TIME.getTimeInfo().endTime - ConsumeTimeEnum.PAIR_TIME.getTimeInfo().startTime));
            }
        } else if (ConsumeTimeEnum.ALL_CONSUME_TIME.getTimeInfo().startTime > 0L) {
            // Reached when a GarneTor link was timed or no pairing happened, and the total counter
            // was started, so its elapsed value is reported unchanged.
            entry.setAllConsumeTime(ConsumeTimeEnum.ALL_CONSUME_TIME.getTimeInfo().getElapsed());
        } else {
            /*重置*/
            ConsumeTimeEnum.ALL_CONSUME_TIME.getTimeInfo().reset();
            // With no total start mark there is nothing to measure from, so 0 is stored rather
            // than reading the counter.
            entry.setAllConsumeTime(0L);
            LogUtils.logInfo(TAG, "maybe connect failed");
        }
    }

    /**
     * 更新各个耗时
     *
     * @param text 包含在内的进程间通信结果
     */
    public static void parseConsumeTimeJson(final String text) {
        // Missing keys do not fail: optLong and optInt return 0, so an absent duration or
        // startReason is stored as 0. Only the JSONObject constructor can throw here, so a
        // malformed string leaves entry unchanged.
        try {
            JSONObject jsonBody = new JSONObject(text);
            entry.setResolutionNegotiationTime(jsonBody.optLong(ConsumeTimeEnum.RESOLUTION_NEGOTIATION_TIME.getJsonKey()));
            entry.setInitMsdpTime(jsonBody.optLong(ConsumeTimeEnum.INIT_MSDP_TIME.getJsonKey()));
            entry.setDmsdpConnectTime(jsonBody.optLong(ConsumeTimeEnum.DMSDP_CONNECT_TIME.getJsonKey()));
            entry.setHisightConnectTime(jsonBody.optLong(ConsumeTimeEnum.HISIGHT_CONNECT_TIME.getJsonKey()));
            entry.setHisightProjectTime(jsonBody.optLong(ConsumeTimeEnum.HISIGHT_PROJECT_TIME.getJsonKey()));
            entry.setAnimationDisappearTime(jsonBody.optLong(ConsumeTimeEnum.ANIMATION_DISAPPEAR_TIME.getJsonKey()));
            entry.setStartReason(jsonBody.optInt("startReason"));
            // A start stamped locally by markStart is kept; the received start is used only while
            // the local one is still 0.
            if (ConsumeTimeEnum.ALL_CONSUME_TIME.getTimeInfo().startTime == 0L) {
                if (entry.getStartReason() == StartReason.RECONNECT.getId()
                        && jsonBody.optLong(ConsumeTimeEnum.ALL_CONSUME_TIME.getJsonKey()) == 0L) {
                    /*重连拉起且无起始时间,从配对时间开始*/
                    LogUtils.logInfo(TAG, "reconnect maybe aa been killed. begin from pair");
                    // Example: startReason equals RECONNECT's id, there is no local total start
                    // and the JSON has no allConsumeTime, so the total is measured from the
                    // pairing start instead.
                    ConsumeTimeEnum.ALL_CONSUME_TIME.getTimeInfo().startTime = ConsumeTimeEnum.PAIR_TIME.getTimeInfo().startTime;
                } else {
                    // Covers every other case, including a missing key, which stores 0 and leaves
                    // the total unstarted.
                    ConsumeTimeEnum.ALL_CONSUME_TIME.getTimeInfo().startTime = jsonBody.optLong(ConsumeTimeEnum.ALL_CONSUME_TIME.getJsonKey());
                }
            }
        } catch (JSONException exception) {
            Log.e(TAG, "parseConsumeMsgFromAa exception");
        }
    }

    /**
     * 解析message消息，获取提取拉起模式，失败类型，以及耗时上报
     *
     * @param text 包含在内的进程间通信结果
     */
    public static void parseResultJson(final String text) {
        // getString throws when connectTimeJsonString is missing; result, startMode and resultType
        // are then already written but the durations and startReason are not.
        try {
            JSONObject jsonBody = new JSONObject(text);
            entry.setResult(jsonBody.optInt("result"));
            /*提取拉起方式*/
            entry.setStartMode(jsonBody.optString("mode"));
            entry.setResultType(jsonBody.optInt("failType"));
            // That field carries a second JSON document as a string, parsed on its own by
            // parseConsumeTimeJson.
            parseConsumeTimeJson(jsonBody.getString("connectTimeJsonString"));
        } catch (JSONException exception) {
            Log.e(TAG, "parseJsonMsgFromAa exception");
        }
    }

    /**
     * 重置所有耗时记录
     */
    public static synchronized void resetTimeInfo() {
        // Passes every ConsumeTimeEnum constant, in declaration order, to
        // SinkMessageConsumer.onConsumeTime. It holds the class lock that markStart, markEnd and
        // reportResult also take, so stamps cannot interleave with it.
        Arrays.stream(PcPadConnectReportEntry.ConsumeTimeEnum.values()).forEach(SinkMessageConsumer.onConsumeTime);
    }

    /**
     * 上报BD log
     */
    public static void report() {
        // 蓝牙保持连接、未经配对的成功连接，按半连接上报
        if (ConsumeTimeEnum.PAIR_TIME.getTimeInfo().getElapsed() == 0L && entry.getResult() == PcPadConnectReportEntry.CONNECT_SUCCESS
                && entry.getStartReason() == StartReason.NORMAL.getId()) {
            LogUtils.logInfo(TAG, "report when bt kept connected");
            // A success without pairing is relabelled HALF_CONNECT and its GarneTor span cleared.
            // The P2P span is cleared as well when the soft bus is up.
            entry.setStartReason(StartReason.HALF_CONNECT.getId());
            ConsumeTimeEnum.PAD_GARNETOR_PHYSICAL_CONNECTION.getTimeInfo().reset();
            if (HandoffSinkConnManager.getInstance().syratecConnected) {
                ConsumeTimeEnum.P2P_SESSION_OPEN_TIME.getTimeInfo().reset();
            }
        }
        // The five counters timed on this side are copied from here on, after the half-connect
        // resets above have run.
        entry.setPadGarnetorPhysicalConnection(ConsumeTimeEnum.PAD_GARNETOR_PHYSICAL_CONNECTION.getTimeInfo().getElapsed());
        entry.setPairTime(ConsumeTimeEnum.PAIR_TIME.getTimeInfo().getElapsed());
        entry.setAuthConsumeTime(ConsumeTimeEnum.AUTH_CONSUME_TIME.getTimeInfo().getElapsed());
        entry.setP2pSessionOpenTime(ConsumeTimeEnum.P2P_SESSION_OPEN_TIME.getTimeInfo().getElapsed());
        entry.setBrSessionOpenTime(ConsumeTimeEnum.BR_SESSION_OPEN_TIME.getTimeInfo().getElapsed());
        // Raw codes become constant names: an unknown account code turns into ASYNC_ACCOUNT and an
        // unknown connect type into WIRELESS, each with an error log.
        entry.setAccountType(AccountTypeEnum.valueOf(PcPadConnManager.getInstance().accountType).name());
        entry.setConnectType(ConnectTypeEnum.typeOf(PcPadConnManager.getInstance().getPcPadType()).name());
        entry.setSyraTec(HandoffSinkConnManager.getInstance().syratecConnected ? 1 : 0);
        ConnectionText connectionText = ConnectionText.ConnectionTextHolder.INSTANCE;
        entry.setPcModelName(connectionText.name);
        // The manager version is read from the address field of the shared ConnectionText holder.
        entry.setPcManagerVersion(connectionText.address);
        BdReporter.ReporterHandler reporterHandler;
        // The reporter handler is created lazily under the BdReporter class lock; ensureHandler
        // can leave it null when the thread has no looper, and then nothing is posted.
        synchronized (BdReporter.class) {
            if (BdReporter.handler == null) {
                BdReporter.ensureHandler();
            }
            reporterHandler = BdReporter.handler;
        }
        if (reporterHandler != null) {
            Handler handler;
            synchronized (BdReporter.class) {
                if (BdReporter.handler == null) {
                    BdReporter.ensureHandler();
                }
                handler = BdReporter.handler;
            }
            // The entry object itself travels in the message and is serialized later on the
            // reporter thread, so the shared field is cleared below rather than reused; changing
            // it afterwards would alter the queued report.
            handler.obtainMessage(82, entry).sendToTarget();
        }
        // Timers are cleared and entry dropped whether or not a message was posted.
        resetTimeInfo();
        // Every later call that reads entry needs a new one first; reportResult is the method here
        // that creates it.
        entry = null;
    }

    /**
     * 上报BD log
     *
     * @param failType   错误类型
     * @param failReason 错误原因
     */
    public static synchronized void reportResult(final int failType, final int failReason) {
        // Example: reportResult(3, 7) with no entry builds a fresh one, stores 7 as result and 3
        // as resultType, and reports it; a failReason of 0 equals CONNECT_SUCCESS and is treated
        // as success by report.
        if (entry == null) {
            entry = new PcPadConnectReportEntry();
        }
        entry.setResult(failReason);
        entry.setResultType(failType);
        report();
    }

    /**
     * 打点。开始时间
     *
     * @param consumeTimeEnum 耗时枚举
     */
    public static synchronized void markStart(final ConsumeTimeEnum consumeTimeEnum) {
        if (consumeTimeEnum != null) {
            // elapsedRealtime counts milliseconds since boot, including deep sleep, so spans stay
            // correct across wall-clock changes; a null constant is ignored.
            consumeTimeEnum.getTimeInfo().startTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * 打点。结束时间
     *
     * @param consumeTimeEnum 耗时枚举
     */
    public static synchronized void markEnd(final ConsumeTimeEnum consumeTimeEnum) {
        if (consumeTimeEnum != null) {
            consumeTimeEnum.getTimeInfo().endTime = SystemClock.elapsedRealtime();
        }
    }

}
