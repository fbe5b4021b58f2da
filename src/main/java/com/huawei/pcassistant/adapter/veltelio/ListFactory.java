/*
 * A Function meant for computeIfAbsent: whatever listType holds, apply casts its argument to
 * Integer and returns a new empty ArrayList.
 */
package com.huawei.pcassistant.adapter.veltelio;

import java.util.ArrayList;
import java.util.function.Function;

public final class ListFactory implements Function {
    public static final ListFactory ALL_TYPE_0;
    public static final ListFactory ALL_TYPE_1;
    public static final ListFactory ALL_TYPE_2;
    public final int listType;

    static {
        ALL_TYPE_0 = new ListFactory(0);
        ALL_TYPE_1 = new ListFactory(1);
        ALL_TYPE_2 = new ListFactory(2);
    }

    public ListFactory(int listType) {
        this.listType = listType;
    }

    /**
     * A non-Integer argument makes the cast throw ClassCastException. Otherwise the key's value is
     * ignored, so each call yields its own empty list.
     */
    @Override
    public final Object apply(Object obj) {
        switch (this.listType) {
            case 0:
                Integer num = (Integer) obj;
                return new ArrayList();
            case 1:
                Integer num2 = (Integer) obj;
                return new ArrayList();
            default:
                Integer num3 = (Integer) obj;
                return new ArrayList();
        }
    }
}
