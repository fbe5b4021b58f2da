/*
 * Checks that BelneVexManager.dispatchData answers a request with request_method_name 3 only for a
 * package registered in HandoffAppRegistry under "<package> type:6". The answer goes to
 * EmcomManagerEx as a data event for that package, with handoff_data_type 6 and the request's
 * serial_number inside its nested "para" JSON. appInfoMap is static, so tearDown removes the
 * registration.
 */
package belnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import handoff.sdk.AppInfo;
import handoff.sdk.HandoffAppRegistry;

import com.huawei.android.emcom.EmcomManagerEx;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BelneVexDispatchTest {
    private static final String MEDIA_APP = "com.huawei.mediacenter";

    @After
    public void tearDown() {
        HandoffAppRegistry.appInfoMap.remove(MEDIA_APP + " type:6");
    }

    @Test
    public void permissionRequestIsAnsweredToTheRegisteredAppOnly() throws Exception {
        EmcomManagerEx system = EmcomManagerEx.getInstance();
        // The last event is cleared so that the null check below reflects only this test's call.
        system.lastDataEvent = null;
        String request = new JSONObject().put("request_method_name", 3)
                .put("request_device_id", "dev-1").put("serial_number", "42").toString();

        BelneVexManager.Holder.instance.dispatchData("com.other.app", request, RuntimeEnvironment.getApplication());
        // An unregistered package gets no event.
        assertNull(system.lastDataEvent);

        // The key is the package name followed by " type:6".
        HandoffAppRegistry.appInfoMap.put(MEDIA_APP + " type:6", new AppInfo(MEDIA_APP));
        BelneVexManager.Holder.instance.dispatchData(MEDIA_APP, request, RuntimeEnvironment.getApplication());
        assertEquals(MEDIA_APP, system.lastDataEventPackage);
        JSONObject event = new JSONObject(system.lastDataEvent);
        assertEquals(6, event.getInt("handoff_data_type"));
        // para is itself a JSON string, so it is parsed a second time to read the echoed serial
        // number.
        assertEquals("42", new JSONObject(event.getString("para")).optString("serial_number"));
    }
}
