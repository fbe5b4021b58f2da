package com.huawei.pcassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import com.huawei.pcassistant.contentshare.intelligentlife.IntelligentLifeActivity;
import com.huawei.pcassistant.service.CloseRangeListenerService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** MainActivityEx routes trusted callers only. Robolectric names the caller "referrer". */
@RunWith(RobolectricTestRunner.class)
public class MainActivityExTest {
    private static final String CALLER = "referrer";

    private static void installCaller(boolean systemApp) {
        PackageInfo info = new PackageInfo();
        info.packageName = CALLER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = CALLER;
        info.applicationInfo.flags = systemApp ? ApplicationInfo.FLAG_SYSTEM : 0;
        Signature signature = new Signature(new byte[] {1, 2, 3, 4});
        info.signatures = new Signature[] {signature};
        info.signingInfo = new SigningInfo(3, List.of(signature), List.of(), null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void trustedCallerViewLinkStartsTheCloseRangeService() {
        Application app = RuntimeEnvironment.getApplication();
        installCaller(true);
        Uri link = Uri.parse("https://consumer.vendor.example/pc?random=abc");
        Intent intent = new Intent(Intent.ACTION_VIEW, link).setClass(app, MainActivityEx.class);

        MainActivityEx activity = Robolectric.buildActivity(MainActivityEx.class, intent).setup().get();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CloseRangeListenerService.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getData());
        assertEquals(intent.hashCode(), MainActivityEx.getIntentHashCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void untrustedCallersAreRefused() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://consumer.vendor.example/pc"))
                .setClass(app, MainActivityEx.class);

        // Caller not installed: no signature to check.
        MainActivityEx unknown = Robolectric.buildActivity(MainActivityEx.class, intent).setup().get();
        assertTrue(unknown.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        // A third-party caller whose certificate is not on the trusted list.
        installCaller(false);
        MainActivityEx untrusted = Robolectric.buildActivity(MainActivityEx.class, intent).setup().get();
        assertTrue(untrusted.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void smartHomeActionWaitsForIntelligentLifeAndPassesItsDeleteResultBack() {
        Application app = RuntimeEnvironment.getApplication();
        installCaller(true);
        Intent intent = new Intent("com.huawei.pcassistant.smarthome").setClass(app, MainActivityEx.class)
                .putExtra("deleteFlag", true).putExtra("deviceId", "pc-1");

        MainActivityEx activity = Robolectric.buildActivity(MainActivityEx.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(IntelligentLifeActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(666, request.requestCode);
        assertEquals("pc-1", request.intent.getStringExtra("deviceId"));
        assertFalse(activity.isFinishing());

        shadow.receiveResult(request.intent, 222, new Intent().putExtra("isDelete", 1));

        assertTrue(activity.isFinishing());
        assertEquals(1, shadow.getResultCode());
    }
}
