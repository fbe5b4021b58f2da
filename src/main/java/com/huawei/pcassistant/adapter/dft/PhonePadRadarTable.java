/*
 * Builds the phone-pad radar form with the same parts as PcPadRadarTable: per-stage field lists in
 * the constructor, a StageFormEnum of (stage, status, stageId) rows, and a getStageId that picks
 * the first row StageFormPredicate accepts. It adds stage 200 with its own field list and holds
 * one shared StageTransitionMap.
 */
package com.huawei.pcassistant.adapter.dft;

import com.huawei.pcassistant.common.util.radar.FormId;

import java.util.Arrays;

public final class PhonePadRadarTable extends DftRadarTable {
    /**
     * One static map for the whole class, created when the class initializes. Its entries are
     * fixed by the StageTransitionMap constructor.
     */
    public static final StageTransitionMap stageTransitionMap = new StageTransitionMap();

    public PhonePadRadarTable() {
        formFieldMap.put(1, Arrays.asList("biz", "bizState", "localUdid", "localBtMac",
                "localDevType", "peerDevType"));
        // Stage 2 here also records URI, peerIp and errorCode besides the fields PcPadRadarTable
        // lists for its stage 2.
        formFieldMap.put(2, Arrays.asList("URI", "commServ", "triggerMode",
                "peerVer", "peerDevId", "peerBtMac", "peerIp", "netId", "errorCode", "toCallPkg"));
        formFieldMap.put(3, Arrays.asList("peerBtMac", "commServ", "triggerMode", "peerVer",
                "peerDevId", "peerUdid", "peerIp", "netId", "errorCode"));
        formFieldMap.put(4, Arrays.asList("toCallPkg", "errorCode"));
        formFieldMap.put(5, Arrays.asList("netId", "toCallPkg", "localSessName", "errorCode"));
        formFieldMap.put(6, Arrays.asList("toCallPkg", "errorCode"));
        formFieldMap.put(7, Arrays.asList("bizState", "errorCode"));
        // Stage 200 lies outside the 1 to 7 run and also records duration. Its StageFormEnum rows
        // carry ids 200 and 201.
        formFieldMap.put(200, Arrays.asList("bizState", "errorCode", "duration"));
    }

    @Override
    public int getStageId(int stage, int status) {
        // Passes 1 as the third StageFormPredicate argument, where PcPadRadarTable passes 0. A
        // pair no row accepts ends at INVALID and gives -1.
        return StageFormEnum.getStageId((StageFormEnum) Arrays.stream(StageFormEnum.values())
                .filter(new StageFormPredicate(stage, status, 1))
                .findFirst().orElse(StageFormEnum.INVALID));
    }

    @Override
    public int getFormId() {
        return FormId.PHONE_PAD_TABLE_ID.getFormId();
    }

    /**
     * Stages 1 and 7 have only a status-1 row, while stages 2 to 6 and 200 have both. Ids run from
     * 1 to 12 in order, then 200 and 201. For example, DEVICE_AUTH_END is (4, 1) with id 7,
     * whereas the same name has id 5 in PcPadRadarTable, so ids apply only within one form.
     */
    public enum StageFormEnum {
        INVALID(-1, -1, -1),
        ASSOCIATE_INIT_END(1, 1, 1),
        START_MIDDLE_MESSAGE_START(2, 0, 2),
        START_MIDDLE_MESSAGE_END(2, 1, 3),
        BR_CONNECT_AND_FIRST_MESSAGE_START(3, 0, 4),
        BR_CONNECT_AND_FIRST_MESSAGE_END(3, 1, 5),
        DEVICE_AUTH_START(4, 0, 6),
        DEVICE_AUTH_END(4, 1, 7),
        DATA_CONNECT_START(5, 0, 8),
        DATA_CONNECT_END(5, 1, 9),
        START_DMSDP_AND_CAST_START(6, 0, 10),
        START_DMSDP_AND_CAST_END(6, 1, 11),
        RADAR_END_END(7, 1, 12),
        ABNORMAL_DISCONNECT_START(200, 0, 200),
        ABNORMAL_DISCONNECT_END(200, 1, 201);

        private int stage;
        private int status;
        private int stageId;

        StageFormEnum(int stage, int status, int stageId) {
            this.stage = stage;
            this.status = status;
            this.stageId = stageId;
        }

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
