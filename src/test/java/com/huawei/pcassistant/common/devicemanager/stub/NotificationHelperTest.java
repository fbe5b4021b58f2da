/*
 * Drives the notification button receiver with broadcast intents and checks where each one lands.
 * The media-switch action flips the switch manager's media-on-source flag. The extreme-mode,
 * disconnect and start-record actions queue messages on the handler of a PcLogic built on the main
 * looper. setUp saves the helper's callback and PcLogic.instance, and tearDown restores them after
 * clearing the handler, so other tests see the shared singletons as they were.
 */
package com.huawei.pcassistant.common.devicemanager.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import handoff3.VirtualDeviceSwitchManager;
import handoff5.PcLogic;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private PcLogic logic;
    private NotificationHelper.Callback oldCallback;
    private PcLogic oldLogic;

    @Before
    public void setUp() {
        oldCallback = NotificationHelper.getInstance().callback;
        oldLogic = PcLogic.instance;
        // The second test expects the helper's messages on this object's handler, so this newly
        // built PcLogic must be the one the helper reaches.
        logic = new PcLogic(Looper.getMainLooper(), null);
    }

    @After
    public void tearDown() {
        // Pending messages are cleared first so nothing queued here runs on the shared main looper
        // during later tests.
        logic.handler.removeCallbacksAndMessages(null);
        NotificationHelper.getInstance().callback = oldCallback;
        PcLogic.instance = oldLogic;
    }

    @Test
    public void mediaSwitchButtonMovesTheMediaToTheOtherSide() {
        Application app = RuntimeEnvironment.getApplication();
        VirtualDeviceSwitchManager switchManager = VirtualDeviceSwitchManager.getInstance();
        // the collaboration set the switch manager up when it started
        switchManager.mContext = app;
        boolean before = switchManager.getMediaOnSource();

        NotificationHelper.getInstance().onReceive(app, new Intent("ACTION_MEDIA_SWITCH").putExtra("key_notify_id", 3));
        // Idling the main looper runs whatever the receiver posted before the flag is read back.
        shadowOf(Looper.getMainLooper()).idle();

        // Comparing against the value read before the broadcast keeps the test independent of the
        // flag's starting state.
        assertEquals(!before, switchManager.getMediaOnSource());
    }

    @Test
    public void buttonsReachTheConnectionLogic() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationHelper helper = NotificationHelper.getInstance();

        helper.onReceive(app, new Intent("huawei.intent.action.PG_EXTREME_MODE_ENABLE_ACTION").putExtra("enable", true));
        // Enabling extreme mode queues nothing; only the enable=false broadcast on the next line
        // is expected to post MSG_EXTREME_MODE.
        assertFalse(logic.handler.hasMessages(PcLogic.MSG_EXTREME_MODE));
        helper.onReceive(app, new Intent("huawei.intent.action.PG_EXTREME_MODE_ENABLE_ACTION").putExtra("enable", false));
        assertTrue(logic.handler.hasMessages(PcLogic.MSG_EXTREME_MODE));

        helper.onReceive(app, new Intent("ACTION_DISCONNECT").putExtra("key_notify_id", 3));
        assertTrue(logic.handler.hasMessages(PcLogic.MSG_NOTIFICATION_ACTION));
        // The disconnect message is removed so the next assertion can only pass on the message the
        // start-record action posts.
        logic.handler.removeMessages(PcLogic.MSG_NOTIFICATION_ACTION);
        helper.onReceive(app, new Intent("ACTION_START_RECORD").putExtra("key_notify_id", 3));
        assertTrue(logic.handler.hasMessages(PcLogic.MSG_NOTIFICATION_ACTION));
    }
}
