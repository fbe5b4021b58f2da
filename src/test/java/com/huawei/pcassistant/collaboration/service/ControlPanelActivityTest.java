package com.huawei.pcassistant.collaboration.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DmsdpAdapterProxy;
import com.huawei.dmsdpsdk.PcAdapter;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;

import app.brarilia.BrariLia;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.channel.RouterChannel;
import app.handoff.session.SessionChannel;
import app.handoff.session.SessionChannelServerManager;
import app.onehop.handoff.HandoffChannelAdapter;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;
import com.huawei.hwddmp.sessionservice.Session;
import handoff11.HicomApi;
import handoff2.HandoffCreatorRegistry;
import handoff5.PcDeviceManager;
import handoff5.PcLogic;
import protocol.Heartbeat;
import protocol.RecordMessage;
import com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth.HandoffCoAuthTest.PcLink;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NotificationHelper.instance = null;
        ControlPanelManager.instance.connected = false;
        ControlPanelManager.instance.recording = false;
        ControlPanelManager.instance.paused = false;
    }

    @After
    public void tearDown() {
        NotificationHelper.instance = null;
        BrariLia.lastHash = null;
        PcAdapter.releaseAdapter();
        PcAdapter.sDmsdpAdapter = null;
        SessionChannelServerManager.InstanceHolder.INSTANCE.setChannelCallback(null, "pc-node");
    }

    private ControlPanelActivity openPanelFromNotification() {
        // The live notification is up while the PC is connected.
        NotificationHelper.getInstance().liveNotificationShown = true;
        BrariLia.lastHash = "Study PC";
        // Tapping the notification starts ControlPanelStartService; the phone is unlocked.
        ServiceController<ControlPanelStartService> service = Robolectric.buildService(ControlPanelStartService.class,
                new Intent(app, ControlPanelStartService.class)).create().startCommand(0, 1);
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

    private static void drain(Handler handler) throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        handler.post(handled::countDown);
        assertTrue(handled.await(30, TimeUnit.SECONDS));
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
        PcLogic logic = new PcDeviceManager(Looper.getMainLooper(), null).pcLogic;
        PcLink link = new PcLink();
        HandoffChannelAdapter adapter = new HandoffChannelAdapter("pc-node", null, app);
        adapter.cmdTransChannel = new HandoffChannel(link);
        // the command channel is the PC node's soft-bus session, taken as the app takes one
        adapter.handleNewDevCmdChConnected(OnehopChannelType.CHANNEL_TYPE_SOFT_BUS,
                new SessionChannel(new Session("phone", "pc", "pc-node", true, 1)));
        int channelId = logic.connectionManager.records.allocateChannel("pc-node");
        logic.connectionManager.records.setDeviceAdapter(channelId, adapter);
        logic.startBusinesses(channelId);
        HandoffShareScreenManagerNew manager = logic.shareScreenManagers.get(channelId);

        // the PC's multi-screen start on the register frame, as its transport packs it
        PcLink pc = new PcLink();
        RecordMessage start = new RecordMessage();
        start.id = 0;
        start.name = "Study PC";
        start.count = 5001;
        new ModelChannel(new RouterChannel(HicomApi.getRegisterFrame(), new HandoffChannel(pc)),
                HandoffCreatorRegistry.INSTANCE).send(start);
        byte[] startPacket = pc.sent.poll();
        adapter.cmdTransChannel.write(startPacket, startPacket.length, 0);
        drain(manager.mPcHandler);
        DmsdpAdapterProxy dmsdp = PcAdapter.sDmsdpAdapter;
        DMSDPDevice device = dmsdp.connectedDevices.get("pc-node");
        assertEquals(5001, device.h);
        assertEquals("Study PC", device.f);
        dmsdp.deviceListeners.get(2).onDeviceChange(device, 101, null);
        drain(manager.mDmsdpHandler);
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
}
