package com.huawei.pcassistant.collaboration.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.PcAdapter;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;
import com.huawei.pcassistant.service.CloseRangeListenerService;

import app.brarilia.BrariLia;
import app.trigger.DeviceAdapterRegistry;
import app.handoff.session.SessionChannelServerManager;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import handoff11.HicomApi;
import app.handoff.channel.ListeningSocketsTest;
import app.handoff.channel.ListeningSocketsTest.MultiScreen;
import handoff3.VirtualDeviceSwitchManager;
import protocol.Heartbeat;
import com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth.HandoffCoAuthTest.PcLink;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNewTest.drain;
import static com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNewTest.mediaSwitchingPc;
import static com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNewTest.pcOffersMicrophoneAndSpeaker;
import static com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNewTest.pcStartsMultiScreen;
import static com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNewTest.pcStopsAndStartsMultiScreenAgain;
import static com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNewTest.secondStartConnects;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NotificationHelper.instance = null;
        // The panel's manager and the switch manager of a new app start (the singletons outlive a
        // test's Application).
        ControlPanelManager.instance = new ControlPanelManager();
        VirtualDeviceSwitchManager.sInstance = null;
        ControlPanelManager.instance.connected = false;
        ControlPanelManager.instance.recording = false;
        ControlPanelManager.instance.paused = false;
    }

    /** The PC's multi-screen over its link, closed by the PC after the test. */
    private MultiScreen session;

    @After
    public void tearDown() throws IOException {
        NotificationHelper.instance = null;
        BrariLia.lastHash = null;
        PcAdapter.releaseAdapter();
        PcAdapter.sDmsdpAdapter = null;
        SessionChannelServerManager.InstanceHolder.INSTANCE.setChannelCallback(null, "pc-node");
        if (session != null) {
            ListeningSocketsTest.pcClosesTheLink(session.link);
        }
    }

    private ControlPanelActivity openPanelFromNotification() {
        // The live notification is up while the PC is connected.
        NotificationHelper.getInstance().liveNotificationShown = true;
        BrariLia.lastHash = "Study PC";
        return tapNotification(new Intent(app, ControlPanelStartService.class));
    }

    /** The user taps the live notification the app last handed to ControlPanelService. */
    private ControlPanelActivity openPanelFromTheLiveNotification() {
        Intent tap = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Notification posted = started.getParcelableExtra("EXTRA_NOTIFICATION");
            if (posted != null && posted.contentIntent != null) {
                tap = shadowOf(posted.contentIntent).getSavedIntent();
            }
        }
        return tapNotification(tap);
    }

    private ControlPanelActivity tapNotification(Intent tap) {
        // Tapping the notification starts ControlPanelStartService; the phone is unlocked.
        ServiceController<ControlPanelStartService> service = Robolectric.buildService(ControlPanelStartService.class,
                tap).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ControlPanelActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        ControlPanelActivity activity = Robolectric.buildActivity(ControlPanelActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void notificationTapOpensThePanelWithThePcName() {
        ControlPanelActivity activity = openPanelFromNotification();

        assertFalse(activity.isFinishing());
        assertEquals("Study PC", ((TextView) activity.findViewById(R.id.pc_device_type)).getText().toString());
        assertTrue(ControlPanelManager.instance.controlPanelRunning);
    }

    @Test
    public void disconnectionClosesThePanel() {
        ControlPanelActivity activity = openPanelFromNotification();

        activity.disconnectionReceiver.onReceive(activity,
                new Intent("com.android.server.action.COLLABORATION_DISCONNECTION"));

        assertTrue(activity.isFinishing());
        assertTrue(activity.disconnected);
    }

    @Test
    public void panelClosesWhenTheLiveNotificationIsGone() {
        NotificationHelper.getInstance().liveNotificationShown = false;
        ControlPanelActivity activity = Robolectric.buildActivity(ControlPanelActivity.class,
                new Intent(app, ControlPanelActivity.class)).setup().get();

        assertTrue(activity.isFinishing());
        assertTrue(activity.disconnected);
    }

    /**
     * With the PC's soft-bus session up, the PC starts its multi-screen, naming itself and the
     * port of its DMSDP server: the share binds the DMSDP adapter and has it connect the PC's
     * device (the session's peer) at that port; once the DMSDP service reports the device
     * connected, the live notification opens the panel with the multi-screen switch on, and
     * switching it off asks the PC for its mouse mode.
     */
    @Test
    public void connectedMultiScreenShowsItsSwitchOnThePanel() throws Exception {
        PcLink link = pcStartsMultiScreen();
        assertTrue(NotificationHelper.getInstance().liveNotificationShown);

        ControlPanelActivity activity = openPanelFromNotification();

        assertTrue(activity.multiScreenSwitch.isChecked());
        activity.multiScreenSwitch.setPressed(true);
        activity.multiScreenSwitch.performClick();
        // one CMTP packet: 0x5A, length, frame type, then the frame and a CRC
        byte[][] packets = link.sent.toArray(new byte[0][]);
        byte[] packet = packets[packets.length - 1];
        byte[] frame = Arrays.copyOfRange(packet, 6, packet.length - 2);
        assertArrayEquals(HicomApi.getRegisterFrame(), Arrays.copyOf(frame, 3));
        TlvCodec pcCodec = new TlvCodec() {
            @Override
            public TlvItem.Creator<?> findCreator(int type) {
                return type == 0x1803 ? Heartbeat.PARSER : null;
            }
        };
        assertEquals(3, ((Heartbeat) pcCodec.decode(frame, frame.length - 3, 3)).sequence);
    }

    /**
     * With the panel open and the PC not in media mode (no video section), the PC stops its
     * multi-screen and starts it again: the app keeps running and, once the second start has
     * connected, the panel's switch is on again.
     */
    @Test
    public void multiScreenStartedAgainWithThePanelOpenTurnsItsSwitchOnAgain() throws Exception {
        // the PC's logic is this run's, under the listener service only
        DeviceAdapterRegistry.adapters.remove(1);
        Robolectric.buildService(CloseRangeListenerService.class).create();
        session = ListeningSocketsTest.pcStartsMultiScreen("AA:BB:CC:DD:EE:37", new byte[] {1, 0, 1});
        ControlPanelActivity activity = openPanelFromTheLiveNotification();
        assertNull(activity.expandableLayout);
        // the user switches it off
        activity.multiScreenSwitch.setPressed(true);
        activity.multiScreenSwitch.performClick();
        activity.multiScreenSwitch.setPressed(false);

        pcStopsAndStartsMultiScreenAgain(session);
        secondStartConnects(session);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.multiScreenSwitch.isChecked());
    }

    /**
     * With the PC in media mode the panel shows the video section, expanded while the
     * multi-screen is on: when the DMSDP service dies, the multi-screen broadcast still collapses
     * it, turns its arrow back and fades its state text in.
     */
    @Test
    public void multiScreenEndedByTheDmsdpServiceCollapsesTheVideoSection() throws Exception {
        session = ListeningSocketsTest.pcStartsMultiScreen("AA:BB:CC:DD:EE:38", mediaSwitchingPc());
        ControlPanelActivity activity = openPanelFromTheLiveNotification();
        assertTrue(activity.expandableLayout.expanded);

        PcAdapter.sCallback.onBinderDied();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertFalse(activity.expandableLayout.expanded);
        assertEquals(0f, activity.expandableButton.getRotation(), 0f);
        assertEquals(1f, activity.currentStateText.getAlpha(), 0f);
    }

    /** The panel's media choice has gone to the DMSDP service and back to the panel. */
    private static void panelChoiceHandled(MultiScreen session) throws InterruptedException {
        // the switch manager's local broadcast, the DMSDP handler's service switch, the panel's refresh
        shadowOf(Looper.getMainLooper()).idle();
        drain(session.manager.mDmsdpHandler);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * In a multi-screen with a PC that takes the phone's media, started with the media on the PC
     * and the PC's microphone and speaker offered by the DMSDP service: choosing the phone on the
     * panel stops both device services and the panel shows the phone; choosing the PC starts
     * them again and the panel shows the PC.
     */
    @Test
    public void mediaChosenOnThePanelReachesTheDmsdpDeviceServices() throws Exception {
        session = ListeningSocketsTest.pcStartsMultiScreen("AA:BB:CC:DD:EE:36", mediaSwitchingPc());
        pcOffersMicrophoneAndSpeaker(session);
        ControlPanelActivity activity = openPanelFromNotification();
        Map<String, DMSDPDeviceService> started = PcAdapter.sInstance.startedServices;

        activity.sourceDeviceRadio.performClick();
        panelChoiceHandled(session);
        assertFalse(started.containsKey("MIC"));
        assertFalse(started.containsKey("SPEAKER"));
        assertEquals(activity.phoneDeviceName, activity.currentStateText.getText().toString());

        activity.sinkDeviceRadio.performClick();
        panelChoiceHandled(session);
        assertTrue(started.keySet().containsAll(Arrays.asList("MIC", "SPEAKER")));
        assertEquals("Study PC", activity.currentStateText.getText().toString());
    }
}
