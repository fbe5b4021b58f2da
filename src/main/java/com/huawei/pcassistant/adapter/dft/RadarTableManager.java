/*
 * Drives one radar table at a time in the common RadarTableManager singleton and keeps its id in
 * radarId, where -1 means no table is open. startRecord opens a PC-pad table, advanceStage and
 * reportStageResult record stage starts and ends, and reportStageError closes the table when a
 * code of 2 or 3 arrives or stage 7 is reached. failRadarTable forces the same ending with a
 * computed error code. Most setters write to whichever table radarId names, so startRecord must
 * run before them for each connect attempt.
 */
package com.huawei.pcassistant.adapter.dft;

import android.util.Log;

import com.huawei.android.emcom.HwErrorCodeParseUtil;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.util.radar.DataMaskUtil;
import com.huawei.pcassistant.common.util.radar.FormId;

import util.CommUtils;
import handoff4.PadCommonUtils;

/*
 * 管理接续流程的雷达表上报
 */
public final class RadarTableManager {
    /**
     * -1 marks that no table is open; startRecord sets the id and removeRadarTable resets it.
     */
    public int radarId = -1;

    /**
     * check if report stage error
     *
     * @param id    雷达表格id
     * @param stage 当前阶段
     * @param code  错误码
     */
    public final void reportStageError(int id, int stage, int code) {
        // Codes 2 and 3 end the flow; with any other code the table is closed only at stage 7.
        boolean shouldReport = code == 2 || code == 3;

        // Example: reportStageWithCode(id, 3, 2) ends stage 3 with code 2, then this block sets
        // bizState 1 and bizStage 7 and ends stage 7 with code 2 before the table is removed. At
        // stage 7 the block is skipped, so that stage is not ended twice.
        if (shouldReport && stage != 7) {
            com.huawei.pcassistant.common.util.radar.RadarTableManager manager =
                    com.huawei.pcassistant.common.util.radar.RadarTableManager.InstanceHolder.INSTANCE;
            manager.setField(id, "bizState", 1);
            manager.setField(id, "bizStage", 7);
            manager.reportEndStage(id, 7, code);
        }
        // Removal always targets the table held in radarId, not the id argument.
        if (shouldReport || stage == 7) {
            removeRadarTable();
        }
    }

    /**
     * reportStageWithCode
     *
     * @param id    雷达表格id
     * @param stage 当前阶段
     * @param code  阶段id
     */
    public final void reportStageWithCode(int id, int stage, int code) {
        com.huawei.pcassistant.common.util.radar.RadarTableManager manager =
                com.huawei.pcassistant.common.util.radar.RadarTableManager.InstanceHolder.INSTANCE;
        manager.setField(id, "bizStage", stage);
        manager.reportEndStage(id, stage, code);
        reportStageError(id, stage, code);
    }

    /**
     * advanceStage
     *
     * @param stage 当前阶段
     */
    public final void advanceStage(int stage) {
        int radarTableId = radarId;
        com.huawei.pcassistant.common.util.radar.RadarTableManager manager =
                com.huawei.pcassistant.common.util.radar.RadarTableManager.InstanceHolder.INSTANCE;
        manager.setField(radarTableId, "bizStage", stage);
        manager.reportStartStage(radarTableId, stage);
        // Code 0 never takes the error path, so this removes the table only when stage is 7.
        reportStageError(radarTableId, stage, 0);
    }

    public final synchronized void removeRadarTable() {
        com.huawei.pcassistant.common.util.radar.RadarTableManager manager =
                com.huawei.pcassistant.common.util.radar.RadarTableManager.InstanceHolder.INSTANCE;
        manager.removeTable(radarId);
        // Reset so that failRadarTable and startRecord see that no table is open.
        radarId = -1;
    }

    /**
     * 任务处于失败状态，复位雷达表
     */
    public final synchronized void failRadarTable() {
        int radarTableId = radarId;
        // Stops a second end report once the table is gone, for example after reportStageError
        // removed it.
        if (radarTableId == -1) {
            Log.e("Handoff-RadarTableMgr", "radar table has been removed");
            return;
        }
        com.huawei.pcassistant.common.util.radar.RadarTableManager manager =
                com.huawei.pcassistant.common.util.radar.RadarTableManager.InstanceHolder.INSTANCE;
        // Unlike reportStageError, this path also writes errorCode and always ends stage 7 with
        // code 2.
        manager.setField(radarId, "bizState", 1);
        manager.setField(radarId, "bizStage", 7);
        int code = PadCommonUtils.getErrorCodeWithOffset(
                HwErrorCodeParseUtil.SubSystemInfo.SUBSYS_HWPCASSISTANT.getSubSysId(), 15, -148);
        manager.setField(radarId, "errorCode", code);
        manager.reportEndStage(radarId, 7, 2);

        removeRadarTable();
    }

    /**
     * put 键值对
     */
    public final void putField(String key, Object value) {
        // With no table open, -1 is passed on to the common manager as the table id.
        com.huawei.pcassistant.common.util.radar.RadarTableManager.InstanceHolder.INSTANCE
                .setField(radarId, key, value);
    }

    /**
     * 初始化本机的业务信息
     */
    public final void initLocalInfo(int id, String localDeviceId) {
        com.huawei.pcassistant.common.util.radar.RadarTableManager manager =
                com.huawei.pcassistant.common.util.radar.RadarTableManager.InstanceHolder.INSTANCE;
        manager.setField(id, "localDevType", localDeviceId);
        // The UDID and Bluetooth MAC are masked by DataMaskUtil before they are stored; unlike the
        // other setters, this method writes to the id argument, not radarId.
        manager.setField(id, "localUdid", DataMaskUtil.maskMiddle(CommUtils.getUdid()));
        manager.setField(id, "localBtMac", DataMaskUtil.maskMacAddress(
                CommUtils.getLocalBtMac(OneHopApplication.themeContext)));
    }

    /**
     * reportStageResult
     */
    public final void reportStageResult(int stage, int result) {
        reportStageWithCode(radarId, stage, result);
    }

    /**
     * Opens a new PC-pad radar table for a connect attempt. A table still open is removed first.
     */
    public final synchronized void startRecord() {
        // Removing first keeps at most one table tracked, because overwriting radarId would lose
        // the old table's id.
        if (radarId != -1) {
            removeRadarTable();
        }
        radarId = com.huawei.pcassistant.common.util.radar.RadarTableManager.InstanceHolder.INSTANCE
                .createTable(FormId.PC_PAD_TABLE_ID);
    }

    public final void setScene(int scene) {
        com.huawei.pcassistant.common.util.radar.RadarTableManager.InstanceHolder.INSTANCE
                .setBizScene(radarId, scene);
    }

    /**
     * reportCallPackage
     */
    public final void reportCallPackage() {
        putField("toCallPkg", "com.huawei.nearby");
    }

    public static final class InstanceHolder {
        public static final RadarTableManager INSTANCE = new RadarTableManager();
    }
}
