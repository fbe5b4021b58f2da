/*
 * Data holder for one connection report, filled by BdReportUtil and turned into its report string
 * by JsonUtil.toJson when the reporter thread calls toBdReportStr. Three nested enums support it:
 * ConnectTypeEnum and AccountTypeEnum map raw codes to the names stored in connectType and
 * accountType, and ConsumeTimeEnum gives each timed stage a JSON key and a DurationCounter shared
 * by the whole process. The jsonKey strings are spelled exactly like the long fields here, so one
 * key names both the incoming JSON value and the field it lands in.
 */
package com.huawei.pcassistant.adapter.util.bdreport;

import app.handoff.report.DurationCounter;
import app.handoff.report.ReportSource;

import app.handoff2.TextHelper;

import android.util.Log;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff4.JsonUtil;

import java.util.Optional;

/**
 * BD上报的数据实体
 *
 */
public final class PcPadConnectReportEntry implements ReportSource {
    /**
     * Also used for the error logs of the nested enums' lookups.
     */
    private static final String TAG = "handoff-PcPadConnectReportEntry";

    /**
     * 成功的失败类型为0.
     */
    public static final int CONNECT_SUCCESS = 0;

    /**
     * Holds an AccountTypeEnum constant name such as SAME_ACCOUNT, not its numeric code.
     */
    private String accountType;

    /**
     * Holds a ConnectTypeEnum constant name such as USB, not the raw value pcPadUsb.
     */
    private String connectType;

    /**
     * Raw mode string from the result JSON; when the key is absent optString gives an empty string
     * rather than null.
     */
    private String startMode;

    private String pcModelName;

    private String pcManagerVersion;

    /**
     * Set only by BdReportUtil.updateAllConsumeTime; report leaves it as it is.
     */
    private long allConsumeTime;

    /**
     * animationDisappearTime, dmsdpConnectTime, hisightConnectTime, hisightProjectTime,
     * resolutionNegotiationTime and initMsdpTime arrive ready-made in JSON through
     * parseConsumeTimeJson and are 0 when a key is missing.
     */
    private long animationDisappearTime;

    /**
     * authConsumeTime, brSessionOpenTime, p2pSessionOpenTime, padGarnetorPhysicalConnection and
     * pairTime are elapsed values of the local ConsumeTimeEnum counters, copied in report().
     */
    private long authConsumeTime;

    private long brSessionOpenTime;

    private long dmsdpConnectTime;

    private long hisightConnectTime;

    private long hisightProjectTime;

    private long resolutionNegotiationTime;

    private long initMsdpTime;

    private long p2pSessionOpenTime;

    private long padGarnetorPhysicalConnection;

    /**
     * 1 when HandoffSinkConnManager reports syratecConnected at report time, else 0.
     */
    private int syraTec;

    /**
     * 记录上报的失败类型.
     */
    private int resultType;

    /**
     * 记录上报的结果.
     */
    private int result;

    /**
     * 记录配对时间.
     */
    private long pairTime;

    /**
     * 记录通知打开拉起方式.
     */
    private int startReason;

    public String getAccountType() {
        return accountType;
    }

    public long getAllConsumeTime() {
        return allConsumeTime;
    }

    public long getAnimationDisappearTime() {
        return animationDisappearTime;
    }

    public long getAuthConsumeTime() {
        return authConsumeTime;
    }

    public long getBrSessionOpenTime() {
        return brSessionOpenTime;
    }

    public String getConnectType() {
        return connectType;
    }

    public long getDmsdpConnectTime() {
        return dmsdpConnectTime;
    }

    public long getHisightConnectTime() {
        return hisightConnectTime;
    }

    public long getHisightProjectTime() {
        return hisightProjectTime;
    }

    public long getInitMsdpTime() {
        return initMsdpTime;
    }

    public long getP2pSessionOpenTime() {
        return p2pSessionOpenTime;
    }

    public long getPadGarnetorPhysicalConnection() {
        return padGarnetorPhysicalConnection;
    }

    public long getPairTime() {
        return pairTime;
    }

    public String getPcManagerVersion() {
        return pcManagerVersion;
    }

    public String getPcModelName() {
        return pcModelName;
    }

    public long getResolutionNegotiationTime() {
        return resolutionNegotiationTime;
    }

    public int getResult() {
        return result;
    }

    public int getResultType() {
        return resultType;
    }

    public int getSyraTec() {
        return syraTec;
    }

    public String getStartMode() {
        return startMode;
    }

    public int getStartReason() {
        return startReason;
    }

    public void setAccountType(final String accountType) {
        this.accountType = accountType;
    }

    public void setAllConsumeTime(final long allConsumeTime) {
        this.allConsumeTime = allConsumeTime;
    }

    public void setAnimationDisappearTime(final long animationDisappearTime) {
        this.animationDisappearTime = animationDisappearTime;
    }

    public void setAuthConsumeTime(final long authConsumeTime) {
        this.authConsumeTime = authConsumeTime;
    }

    public void setBrSessionOpenTime(final long brSessionOpenTime) {
        this.brSessionOpenTime = brSessionOpenTime;
    }

    public void setConnectType(final String connectType) {
        this.connectType = connectType;
    }

    public void setDmsdpConnectTime(final long dmsdpConnectTime) {
        this.dmsdpConnectTime = dmsdpConnectTime;
    }

    public void setHisightConnectTime(final long hisightConnectTime) {
        this.hisightConnectTime = hisightConnectTime;
    }

    public void setHisightProjectTime(final long hisightProjectTime) {
        this.hisightProjectTime = hisightProjectTime;
    }

    public void setInitMsdpTime(final long initMsdpTime) {
        this.initMsdpTime = initMsdpTime;
    }

    public void setP2pSessionOpenTime(final long p2pSessionOpenTime) {
        this.p2pSessionOpenTime = p2pSessionOpenTime;
    }

    public void setPadGarnetorPhysicalConnection(final long padGarnetorPhysicalConnection) {
        this.padGarnetorPhysicalConnection = padGarnetorPhysicalConnection;
    }

    public void setPairTime(final long pairTime) {
        this.pairTime = pairTime;
    }

    public void setPcManagerVersion(final String pcManagerVersion) {
        this.pcManagerVersion = pcManagerVersion;
    }

    public void setPcModelName(final String pcModelName) {
        this.pcModelName = pcModelName;
    }

    public void setResolutionNegotiationTime(final long resolutionNegotiationTime) {
        this.resolutionNegotiationTime = resolutionNegotiationTime;
    }

    /**
     * reportResult passes its failReason here; CONNECT_SUCCESS (0) counts as success in
     * BdReportUtil.report.
     */
    public void setResult(final int result) {
        this.result = result;
    }

    public void setResultType(final int resultType) {
        this.resultType = resultType;
    }

    public void setSyraTec(final int syraTec) {
        this.syraTec = syraTec;
    }

    public void setStartMode(final String startMode) {
        this.startMode = startMode;
    }

    /**
     * report rewrites a successful NORMAL start with no pairing to HALF_CONNECT's id through this
     * setter before the entry is sent.
     */
    public void setStartReason(final int startReason) {
        this.startReason = startReason;
    }

    @Override
    public Optional<String> toBdReportStr() {
        return JsonUtil.toJson(this);
    }

    /**
     * 接入设备类型.
     */
    public enum ConnectTypeEnum {
        /**
         * 通过USB接入.
         */
        USB("pcPadUsb"),

        /**
         * 通过无线接入.
         */
        WIRELESS("pcPadWireless"),

        /**
         * 通过HiPlay接入.
         */
        GARNETOR("pcPadGarnetor");

        /**
         * Stores the raw value that typeOf compares against.
         */
        private ConnectTypeEnum(final String type) {
            this.type = type;
        }

        /**
         * 接入类型值
         */
        private String type;

        /**
         * 根据类型值获取对应枚举类
         *
         * @param type 待寻找值
         * @return 对应枚举值, 找不到为WIRELESS
         */
        public static ConnectTypeEnum typeOf(final String type) {
            // Matching is exact and case-sensitive, and equals is called on the constant's value,
            // so a null type does not throw. Example: "pcPadGarnetor" gives GARNETOR, while
            // "pcpadusb" or null logs an error and falls back to WIRELESS.
            for (ConnectTypeEnum connectTypeEnum : values()) {
                if (connectTypeEnum.type.equals(type)) {
                    return connectTypeEnum;
                }
            }
            Log.e(TAG, SinkLogHelper.concatStrings("Can't find any connectType by typeCode: ", type));
            return WIRELESS;
        }
    }

    /**
     * 帐号类型 -1未登录 1同一账号 2跨账号.
     */
    public enum AccountTypeEnum {
        /**
         * 未登录状态.
         */
        NO_ACCOUNT(-1),


        /**
         * 同账号登录状态.
         */
        SAME_ACCOUNT(1),

        /**
         * 异账号登录状态.
         */
        ASYNC_ACCOUNT(2);


        /**
         * 帐号类型枚举值
         */
        private int typeCode;

        private AccountTypeEnum(final int typeCode) {
            this.typeCode = typeCode;
        }

        /**
         * 根据类型码获取对应枚举类
         *
         * @param typeCode 待寻找值
         * @return 枚举类, 找不到为ASYNC_ACCOUNT
         */
        public static AccountTypeEnum valueOf(final int typeCode) {
            // Overloads the enum's built-in valueOf(String) with an int lookup. Example: 1 gives
            // SAME_ACCOUNT, -1 gives NO_ACCOUNT, and 0 logs an error and falls back to
            // ASYNC_ACCOUNT.
            for (AccountTypeEnum accountTypeEnum : values()) {
                if (accountTypeEnum.typeCode == typeCode) {
                    return accountTypeEnum;
                }
            }
            Log.e(TAG, TextHelper.concatStringInt("Can't find any account type by typeCode: ", typeCode));
            return ASYNC_ACCOUNT;
        }

        /**
         * Returns the numeric code, the inverse of valueOf(int).
         */
        public int getType() {
            return typeCode;
        }
    }

    /**
     * bd上报耗时的枚举值
     */
    public enum ConsumeTimeEnum {
        /**
         * pad-HiPlay物理链路时延记录.
         */
        PAD_GARNETOR_PHYSICAL_CONNECTION("padGarnetorPhysicalConnection"),

        /**
         * 配对时延记录.
         */
        PAIR_TIME("pairTime"),

        /**
         * 鉴权耗时记录.
         */
        AUTH_CONSUME_TIME("authConsumeTime"),

        /**
         * 蓝牙会话创建时延记录.
         */
        BR_SESSION_OPEN_TIME("brSessionOpenTime"),

        /**
         * p2p链路创建时延记录.
         */
        P2P_SESSION_OPEN_TIME("p2pSessionOpenTime"),

        /**
         * 分辨率协商耗时记录.
         */
        RESOLUTION_NEGOTIATION_TIME("resolutionNegotiationTime"),

        /**
         * msdp框架初始化时延.
         */
        INIT_MSDP_TIME("initMsdpTime"),

        /**
         * DMSDP链路就绪时延.
         */
        DMSDP_CONNECT_TIME("dmsdpConnectTime"),

        /**
         * HiSight链路就绪时延.
         */
        HISIGHT_CONNECT_TIME("hisightConnectTime"),

        /**
         * HiSight投影时延.
         */
        HISIGHT_PROJECT_TIME("hisightProjectTime"),

        /**
         * 退出动画消失时延.
         */
        ANIMATION_DISAPPEAR_TIME("animationDisappearTime"),

        /**
         * 总耗时记录.
         */
        ALL_CONSUME_TIME("allConsumeTime");

        /**
         * Spelled exactly like the matching long field of this class, and used as the key when
         * reading received durations.
         */
        private String jsonKey;

        /**
         * One counter per constant for the life of the process, shared by every report: markStart
         * and markEnd write its startTime and endTime, and report reads its elapsed value.
         */
        private DurationCounter timeInfo;

        /**
         * Constants are built once when the enum is initialized, so a counter carries its marks
         * from one attempt to the next unless it is reset.
         */
        ConsumeTimeEnum(final String jsonKey) {
            this.jsonKey = jsonKey;
            this.timeInfo = new DurationCounter();
        }

        public String getJsonKey() {
            return jsonKey;
        }

        public DurationCounter getTimeInfo() {
            return timeInfo;
        }
    }

}
