package belnevex;

import static org.junit.Assert.assertTrue;

import handoff.sdk.AppInfo;
import handoff.sdk.HandoffAppRegistry;
import util.LogUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BelneVexDispatchTest {
    private static final String MEDIA_APP = "com.huawei.mediacenter";
    private final boolean logWas = LogUtils.hwLogEnabled;

    @After
    public void tearDown() {
        LogUtils.hwLogEnabled = logWas;
        HandoffAppRegistry.appInfoMap.remove(MEDIA_APP + " type:6");
    }

    private static boolean answered(String pkg, int result) {
        String sent = "Send message by HandOff. PackageName : " + pkg + " result \uff1a" + result + " len";
        return ShadowLog.getLogsForTag(BelneVexManager.LOG_TAG).stream().anyMatch(l -> l.msg.startsWith(sent));
    }

    @Test
    public void permissionRequestIsAnsweredToTheRegisteredAppOnly() throws Exception {
        LogUtils.hwLogEnabled = true;
        String request = new JSONObject().put("request_method_name", 3)
                .put("request_device_id", "dev-1").put("serial_number", "42").toString();

        BelneVexManager.Holder.instance.dispatchData("com.other.app", request, RuntimeEnvironment.getApplication());
        assertTrue(answered("com.other.app", -1));

        HandoffAppRegistry.appInfoMap.put(MEDIA_APP + " type:6", new AppInfo(MEDIA_APP));
        BelneVexManager.Holder.instance.dispatchData(MEDIA_APP, request, RuntimeEnvironment.getApplication());
        assertTrue(answered(MEDIA_APP, 0));
    }
}
