/*
 * Describes the security report table. Each StageFormEnum entry pairs a stage code for PAKE, STS
 * or the trust circle with status 0 for start or 1 for end, and names the stage id reported for
 * that pair. The constructor registers one field list per stage code, and getStageId resolves a
 * stage and status through StageFormFilter with table type 1.
 */
package com.huawei.pcassistant.common.util.radar;

import java.util.Arrays;

/**
 * 安全模块业务表（id-20701）
 *
 * @className: SecurityCommonTable
 */

public final class SecurityCommonTable extends RadarTableBase {
    public static final RadarTableManager radarReporter = RadarTableManager.InstanceHolder.INSTANCE;

    /**
     * 阶段码枚举
     * 阶段码:安全模块使用阶段码区分不同调用阶段
     * status:安全模块使用status区分调用开始与结束
     * stageId:安全模块使用stageId表示具体调用方法
     */
    public enum StageFormEnum {
        /**
         * 多个阶段的从未开始状态
         */
        INVALID(-1, -1, -1),

        /**
         * PAKE开始阶段
         **/
        PAKE_START(1, 0, 0),

        /**
         * PAKE结束阶段
         **/
        PAKE_END(1, 1, 1),

        /**
         * STS开始阶段
         **/
        STS_START(2, 0, 2),

        /**
         * STS结束阶段
         **/
        STS_END(2, 1, 3),

        /**
         * 可信圈开始阶段
         **/
        TRUST_CIRCLE_START(3, 0, 10),

        /**
         * 可信圈结束阶段
         **/
        TRUST_CIRCLE_END(3, 1, 11);

        /**
         * Reported as the stage part of the form id: 0 to 3 for PAKE and STS, 10 and 11 for the
         * trust circle.
         */
        private int stageId;

        private int stage;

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
     * START and END of a stage share a stage code, so the single list put under PAKE_START.stage
     * serves both; init runs first to start the handler thread.
     */
    public SecurityCommonTable() {
        init();
        // 业务ID列表
        putValue("bizScene", 1);
        putValue("bizStage", 1);
        // 依赖软件包
        putValue("hostPkg", "com.huawei.pcassistant");
        // PAKE阶段
        formFieldMap.put(StageFormEnum.PAKE_START.stage,
            Arrays.asList("localAddr", "peerAddr", "errorCode", "isFirst", "groupName"));

        // STS阶段
        formFieldMap.put(StageFormEnum.STS_START.stage,
            Arrays.asList("localAddr", "peerAddr", "errorCode", "isFirst", "groupName"));

        // 可信圈阶段
        formFieldMap.put(StageFormEnum.TRUST_CIRCLE_START.stage,
            Arrays.asList("localAddr", "peerAddr", "errorCode", "isFirst", "groupName"));
    }

    @Override
    public final int getFormId() {
        return FormId.SECURITY_COMMON_TABLE_ID.getFormId();
    }

    @Override
    public final int getStageId(int stage, int status) {
        // Stage 2 with status 1 matches STS_END, giving 3 and form id 20701003; a pair with no
        // entry yields INVALID's -1.
        StageFormEnum resultStage = (StageFormEnum) Arrays.stream(StageFormEnum.values())
            .filter(new StageFormFilter(stage, status, 1)).findFirst().orElse(StageFormEnum.INVALID);
        return StageFormEnum.getStageId(resultStage);
    }
}
