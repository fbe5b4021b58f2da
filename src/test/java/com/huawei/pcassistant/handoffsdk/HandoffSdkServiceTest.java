/*
 * Checks the two entry paths of HandoffSdkService. Binding registers the service with
 * AppLifeManager under a key for this instance until it is unbound. A start command builds a
 * notification, and the service then leaves the foreground, removes the notification and stops
 * itself.
 */
package com.huawei.pcassistant.handoffsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.onehop.AppLifeManager;

@RunWith(RobolectricTestRunner.class)
public class HandoffSdkServiceTest {
    @Test
    public void bindKeepsTheAppAliveAndStartOnlyBrieflyGoesForeground() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, HandoffSdkService.class);
        ServiceController<HandoffSdkService> controller =
                Robolectric.buildService(HandoffSdkService.class, intent).create();
        HandoffSdkService service = controller.get();
        // The key is the class name followed by the service's hash code in hex; for example, a
        // hash of 255 gives "HandoffSdkServiceff".
        String id = "HandoffSdkService" + Integer.toHexString(service.hashCode());

        assertNotNull(service.onBind(intent));
        // After one bind the stored value for the key is 1. onUnbind returns true, which in
        // Android asks for onRebind on a later bind, and the key is gone afterwards.
        assertEquals(1, AppLifeManager.getInstance().contextMap.get(id));
        assertTrue(service.onUnbind(intent));
        assertFalse(AppLifeManager.getInstance().contextMap.containsKey(id));

        // startCommand is called with flags 0 and start ID 1; the notification must exist even
        // though foreground has already been stopped.
        controller.startCommand(0, 1);
        assertNotNull(service.notification);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
