/*
 * Describes the connection report table. StageFormEnum maps each connection stage, given as a
 * stage code and status, to the stage id reported for it, and the constructor registers which
 * fields go out for each stage code. RadarTableBase drives reporting: setStageResult calls
 * getStageId here to build the form id, and report looks up the field list registered under a
 * stage code. reportConnectError turns a raw error code into a subsystem-offset code and passes
 * it, with its stage, to the shared RadarTableManager instance.
 */
package com.huawei.pcassistant.common.util.radar;

import com.huawei.android.emcom.HwErrorCodeParseUtil;

import java.util.Arrays;

/**
 * 连接模块业务表（id-20700）
 *
 * @className: ConnectCommonTable
 */

public final class ConnectCommonTable extends RadarTableBase {
    /**
     * One RadarTableManager instance shared by every ConnectCommonTable; reportConnectError sends
     * error codes through it.
     */
    public static final RadarTableManager radarReporter = RadarTableManager.InstanceHolder.INSTANCE;

    /**
     * 建链阶段枚举
     */
    public enum StageFormEnum {
        /**
         * 多个阶段的从未开始状态
         */
        INVALID(-1, -1, -1),

        /**
         * 主动端建链开始阶段
         **/
        PROACTIVE_CONNECT_START(1, 1, 0),

        /**
         * 主动端建链开始建链阶段
         **/
        PROACTIVE_CONNECT_CONN_START(2, 1, 1),

        /**
         * 主动端建链阶段-邻近设备是否可连接,即是否可以进行寻呼建立ACL链路
         **/
        PROACTIVE_CONNECT_CONN_ACL_PAGING(3, 1, 1),

        /**
         * 主动端建链阶段-ACL链路是否已经寻呼成功
         **/
        PROACTIVE_CONNECT_CONN_ACL_PAGED(4, 1, 1),

        /**
         * 主动端建链阶段-和对端进行配对鉴权
         **/
        PROACTIVE_CONNECT_CONN_AUTH(5, 1, 1),

        /**
         * 主动端建链阶段-ACL链路加密
         **/
        PROACTIVE_CONNECT_CONN_ENCRYP(6, 1, 1),

        /**
         * 主动端建链阶段-为SDP搜索服务准备L2CAP链路
         **/
        PROACTIVE_CONNECT_CONN_L2CAP_FOR_SDP(7, 1, 1),

        /**
         * 主动端建链阶段-搜索SDP服务
         **/
        PROACTIVE_CONNECT_CONN_SDP_SEARCH(8, 1, 1),

        /**
         * 主动端建链阶段 - 为rfcomm服务准备L2cap链路
         **/
        PROACTIVE_CONNECT_CONN_L2CAP_FOR_RFCOMM(9, 1, 1),

        /**
         * 主动端建链阶段 - 创建rfcomm链路
         **/
        PROACTIVE_CONNECT_CONN_RFCOMM(10, 1, 1),

        /**
         * 主动端建链阶段 - 主动端建链结束
         **/
        PROACTIVE_CONNECT_CONN_COMPLETED(11, 1, 1),

        /**
         * 主动端建链套接字通道建立完成阶段 - 主动端建链结束
         **/
        PROACTIVE_CONNECT_SOCKET_CONN_COMPLETED(12, 1, 10),

        /**
         * 被动端建链开始阶段
         **/
        PEER_CONNECT_START(20, 1, 20),

        /**
         * 被动端建链结束阶段
         **/
        PEER_CONNECT_END(30, 1, 30),

        /**
         * P2P GC模式连接
         */
        P2P_GC_START(40, 1, 40),

        /**
         * P2P建链角色决策阶段持续流程
         */
        P2P_GC_START_ROLE_CREATE(41, 1, 41),

        /**
         * P2P 建链结果等待阶段
         */
        P2P_GC_WAIT_GC_CONNECT_RESULT(42, 1, 42),

        /**
         * P2P GC模式连接结束
         */
        P2P_GC_END(43, 1, 43);

        /**
         * Value reported as the stage part of the form id; several stages share one, for example 1
         * for stages 2 through 11.
         */
        private int stageId;

        /**
         * Stage code; no two entries share one, so it also serves as the key of formFieldMap.
         */
        private int stage;

        /**
         * Status code; every entry except INVALID uses 1, so a lookup with any other status falls
         * through to INVALID.
         */
        private int status;

        /**
         * 构造函数
         *
         * @param stage 阶段码
         * @param status 状态码
         * @param stageId id码
         * @see stage
         * @see status
         * @see stageId
         */
        StageFormEnum(int stage, int status, int stageId) {
            // Arguments come in the order stage, status, stageId, so
            // PROACTIVE_CONNECT_SOCKET_CONN_COMPLETED(12, 1, 10) has stage 12 and stage id 10.
            this.stage = stage;
            this.status = status;
            this.stageId = stageId;
        }

        public static int getStageId(StageFormEnum stage) {
            return stage.stageId;
        }

        public static int getStage(StageFormEnum stage) {
            return stage.stage;
        }

        public static int getStatus(StageFormEnum stage) {
            return stage.status;
        }
    }

    /**
     * 错误码转换
     *
     * @param stage 阶段码
     * @param errCode 错误码
     * @param errCodeOffset 错误码偏移量
     */
    public static void reportConnectError(int stage, int errCode, int errCodeOffset) {
        // The offset comes from the library, given this app's subsystem id and the caller's offset
        // value.
        int offset = HwErrorCodeParseUtil.getErrorCodeOffset(
            HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), errCodeOffset);
        // The sign of errCode is dropped before the offset is added, so -5 and 5 give the same
        // reported code.
        int realErrorCode = Math.abs(errCode) + offset;
        radarReporter.setErrorCode(stage, realErrorCode);
    }

    /**
     * Each instance calls init first, which starts its own handler thread and stores orgPkg and
     * biz; that thread runs until deInit.
     */
    public ConnectCommonTable() {
        init();
        // 业务ID列表
        putValue("bizScene", 1);

        // bizScene, bizStage and hostPkg are listed in commonFields, so they go into every report
        // from this table.
        putValue("bizStage", 1);

        // 依赖软件包
        putValue("hostPkg", "com.huawei.pcassistant");

        // 主动端建链开始阶段
        formFieldMap.put(StageFormEnum.PROACTIVE_CONNECT_START.stage,
            Arrays.asList("toCallPkg", "chType", "errorCode", "peerBtMac", "uuid"));

        // 主动端建链开始建链阶段
        formFieldMap.put(StageFormEnum.PROACTIVE_CONNECT_CONN_START.stage,
            Arrays.asList("toCallPkg", "chType", "errorCode"));

        // 主动端建链阶段-邻近设备是否可连接,即是否可以进行寻呼建立ACL链路,
        formFieldMap.put(StageFormEnum.PROACTIVE_CONNECT_CONN_ACL_PAGING.stage,
            Arrays.asList("toCallPkg", "chType", "errorCode"));

        // 主动端建链阶段-ACL链路是否已经寻呼成功,
        formFieldMap.put(StageFormEnum.PROACTIVE_CONNECT_CONN_ACL_PAGED.stage,
            Arrays.asList("toCallPkg", "chType", "errorCode"));

        // 主动端建链阶段-和对端进行配对鉴权,
        formFieldMap.put(StageFormEnum.PROACTIVE_CONNECT_CONN_AUTH.stage,
            Arrays.asList("toCallPkg", "chType", "errorCode"));

        // 主动端建链阶段-ACL链路加密
        formFieldMap.put(StageFormEnum.PROACTIVE_CONNECT_CONN_ENCRYP.stage,
            Arrays.asList("toCallPkg", "chType", "errorCode"));

        // 主动端建链阶段-为SDP搜索服务准备L2CAP链路
        formFieldMap.put(StageFormEnum.PROACTIVE_CONNECT_CONN_L2CAP_FOR_SDP.stage,
            Arrays.asList("toCallPkg", "chType", "errorCode"));

        // 主动端建链阶段-搜索SDP服务
        formFieldMap.put(StageFormEnum.PROACTIVE_CONNECT_CONN_SDP_SEARCH.stage,
            Arrays.asList("toCallPkg", "chType", "errorCode"));

        // 主动端建链阶段-为rfcomm服务准备L2cap链路
        formFieldMap.put(StageFormEnum.PROACTIVE_CONNECT_CONN_L2CAP_FOR_RFCOMM.stage,
            Arrays.asList("toCallPkg", "chType", "errorCode"));

        // 主动端建链阶段-创建rfcomm链路
        formFieldMap.put(StageFormEnum.PROACTIVE_CONNECT_CONN_RFCOMM.stage,
            Arrays.asList("toCallPkg", "chType", "errorCode"));

        // 主动端建链阶段-创建蓝牙链路完成
        formFieldMap.put(StageFormEnum.PROACTIVE_CONNECT_CONN_COMPLETED.stage,
            Arrays.asList("toCallPkg", "chType", "errorCode"));

        // 主动端建链套接字通道建立完成阶段
        formFieldMap.put(StageFormEnum.PROACTIVE_CONNECT_SOCKET_CONN_COMPLETED.stage,
            Arrays.asList("toCallPkg", "chType", "errorCode"));

        // P2P GC角色建链开始
        formFieldMap.put(StageFormEnum.P2P_GC_START.stage,
            Arrays.asList("toCallPkg", "chType", "peerWifiMac", "errorCode", "peerPort"));

        // P2P GC GO角色确定完成，阶段结束
        formFieldMap.put(StageFormEnum.P2P_GC_START_ROLE_CREATE.stage,
            Arrays.asList("toCallPkg", "chType", "localAddr", "errorCode", "errorCode", "peerWifiMac", "reqRole",
                "peerPort", "peerIp"));

        // P2P 建链结果等待阶段
        formFieldMap.put(StageFormEnum.P2P_GC_WAIT_GC_CONNECT_RESULT.stage,
            Arrays.asList("toCallPkg", "chType", "reqRole"));

        // P2P GC建链结束
        formFieldMap.put(StageFormEnum.P2P_GC_END.stage,
            Arrays.asList("toCallPkg", "chType", "localAddr", "localWifiMac", "peerWifiMac", "errorCode", "peerPort"));
    }

    /**
     * Base number of the form id; setStageResult multiplies it by 1000.
     */
    @Override
    public final int getFormId() {
        return FormId.CONNECT_COMMON_TABLE_ID.getFormId();
    }

    @Override
    public final int getStageId(int stage, int status) {
        // Scans entries in declaration order and takes the first whose stage and status match;
        // StageFormFilter type 0 reads them as this enum. For stage 3 with status 1 this finds
        // PROACTIVE_CONNECT_CONN_ACL_PAGING and returns 1, giving form id 20700001. Stage 3 with
        // status 0 finds nothing and yields INVALID's -1, which makes setStageResult return false.
        StageFormEnum resultStage = (StageFormEnum) Arrays.stream(StageFormEnum.values())
            .filter(new StageFormFilter(stage, status, 0)).findFirst().orElse(StageFormEnum.INVALID);
        return StageFormEnum.getStageId(resultStage);
    }
}
