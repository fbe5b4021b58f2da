/*
 * Holds start parameters that Gson fills from JSON by the serialized names, read through getters
 * only.
 */
package com.huawei.pcassistant.adapter.sinkadapter;

import com.google.gson.annotations.SerializedName;

/**
 * 头碰头启动参数
 *
 */
public class OnehopStartParam {
    /**
     * Fields have no setters; Gson sets them reflectively, and a key missing from the JSON leaves
     * the field at false or null.
     */
    @SerializedName("isNeedBleBroadcast")
    private boolean isNeedBleBroadcast;

    @SerializedName("modelId")
    private String modelId;

    @SerializedName("subModelId")
    private String subModelId;

    /**
     * String values are quoted, and null prints inside the quotes, for example
     * OnehopStartParam{isNeedBleBroadcast=true, modelId='A1', subModelId='null'}.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("OnehopStartParam{isNeedBleBroadcast=");
        builder.append(isNeedBleBroadcast);
        builder.append(", modelId='");
        builder.append(modelId);
        builder.append('\'');
        builder.append(", subModelId='");
        builder.append(subModelId);
        builder.append('\'');
        builder.append('}');
        return builder.toString();
    }

    public final String getModelId() {
        return modelId;
    }

    public final String getSubModelId() {
        return subModelId;
    }

    public final boolean isNeedBleBroadcast() {
        return isNeedBleBroadcast;
    }
}
