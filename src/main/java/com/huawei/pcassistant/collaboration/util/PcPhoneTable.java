/*
 * Describes the radar report form for the PC-phone link: which fields each stage record carries,
 * and how a stage and status pair becomes the stage id used as a key. The constructor runs the
 * base class's init, sets bizScene to 1, then fills formFieldMap from stage id to field-name list.
 * getStageId resolves pairs through StageFormEnum, toNewStage maps one stage numbering onto
 * another, and getFormId names this table's form.
 */
package com.huawei.pcassistant.collaboration.util;

import com.huawei.pcassistant.common.util.radar.FormId;
import com.huawei.pcassistant.common.util.radar.RadarTableBase;

import java.util.Arrays;

public final class PcPhoneTable extends RadarTableBase {
    public PcPhoneTable() {
        // Called first so the base class is set up before any value or field list is added.
        init();
        putValue("bizScene", 1);

        // Keys match StageFormEnum stage ids, and each list names the fields recorded for that
        // stage; stages 10 and 11 share the same three fields.
        formFieldMap.put(10, Arrays.asList("biz", "bizState", "bizStage"));
        formFieldMap.put(11, Arrays.asList("biz", "bizState", "bizStage"));
        formFieldMap.put(12, Arrays.asList("bizStage"));
        formFieldMap.put(13, Arrays.asList("bizStage"));
        formFieldMap.put(14, Arrays.asList("bizStage", "bizState"));
        formFieldMap.put(15, Arrays.asList("biz", "bizState", "bizStage", "triggerMode"));
        formFieldMap.put(16, Arrays.asList("bizStage"));
        formFieldMap.put(20, Arrays.asList("toCallPkg", "peerBtMac", "bizStage", "localDevType", "localUdid", "localBtMac", "peerDevType"));
        formFieldMap.put(30, Arrays.asList("peerBtMac", "triggerMode", "commServ", "bizStage", "channelId"));
        formFieldMap.put(28, Arrays.asList("bizStage", "errorCode", "bizState"));
        formFieldMap.put(29, Arrays.asList("bizStage", "errorCode", "bizState"));
        formFieldMap.put(40, Arrays.asList("peerBtMac", "toCallPkg", "bizStage", "isTrust"));
        formFieldMap.put(49, Arrays.asList("peerBtMac", "bizStage", "errorCode", "isTrust", "bizState"));
        formFieldMap.put(50, Arrays.asList("peerBtMac", "bizStage", "isTrust"));
        // PAKE 认证流程埋点
        formFieldMap.put(60, Arrays.asList("selfAuthId", "bizStage", "isTrust"));
        formFieldMap.put(69, Arrays.asList("selfAuthId", "bizStage", "errorCode", "isTrust", "bizState"));
        // 会话建立流程埋点
        formFieldMap.put(80, Arrays.asList("peerBtMac", "bizStage"));
        formFieldMap.put(88, Arrays.asList("peerBtMac", "bizStage", "errorCode", "bizState"));
        formFieldMap.put(89, Arrays.asList("peerBtMac", "bizStage", "errorCode", "bizState"));
        formFieldMap.put(90, Arrays.asList("bizStage", "localSessName", "peerSessName"));
        formFieldMap.put(99, Arrays.asList("bizStage", "errorCode", "bizState"));
        formFieldMap.put(100, Arrays.asList("bizStage"));
        formFieldMap.put(101, Arrays.asList("bizStage", "triggerMode"));
        formFieldMap.put(102, Arrays.asList("bizStage"));
        formFieldMap.put(103, Arrays.asList("bizStage"));
        formFieldMap.put(104, Arrays.asList("bizStage"));
        formFieldMap.put(105, Arrays.asList("bizStage"));
        formFieldMap.put(108, Arrays.asList("bizStage", "errorCode", "bizState"));
        formFieldMap.put(110, Arrays.asList("bizStage", "peerVer", "peerUdid"));
        formFieldMap.put(109, Arrays.asList("bizStage", "errorCode", "bizState"));

        formFieldMap.put(140, Arrays.asList( "chPort", "toCallPkg", "bizStage"));
        formFieldMap.put(141, Arrays.asList( "chPort", "toCallPkg", "bizStage"));
        formFieldMap.put(149, Arrays.asList( "chPort", "errorCode", "bizStage", "bizState"));
        formFieldMap.put(150, Arrays.asList( "chPort", "bizStage"));

        formFieldMap.put(160, Arrays.asList("bizState", "bizStage"));

        // Only stage 200 lists bizScene and duration, so only this record names the scene value
        // set above.
        formFieldMap.put(200, Arrays.asList("bizScene", "bizState", "bizStage", "duration", "errorCode"));
    }

    @Override
    public final int getStageId(int stage, int form) {
        // Scans constants in declaration order and keeps the first whose stage and status equal
        // the arguments; the form parameter is compared to status. For example (60, 0) gives
        // PAKE_AUTH_START and id 60, (60, 1) gives PAKE_AUTH_END and id 70, (200, 1) gives 201,
        // and (20, 1) matches nothing, so INVALID yields -1.
        StageFormEnum stageFormEnum =
                Arrays.stream(StageFormEnum.values())
                        .filter(stageForm -> StageFormEnum.getStage(stageForm) == stage && StageFormEnum.getStatus(stageForm) == form)
                        .findFirst()
                        .orElse(StageFormEnum.INVALID);
        return StageFormEnum.getStageId(stageFormEnum);
    }

    public static enum StageFormEnum {
        /**
         * Fallback with all three values -1; as the first constant it is also what the pair (-1,
         * -1) matches directly.
         */
        INVALID(-1, -1, -1),

        CLICK_PC_BUTTON_START(10, 0, 10),

        SERVICE_COMMAND(11, 0, 11),

        INIT_END(12, 1, 12),

        GARNETOR_INIT_END(13, 1, 13),

        CLICK_CANCEL_BUTTON_END(14, 1, 14),

        PC_SERVICE_COMMAND(15, 0, 15),

        PC_SERVICE_COMMAND_END(16, 1, 16),

        BR_SOCKET_CONNECT_START(20, 0, 20),

        // 建立失败
        BR_SOCKET_DISCONNECT_FAIL_END(28, 1, 28),
        RECEIVE_FIRST_SIGNAL_FAIL_END(29, 1, 29),
        // 建立成功
        RECEIVE_FIRST_SIGNAL_END(30, 1, 30),

        // 设备认证
        DEVICE_AUTH_START(40, 0, 40),

        DEVICE_AUTH_FAIL_END(49, 1, 49),

        DEVICE_AUTH_END(50, 1, 50),

        // PAKE认证
        PAKE_AUTH_START(60, 0, 60),

        PAKE_AUTH_FAIL_END(69, 1, 69),

        /**
         * Shares stage 60 with PAKE_AUTH_START and differs only by status 1, so stage number alone
         * cannot pick out its id 70.
         */
        PAKE_AUTH_END(60, 1, 70),

        // 蓝牙会话
        BT_SESSION_START(80, 0, 80),

        BT_SESSION_FAIL_END(88, 1, 88),

        BT_SESSION_TIMEOUT_END(89, 1, 89),

        BT_SESSION_FINISH_END(90, 1, 90),

        VERSION_QUERY_REQUEST_ERROR(99, 1, 99),

        VERSION_QUERY_REQUEST_START(100, 0, 100),

        GARNETOR_SIGNAL(101, 0, 101),

        VERSION_QUERY_RESPONSE_START(102, 1, 102),

        STOP_SHARE_SCREEN_END(103, 0, 103),

        // 处理屏幕宽，高
        WIDTH_AND_HEIGHT_START(104, 1, 104),

        WIDTH_AND_HEIGHT_END(105, 0, 105),

        GARNETOR_REQUEST_REPLAY_FAIL_ERROR(108, 1, 108),

        STS_SECOND_FAIL_END(109, 1, 109),

        SIGNAL_FINISH_END(110, 1, 110),

        INIT_MSDP_START(140, 0, 140),

        INIT_MSDP_NOSOFTBUS_START(141, 0, 141),

        MSDP_CONNECT_FAIL_END(149, 1, 149),

        MSDP_CONNECT_FINISH_END(150, 1, 150),

        SCREEN_FINISH_END(160, 1, 160),

        THERMAL_DISCONNECT_START(200, 0, 200),

        /**
         * Likewise reuses its start's stage 200 and is told apart by status 1, giving id 201.
         */
        THERMAL_DISCONNECT_END(200, 1, 201);

        /**
         * stage and status together form the lookup key in getStageId; stageId is the value
         * returned, and it equals stage for most constants.
         */
        private int stage;

        private int status;

        private int stageId;

        private StageFormEnum(int stage, int status, int stageId) {
            this.stage = stage;
            this.status = status;
            this.stageId = stageId;
        }

        /**
         * These static accessors take the constant as an argument, so passing null throws
         * NullPointerException.
         */
        public static int getStage(StageFormEnum stageFormEnum) {
            return stageFormEnum.stage;
        }

        public static int getStageId(StageFormEnum stageFormEnum) {
            return stageFormEnum.stageId;
        }

        public static int getStatus(StageFormEnum stageFormEnum) {
            return stageFormEnum.status;
        }
    }

    /**
     * Plain renumbering: 1 stays 1, 2 and 3 swap, 4 becomes 6, 5 becomes 4, 7 becomes 5 and 8
     * becomes 7. Any other value, including 6, 0 and negatives, is returned unchanged, so inputs 4
     * and 6 both give 6.
     */
    public static int toNewStage(int stage) {
        switch (stage) {
            case 1: {
                return 1;
            }
            case 2: {
                return 3;
            }
            case 3: {
                return 2;
            }
            case 4: {
                return 6;
            }
            case 5: {
                return 4;
            }
            case 7: {
                return 5;
            }
            case 8: {
                return 7;
            }
            default: {
                return stage;
            }
        }
    }

    @Override
    public final int getFormId() {
        return FormId.PC_PHONE_TABLE_ID.getFormId();
    }
}
