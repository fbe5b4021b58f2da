/*
 * Describes one radar form. The constructor lists the field names recorded at each stage 1 to 7 in
 * the inherited formFieldMap. getStageId turns a stage and status pair into a stage id by scanning
 * StageFormEnum, and getFormId identifies the form as PC_PAD_TABLE_ID.
 */
package com.huawei.pcassistant.adapter.dft;

import com.huawei.pcassistant.common.util.radar.FormId;

import java.util.Arrays;

/**
 * 发现连接业务雷达阶段id映射表，用于查询阶段id
 */
public final class PcPadRadarTable extends DftRadarTable {
    public PcPadRadarTable() {
        formFieldMap.put(1, Arrays.asList("biz", "bizState", "localUdid",
                "localBtMac", "localDevType", "peerDevType"));
        formFieldMap.put(2, Arrays.asList("peerBtMac", "commServ", "triggerMode",
                "peerVer", "peerDevId", "netId", "toCallPkg"));
        formFieldMap.put(3, Arrays.asList("toCallPkg", "errorCode"));
        formFieldMap.put(4, Arrays.asList("localSessName", "netId", "toCallPkg", "errorCode"));
        formFieldMap.put(5, Arrays.asList("netId", "toCallPkg", "localSessName"));
        formFieldMap.put(6, Arrays.asList("toCallPkg", "errorCode"));
        formFieldMap.put(7, Arrays.asList("bizState", "errorCode"));
    }

    @Override
    public int getStageId(int stage, int status) {
        // Takes the first constant in declaration order that StageFormPredicate accepts. When none
        // is accepted, the result is INVALID, giving -1.
        return StageFormEnum.getStageId((StageFormEnum) Arrays.stream(StageFormEnum.values())
                .filter(new StageFormPredicate(stage, status, 0))
                .findFirst().orElse(StageFormEnum.INVALID));
    }

    @Override
    public int getFormId() {
        return FormId.PC_PAD_TABLE_ID.getFormId();
    }

    /**
     * Each row is (stage, status, stageId). Stages 1, 4 and 7 have only a status-1 row, while
     * stages 2, 3, 5 and 6 have rows for status 0 and 1. Stage ids run from 1 to 11 in declaration
     * order; for example, DEVICE_AUTH_END is stage 3, status 1, id 5.
     */
    public enum StageFormEnum {
        INVALID(-1, -1, -1),
        ASSOCIATE_INIT_END(1, 1, 1),
        BR_CONNECT_AND_FIRST_MESSAGE_START(2, 0, 2),
        BR_CONNECT_AND_FIRST_MESSAGE_END(2, 1, 3),
        DEVICE_AUTH_START(3, 0, 4),
        DEVICE_AUTH_END(3, 1, 5),
        PC_RECONNECT_START(4, 1, 6),
        DATA_CONNECT_START(5, 0, 7),
        DATA_CONNECT_END(5, 1, 8),
        START_DMSDP_AND_CAST_START(6, 0, 9),
        START_DMSDP_AND_CAST_END(6, 1, 10),
        RADAR_END_END(7, 1, 11);

        private int stage;
        private int status;
        private int stageId;

        StageFormEnum(int stage, int status, int stageId) {
            this.stage = stage;
            this.status = status;
            this.stageId = stageId;
        }

        /**
         * These static accessors take the constant as an argument, so passing null throws
         * NullPointerException.
         */
        public static int getStage(StageFormEnum stageEnum) {
            return stageEnum.stage;
        }

        public static int getStatus(StageFormEnum stageEnum) {
            return stageEnum.status;
        }

        public static int getStageId(StageFormEnum stageEnum) {
            return stageEnum.stageId;
        }
    }
}
