/*
 * Calls the provider's pull method with a JSON request and reads back its resultValue under
 * different external storage states: a mounted store with a request gives success, an unmounted
 * store gives unready, and a null argument gives fail. Each call sets up a fresh provider.
 */
package com.huawei.pcassistant.adapter.garnetor;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandoffPullSourceServiceContentProviderTest {
    private static String call(String arg) {
        HandoffPullSourceServiceContentProvider provider =
                Robolectric.setupContentProvider(HandoffPullSourceServiceContentProvider.class);
        // The extras are an empty bundle; only the argument carries the request.
        Bundle result = provider.call("pull", arg, new Bundle());
        return result.getString("resultValue");
    }

    @Test
    public void answersAPeersPullRequest() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("success", call("{\"udid\":\"pad-1\",\"isSupportNearby\":false}"));
    }

    @Test
    public void refusesWithoutStorageOrRequest() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The storage state is a static shadow setting, so it is changed before each call it
        // should affect.
        assertEquals("unready", call("{\"udid\":\"pad-1\"}"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("fail", call(null));
    }
}
