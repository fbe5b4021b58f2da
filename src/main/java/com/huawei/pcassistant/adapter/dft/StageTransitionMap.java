/*
 * A fixed map from one stage number to another, filled in the constructor. For example, get(4)
 * gives 3, and an unlisted stage such as 2 gives null.
 */
package com.huawei.pcassistant.adapter.dft;

import java.util.HashMap;

/**
 * 阶段id流转关系映射类
 */
public final class StageTransitionMap extends HashMap<Integer, Integer> {
    public StageTransitionMap() {
        put(3, 1);
        put(1, 2);
        put(4, 3);
        put(6, 4);
        put(7, 5);
        put(5, 6);
    }
}
