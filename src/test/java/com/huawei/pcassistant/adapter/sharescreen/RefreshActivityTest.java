/*
 * Checks that RefreshActivity finishes itself during startup: by the end of setup(), which runs
 * create through resume, it already reports isFinishing.
 */
package com.huawei.pcassistant.adapter.sharescreen;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefreshActivityTest {
    @Test
    public void finishesAtOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RefreshActivity.class);
        RefreshActivity activity = Robolectric.buildActivity(RefreshActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }
}
