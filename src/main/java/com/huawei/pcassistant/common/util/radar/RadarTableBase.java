/*
 * Collects named field values for one report table and posts JSON forms to a private handler
 * thread. Subclass constructors call init, store values with putValue, register per-stage field
 * lists and override getFormId and getStageId. A caller sets the stage result, then calls report,
 * which copies the listed values into a JSONObject and posts it. After deInit stops the thread,
 * forms are still built but not posted.
 */
package com.huawei.pcassistant.common.util.radar;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import handoff.task.TaskRunnable;
import util.LogUtils;

/**
 * 业务表基类
 */
public class RadarTableBase {

    private static final String TAG = "Handoff-RadarTableBase";

    // 结束时间字段
    public List<String> endTimeFields = Arrays.asList("endTime");

    // 通用字段
    public List<String> commonFields =
        Arrays.asList("orgPkg", "bizScene", "formId", "stageRes", "bizStage", "hostPkg");

    // 开始时间字段
    public List<String> startTimeFields = Arrays.asList("startTime");

    /**
     * Latest value per field name; putValue overwrites it, and report reads whatever is stored at
     * the moment it runs.
     */
    public HashMap fieldValues = new HashMap();

    /**
     * Field lists keyed by stage code, filled by subclass constructors.
     */
    public HashMap
        formFieldMap = new HashMap();

    public Handler handler;

    public final void deInit() {
        LogUtils.logInfo(TAG, "deInit radar table base");
        formFieldMap.clear();
        fieldValues.clear();
        // deInit and report touch the handler under the table's lock, so a report cannot post
        // while the handler is being cleared.
        synchronized (this) {
            if (handler != null && handler.getLooper() != null) {
                // quitSafely lets messages already due run before the looper stops.
                handler.getLooper().quitSafely();
                handler = null;
            }
        }
    }

    public final boolean setStageResult(int stage, int stageRes, int status) {
        // The base getStageId always returns -1, so a table that does not override it never sets a
        // result.
        if (getStageId(stage, status) == -1) {
            return false;
        }

        int formId = getFormId();
        int bizFormId = formId * 1000;
        // 设置表单id（业务数字+阶段id）
        putValue("formId", getStageId(stage, status) + bizFormId);

        // 其他通用字段加入
        putValue("stageRes", stageRes);
        return true;
    }

    public final void report(int updateTime, List<String> updateFields) {
        JSONObject businessForm = new JSONObject();
        putFields(businessForm, updateFields);
        putFields(businessForm, commonFields);
        // updateTime is used as the stage-code key. Fields are added in the order update, common,
        // stage, and a repeated name is written again with the same stored value.
        if (formFieldMap.containsKey(updateTime)) {
            putFields(businessForm, (List) formFieldMap.get(updateTime));
        }
        synchronized (this) {
            if (handler != null) {
                handler.post(new TaskRunnable(businessForm, 4));
            }
        }
    }

    public final void putFields(JSONObject businessForm, List<String> dataList) {
        if (dataList == null) {
            Log.e(TAG, "create json data error, business form or dataList is null.");
            return;
        }
        // A JSONException abandons the rest of this list; keys missing from fieldValues are only
        // logged.
        try {
            for (String key : dataList) {
                if (fieldValues.containsKey(key)) {
                    businessForm.put(key, fieldValues.get(key));
                } else {
                    Log.e(TAG, "filed not exist： " + key);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "businessForm put values JSONException.");
        }
    }

    public final void init() {
        LogUtils.logInfo(TAG, "init radar table base");
        if (handler == null) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            if (thread.getLooper() != null) {
                handler = new Handler(thread.getLooper());
            } else Log.e(TAG, "looper is null");
        }
        // 标识包ID
        putValue("orgPkg", "com.huawei.pcassistant");
        // 业务ID表
        putValue("biz", 1);
    }

    public final void putValue(String key, Object value) {
        fieldValues.put(key, value);
    }

    /**
     * 根据阶段码与状态码返回表单中对应的阶段id
     *
     * @param stageCode  阶段码
     * @param statusCode 状态码
     * @return 阶段id
     */
    public int getStageId(int stageCode, int statusCode) {
        // 根据个表定义的枚举类返回
        return -1;
    }

    /**
     * 返回表单的id
     *
     * @return 表单id
     */
    public int getFormId() {
        // 根据个表定义的枚举类返回
        return 0;
    }
}
