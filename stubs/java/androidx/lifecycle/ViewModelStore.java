// Stand-in for androidx.lifecycle ViewModelStore (lifecycle-viewmodel AAR, not in lifecycle-common): view models kept by key until cleared.
package androidx.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class ViewModelStore {
    private final Map<String, Object> mMap = new HashMap<>();

    public final void clear() {
        mMap.clear();
    }
}
