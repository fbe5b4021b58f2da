/*
 * Puts an AppInfo straight into the shared HandoffAppRegistry map and removes it with
 * removeAppInfo. Then checks that the lookup comes back empty and that the listener saw exactly
 * one removal, with the same id and type.
 */
package handoff.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandoffAppRegistryTest {
    @Test
    public void removingAnAppDropsItAndTellsTheListeners() {
        HandoffAppRegistry registry = HandoffAppRegistry.getInstance();
        List<String> removed = new ArrayList<>();
        AppRegistryListener listener = new AppRegistryListener() {
            @Override
            public void onAppRegistered(String appId, int appType) {
            }

            @Override
            public void onAppUpdated(String appId, int appType) {
            }

            @Override
            public void onAppRemoved(String appId, int appType) {
                removed.add(appId + "/" + appType);
            }
        };
        registry.addListener(listener);
        // The map key joins the package and the type as "a.b type:7". That is the key getAppInfo
        // and removeAppInfo use for ("a.b", 7).
        HandoffAppRegistry.appInfoMap.put("a.b type:7", new AppInfo("a.b"));

        registry.removeAppInfo("a.b", 7);

        assertFalse(registry.getAppInfo("a.b", 7).isPresent());
        assertEquals(List.of("a.b/7"), removed);
        // The registry is a singleton, so the listener is removed to keep it from receiving events
        // from later tests.
        registry.removeListener(listener);
    }
}
