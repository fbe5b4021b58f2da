package com.huawei.pcassistant.common.devicemanager.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.service.ControlPanelService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import handoff3.VirtualDeviceSwitchManager;
import handoff5.PcDeviceManager;
import handoff5.PcLogic;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private PcLogic logic;
    private NotificationHelper.Callback oldCallback;
    private PcLogic oldLogic;

    @Before
    public void setUp() {
        NotificationHelper.instance = null;
        oldCallback = NotificationHelper.getInstance().callback;
        oldLogic = PcLogic.instance;
        logic = new PcDeviceManager(Looper.getMainLooper(), null).pcLogic;
    }

    @After
    public void tearDown() {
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
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(!before, switchManager.getMediaOnSource());
    }

    @Test
    public void buttonsReachTheConnectionLogic() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationHelper helper = NotificationHelper.getInstance();

        helper.onReceive(app, new Intent("huawei.intent.action.PG_EXTREME_MODE_ENABLE_ACTION").putExtra("enable", true));
        assertFalse(logic.handler.hasMessages(PcLogic.MSG_EXTREME_MODE));
        helper.onReceive(app, new Intent("huawei.intent.action.PG_EXTREME_MODE_ENABLE_ACTION").putExtra("enable", false));
        assertTrue(logic.handler.hasMessages(PcLogic.MSG_EXTREME_MODE));

        helper.onReceive(app, new Intent("ACTION_DISCONNECT").putExtra("key_notify_id", 3));
        assertTrue(logic.handler.hasMessages(PcLogic.MSG_NOTIFICATION_ACTION));
        logic.handler.removeMessages(PcLogic.MSG_NOTIFICATION_ACTION);
        helper.onReceive(app, new Intent("ACTION_START_RECORD").putExtra("key_notify_id", 3));
        assertTrue(logic.handler.hasMessages(PcLogic.MSG_NOTIFICATION_ACTION));
    }

    /** The PC's channel comes up: PcLogic starts its businesses when the channel reports its service ids. */
    private int bringPcChannelUp() {
        int channelId = logic.connectionManager.records.allocateChannel("11:22:33:44:55:66");
        ((PcLogic.ConnectionListener) logic.connectionManager.callback).notifySvcId(channelId, new byte[3]);
        shadowOf(Looper.getMainLooper()).idle();
        return channelId;
    }

    private static Notification nextPostedNotification(Application app, int notifyId) {
        // The first post hands the notification to ControlPanelService to run in the foreground.
        Intent posted;
        do {
            posted = shadowOf(app).getNextStartedService();
        } while (!ControlPanelService.class.getName().equals(posted.getComponent().getClassName()));
        assertEquals(notifyId, posted.getIntExtra("EXTRA_NOTIFICATION_ID", -1));
        return posted.getParcelableExtra("EXTRA_NOTIFICATION");
    }

    @Test
    public void pcChannelShowsItsNotificationWhoseDisconnectClosesTheChannel() {
        Application app = RuntimeEnvironment.getApplication();
        // the connection request names the PC
        PcDeviceManager deviceManager = new PcDeviceManager(Looper.getMainLooper(), null);
        logic = deviceManager.pcLogic;
        deviceManager.handleIntent("com.huawei.iconnect.ACTION_CONNECT_DEVICE",
                new Intent("com.huawei.iconnect.ACTION_CONNECT_DEVICE").putExtra("DEVICE_NAME", "Office PC"));
        int channelId = bringPcChannelUp();

        Notification shown = nextPostedNotification(app, channelId);
        assertEquals(app.getString(R.string.tv_state_connected, "Office PC"),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // the panel's Disconnect button, as ShareScreenClickListener sends it
        app.sendBroadcast(new Intent("ACTION_DISCONNECT").setPackage(app.getPackageName())
                .putExtra("key_notify_id", channelId), "com.huawei.pcassistant.permisssion.NOTIFICATION_RECEIVERS");
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(logic.nfcShareManagers.containsKey(channelId));
        assertFalse(NotificationHelper.getInstance().connected);
    }

    @Test
    public void leavingExtremeModeShowsTheConnectedChannelAgain() {
        Application app = RuntimeEnvironment.getApplication();
        int channelId = bringPcChannelUp();
        nextPostedNotification(app, channelId);

        // the power manager's broadcast carries no channel
        app.sendBroadcast(new Intent("huawei.intent.action.PG_EXTREME_MODE_ENABLE_ACTION").putExtra("enable", false));
        shadowOf(Looper.getMainLooper()).idle();

        nextPostedNotification(app, channelId);
    }
}
