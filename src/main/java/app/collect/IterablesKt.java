/*
 * Collects every element of the ByteConverter's iterator into a new ArrayList, in iteration order,
 * and returns whatever HandoffUtils.emptyOrSingletonList gives for that list.
 */
package app.collect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.device.HandoffUtils;
import kotlin.collections.g_2;

public final class IterablesKt extends g_2 {
    public static final List toList(ByteConverter iterable) {
        List arrayList = new ArrayList();
        for (Iterator it = iterable.iterator(); it.hasNext(); ) {
            arrayList.add(it.next());
        }
        return HandoffUtils.emptyOrSingletonList(arrayList);
    }
}
