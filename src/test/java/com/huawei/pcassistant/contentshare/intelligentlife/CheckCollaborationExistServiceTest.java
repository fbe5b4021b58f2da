/*
 * Verifies that CheckCollaborationExistService re-sends the notification action named in its start
 * intent only once a PC link exists. The start helper builds an intent carrying notify id 5 and
 * the action to broadcast. The service is first started with PcDeviceManager.instance cleared,
 * when no such broadcast may appear. It is started again after a HandoffIntelligentManager is
 * created and the main looper idled; the last broadcast must then carry that action, the id and
 * the app's package.
 */
package com.huawei.pcassistant.contentshare.intelligentlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckCollaborationExistServiceTest {
    private static Intent start(Application app) {
        return new Intent()
                .setClassName(app, CheckCollaborationExistService.class.getName())
                .setPackage(app.getPackageName())
                .putExtra("key_notify_id", 5)
                .putExtra("key_broadcast_action", "com.example.NOTIFY_ACTION");
    }

    @Test
    public void notificationActionIsReBroadcastOnlyWhileThePcIsConnected() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the singleton means the first start sees no PC link, whatever earlier tests
        // left behind.
        PcDeviceManager.instance = null;

        // The second argument of startCommand is the start id; the two starts use ids 1 and 2.
        Robolectric.buildService(CheckCollaborationExistService.class, start(app)).create().startCommand(0, 1);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> "com.example.NOTIFY_ACTION".equals(i.getAction())));

        // the PC link comes up
        new HandoffIntelligentManager(app, 1, "11:22:33:44:55:66", null, () -> { }, null);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(CheckCollaborationExistService.class, start(app)).create().startCommand(0, 2);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, since the list also holds any broadcasts sent
        // earlier in the test process.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.example.NOTIFY_ACTION", last.getAction());
        assertEquals(5, last.getIntExtra("key_notify_id", 0));
        assertEquals(app.getPackageName(), last.getPackage());
    }
}
