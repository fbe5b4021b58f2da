// Stand-in for the phone's search manager system service (not available off the phone): one open search
package com.huawei.nb.searchmanager.client;

import com.huawei.nb.searchmanager.client.model.IndexData;

import java.util.ArrayList;
import java.util.List;

public class SearchSession {
    public int getSearchHitCount(String queryJson) {
        return 0;
    }

    public List<IndexData> search(String queryJson, int offset, int count) {
        return new ArrayList<>();
    }
}
