package com.huawei.distributed.data.client;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * How photo data is queried: the key prefix to match, how many keys to return and whether to
 * prefetch. It travels as a JSON string.
 */
public class QueryParameters {
    public String keyPrefix = "";

    public int keyCount;

    public boolean prefetch;

    /**
     * Reads the fields written by PhotoDataInfo.writeToParcel; missing ones keep their values.
     */
    public void fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        keyPrefix = object.optString("keyPrefix", keyPrefix);
        keyCount = object.optInt("keyCount", keyCount);
        prefetch = object.optBoolean("prefetch", prefetch);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        QueryParameters other = (QueryParameters) o;
        return keyCount == other.keyCount && prefetch == other.prefetch && Objects.equals(keyPrefix, other.keyPrefix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyPrefix, keyCount, prefetch);
    }
}
