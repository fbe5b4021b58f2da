/*
 * Checks that EmptyLicenseActivity is registered with the package manager and that, once launched
 * through its component name and fully set up, it stays open.
 */
package com.huawei.pcassistant.continuity.opensource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmptyLicenseActivityTest {
    @Test
    public void licenceScreenIsDeclaredAndStaysOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, EmptyLicenseActivity.class);
        // getActivityInfo throws NameNotFoundException for an unregistered activity, so the lookup
        // itself fails the test in that case; MATCH_ALL also finds disabled components.
        ActivityInfo info = app.getPackageManager().getActivityInfo(name, PackageManager.MATCH_ALL);
        assertNotNull(info);

        EmptyLicenseActivity activity =
                Robolectric.buildActivity(EmptyLicenseActivity.class, new Intent().setComponent(name)).setup().get();

        assertFalse(activity.isFinishing());
    }
}
