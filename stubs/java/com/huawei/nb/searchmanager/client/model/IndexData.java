// Stand-in for the phone's search manager system service (not available off the phone): one search hit
package com.huawei.nb.searchmanager.client.model;

import java.util.HashMap;
import java.util.Map;

public class IndexData {
    private final Map<String, String> values = new HashMap<>();

    public IndexData(Map<String, String> values) {
        if (values != null) {
            this.values.putAll(values);
        }
    }

    public String getAsString(String key) {
        return values.get(key);
    }
}
