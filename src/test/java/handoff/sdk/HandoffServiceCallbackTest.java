package handoff.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.emcom.IHandoffServiceCallback;

import com.huawei.android.emcom.EmcomManagerEx;

import app.onehop2.ContinuityManager;
import handoff7.PowerKitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The system calls the app through the handoff service callback registered at start. */
@RunWith(RobolectricTestRunner.class)
public class HandoffServiceCallbackTest {
    private static boolean registered(String pkg, int type) {
        return HandoffAppRegistry.getInstance().getAppInfo(pkg, type).isPresent();
    }

    @Test
    public void systemRegistersAndUnregistersAnSdkAppThroughTheRegisteredCallback() throws Exception {
        IHandoffServiceCallback callback = EmcomManagerEx.getInstance().handoffServiceCallback;

        assertEquals(0, callback.realRegisterHandoff("com.example.video", 7));
        assertTrue(registered("com.example.video", 7));

        assertEquals(0, callback.realUnRegisterHandoff("com.example.video", 7));
        assertFalse(registered("com.example.video", 7));
    }

    @Test
    public void batchRegisterReadsOneBasedEntriesAndKeepsThoseBeforeABadOne() {
        HandoffServiceCallback callback = new HandoffServiceCallback();
        String json = "{\"handoff_batchregister_app_num\":2,"
                + "\"handoff_batchregister_app_name1\":\"com.example.a\",\"handoff_batchregister_app_type1\":1,"
                + "\"handoff_batchregister_app_name2\":\"com.example.b\",\"handoff_batchregister_app_type2\":3,"
                + "\"cur_foreground_pkg_name\":\"com.example.b\"}";
        assertEquals(0, callback.batchRegisterHandoff(json));
        assertTrue(registered("com.example.a", 1));
        assertTrue(registered("com.example.b", 3));
        assertEquals("com.example.b", PowerKitManager.getInstance().foregroundPackage);

        // Entry 2 lacks its type: -1, but entry 1 stays registered.
        String bad = "{\"handoff_batchregister_app_num\":2,"
                + "\"handoff_batchregister_app_name1\":\"com.example.c\",\"handoff_batchregister_app_type1\":1,"
                + "\"handoff_batchregister_app_name2\":\"com.example.d\"}";
        assertEquals(-1, callback.batchRegisterHandoff(bad));
        assertTrue(registered("com.example.c", 1));
        assertFalse(registered("com.example.d", 1));
        // The registry outlives a test's Application: a later second touch must not find com.example.b in front.
        callback.realUnRegisterHandoff("com.example.a", 1);
        callback.realUnRegisterHandoff("com.example.b", 3);
        callback.realUnRegisterHandoff("com.example.c", 1);
    }

    @Test
    public void unregisteringHimovieForContinuityAlsoDropsItsPartnerApp() {
        HandoffServiceCallback callback = new HandoffServiceCallback();
        callback.realRegisterHandoff("com.huawei.himovie", 7);
        callback.realRegisterHandoff("com.tencent.qqlivehuawei", 7);
        callback.realRegisterHandoff("com.huawei.himovie", 1);
        callback.realRegisterHandoff("com.tencent.qqlivehuawei", 1);

        callback.realUnRegisterHandoff("com.huawei.himovie", 1);
        assertTrue(registered("com.tencent.qqlivehuawei", 1));

        callback.realUnRegisterHandoff("com.huawei.himovie", 7);
        assertFalse(registered("com.tencent.qqlivehuawei", 7));
        callback.realUnRegisterHandoff("com.tencent.qqlivehuawei", 1);
    }

    @Test
    public void castSupportNeedsProjectionTypeNfcAndTheCastApp() {
        HandoffServiceCallback callback = new HandoffServiceCallback();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        assertFalse(callback.isHandoffServiceSupported("com.example.cast", 4));

        PackageInfo airSharing = new PackageInfo();
        airSharing.packageName = "com.huawei.android.airsharing";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(airSharing);
        assertTrue(callback.isHandoffServiceSupported("com.example.cast", 4));
        assertFalse(callback.isHandoffServiceSupported("com.example.cast", 1));
        assertFalse(callback.isHandoffServiceSupported(null, 4));
    }

    @Test
    public void syncDataRejectsUnknownTypesAndContinuityDataFromUnregisteredOrIdleApps() {
        HandoffServiceCallback callback = new HandoffServiceCallback();
        assertEquals(-1, callback.syncHandoffData("com.example.sync", "{}"));
        assertEquals(-1, callback.syncHandoffData("com.example.sync", "not json"));
        assertEquals(-1, callback.syncHandoffData(null, "{\"handoff_data_type\":1}"));

        String continuity = "{\"onehop_data_type\":7}";
        assertEquals(-1, callback.syncHandoffData("com.example.sync", continuity));
        callback.realRegisterHandoff("com.example.sync", 7);
        // Registered, but neither the source nor the sink side is in business continuity.
        assertEquals(-1, callback.syncHandoffData("com.example.sync", continuity));

        ContinuityManager.getInstance().businessContinue = true;
        try {
            assertEquals(0, callback.syncHandoffData("com.example.sync", continuity));
        } finally {
            ContinuityManager.getInstance().businessContinue = false;
            callback.realUnRegisterHandoff("com.example.sync", 7);
        }
    }
}
