/*
 * Keeps a registry of radar tables, each stored under a small integer id taken from a queue of
 * free ids from 1 to 100. createTable builds a table for the given FormId, stores it in a
 * concurrent map and returns its id; removeTable deinitialises the table and puts the id back in
 * the queue. Between those two calls, callers pass the id to the field setters and to the start
 * and end stage reports. Each of these first checks that the id maps to a table and only logs an
 * error when it does not. Create and remove are synchronized on the manager, while setters and
 * reports rely on the concurrent map alone.
 */
package com.huawei.pcassistant.common.util.radar;

import android.util.Log;

import app.handoff2.TextHelper;

import com.huawei.pcassistant.adapter.dft.PcPadRadarTable;
import com.huawei.pcassistant.adapter.dft.PhonePadRadarTable;
import com.huawei.pcassistant.collaboration.util.PcPhoneTable;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import util.LogUtils;

public final class RadarTableManager {
    /**
     * Each entry lives from createTable until removeTable, so an id is valid only in that window.
     */
    public ConcurrentHashMap<Integer, RadarTableBase> tables;

    /**
     * Raw queue of Integer ids; it is used first in, first out, with poll taking from the front
     * and offer adding to the back.
     */
    public LinkedList freeIds;

    public RadarTableManager() {
        LogUtils.logInfo(TAG, "table manager init");
        this.tables = new ConcurrentHashMap<>();
        // 雷达表Ids,最小为1，最大设置为100
        this.freeIds = new LinkedList();
        // Ids start at 1 and stop at 100, so at most 100 tables exist at once and -1 can safely
        // signal failure.
        for (int i = 1; i <= 100; i++) {
            this.freeIds.offer(i);
        }
    }

    private static final String TAG = "Handoff-TableManager";

    /**
     * 创建雷达表。
     *
     * @param formId FormId
     * @return RadarTableId
     */
    public final synchronized int createTable(FormId formId) {
        // poll returns null once all 100 ids are in use, which makes creation fail with -1.
        Integer radarTableId = (Integer) this.freeIds.poll();
        if (radarTableId == null) {
            Log.e(TAG, "mQueue is empty, create formId: " + formId + " failure");
            return -1;
        }
        RadarTableBase radarTable;
        switch (formId) {
            case SECURITY_COMMON_TABLE_ID:
                radarTable = new SecurityCommonTable();
                break;
            case CONNECT_COMMON_TABLE_ID:
                radarTable = new ConnectCommonTable();
                break;
            case PHONE_PAD_TABLE_ID:
                radarTable = new PhonePadRadarTable();
                break;
            case PC_PAD_TABLE_ID:
                radarTable = new PcPadRadarTable();
                break;
            case PC_PHONE_TABLE_ID:
                radarTable = new PcPhoneTable();
                break;
            // An unrecognised form id also yields -1, the same value callers see when ids run out.
            default:
                Log.e(TAG, "create form id error, formId not found");
                return -1;
        }
        this.tables.put(radarTableId, radarTable);
        // This runs after the put, because setField ignores ids that are not yet in the map.
        setField(radarTableId, "bizState", 0); // 业务状态默认为0
        LogUtils.logInfo(TAG, "createFormId id " + radarTableId);
        return radarTableId;
    }

    /**
     * 移除雷达表。
     *
     */
    public final synchronized void removeTable(int radarTableId) {
        TextHelper.logDebugStringInt("removeRadarTable id ", radarTableId, TAG);
        if (!this.tables.containsKey(radarTableId)) {
            SinkLogHelper.logErrorWithCode("delete: illegal radarTableId id ", radarTableId, TAG);
            return;
        }
        // deInit runs while the table is still in the map, before the id is released.
        Optional.ofNullable(this.tables.get(radarTableId)).ifPresent(RadarTableBase::deInit);
        this.tables.remove(Integer.valueOf(radarTableId));
        // A freed id joins the back of the queue, so it is reused last. For example, if ids 1 to 3
        // are taken and 1 is removed, the next create gets 4, not 1.
        this.freeIds.offer(radarTableId);
    }

    /**
     * 设置结束阶段雷达属性。
     *
     */
    public final void reportEndStage(int radarTableId, int bizStage, int stageResult) {
        if (this.tables.containsKey(radarTableId)) {
            RadarTableBase radarTableBase = this.tables.get(radarTableId);
            Objects.requireNonNull(radarTableBase);
            // endTime is stamped before the stage result is set, so the end-time fields reported
            // below already carry it.
            radarTableBase.putValue("endTime", System.currentTimeMillis());
            // The end report passes the caller's result with flag 1, while the start report passes
            // 0 and 0. A report is sent only when this returns true.
            boolean success = radarTableBase.setStageResult(bizStage, stageResult, 1);
            if (success) {
                radarTableBase.report(bizStage, radarTableBase.endTimeFields);
            } else {
                Log.e("Handoff-RadarTableBase", "report end stage error");
            }
        } else {
            String reportError = TextHelper.buildFiveParts("Report end stage error, radarTableId: ", radarTableId,
                    " bizStage: ", bizStage, " stageResult: ").append(stageResult).toString();
            Log.e(TAG, reportError);
        }
    }

    /**
     * 设置开始阶段雷达属性。
     *
     */
    public final void reportStartStage(int radarTableId, int bizStage) {
        if (!this.tables.containsKey(radarTableId) || this.tables.get(radarTableId) == null) {
            String reportError = TextHelper.buildFiveParts("Report started stage error, radarTableId: ",
                    radarTableId, " bizStage: ", bizStage, " stageResult: ").append(0).toString();
            Log.e(TAG, reportError);
            return;
        }
        RadarTableBase radarTableBase = this.tables.get(radarTableId);
        Objects.requireNonNull(radarTableBase);
        // startTime is set first for the same reason as endTime in reportEndStage.
        radarTableBase.putValue("startTime", System.currentTimeMillis());
        boolean success = radarTableBase.setStageResult(bizStage, 0, 0);
        if (success) {
            radarTableBase.report(bizStage, radarTableBase.startTimeFields);
        } else {
            Log.e("Handoff-RadarTableBase", "report start stage error");
        }
    }

    public final void setField(int radarTableId, String fieldName, Object value) {
        if (!this.tables.containsKey(radarTableId) || this.tables.get(radarTableId) == null) {
            Log.e(TAG, "set field value table id is error");
            return;
        }
        // Any field name is accepted; the value goes straight to the table's putValue.
        this.tables.get(radarTableId).putValue(fieldName, value);
    }

    /**
     * 业务场景。
     *
     */
    public final void setBizScene(int radarTableId, int bizScene) {
        setField(radarTableId, "bizScene", bizScene);
    }

    /**
     * 业务阶段。
     *
     */
    public final void setBizStage(int radarTableId, int bizStage) {
        setField(radarTableId, "bizStage", bizStage);
    }

    /**
     * 业务通道类型。
     *
     */
    public final void setChType(int radarTableId, ChType chType) {
        // Stores the enum's int value from getChType, not the enum object itself.
        setField(radarTableId, "chType", chType.getChType());
    }

    /**
     * 业务错误码。
     *
     */
    public final void setErrorCode(int radarTableId, int errorCode) {
        setField(radarTableId, "errorCode", errorCode);
    }

    /**
     * 业务对端的BT_MAC。
     *
     */
    public final void setPeerBtMac(int radarTableId, String peerBtMac) {
        setField(radarTableId, "peerBtMac", peerBtMac);
    }

    /**
     * 该业务发起方角色。
     *
     */
    public final void setReqRole(int radarTableId, ReqRole role) {
        setField(radarTableId, "reqRole", role.getReqRole());
    }

    /**
     * The JVM builds INSTANCE when this holder class is first initialised, giving one shared
     * manager.
     */
    public static final class InstanceHolder {
        public static final RadarTableManager INSTANCE = new RadarTableManager();
    }
}
