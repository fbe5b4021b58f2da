package com.huawei.pcassistant.adapter.connectnotify.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.emcom.IHandoffServiceCallback;
import android.os.SystemClock;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.huawei.android.emcom.EmcomManagerEx;
import com.huawei.android.app.ActivityManagerEx;
import com.huawei.hwddmp.client.DeviceManager;
import com.huawei.naturalbase.shadows.ShadowNaturalBaseTransport;
import com.huawei.naturalbase.shadows.ShadowNaturalBaseTransport.SyncMessage;
import com.huawei.hwddmp.deviceinfo.NodeBasicInfo;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.service.CloseRangeListenerService;
import com.huawei.pcassistant.service.MainService;

import app.device.HandoffUtils;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ListeningSocketsTest;
import app.handoff.channel.ModelChannel;
import app.handoff.message.EmptyMessage2;
import app.handoff.message.HandoffSinkBusinessResponse;
import app.onehop2.ContinuityManager;
import com.huawei.pcassistant.adapter.continuity.BusinessType;
import app.onehop2.ParcelableRegistry;
import app.onehop2.SessionInfo;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import protocol.BinaryMessage;
import protocol.MessageRegistry2;
import singletons.SingletonHolder;
import app.handoff.message.FiveFieldMessage;
import app.handoff12.HandoffThread;
import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import handoff.protocol.ConnectionConfigMessage;
import handoff10.BluetoothChannel;
import handoff11.HicomApi;
import handoff8.SessionConnectBase;
import handoff8.SourceConnectionManager;
import protocol.MessageRegistryBeta;
import app.handoff.connect.ConnectNotifyStateMachine;
import app.handoff12.HandoffConnMgr;
import handoff.auth2.DeviceListenerManager;
import handoff.protocol.MessageFactory;
import handoff.security.HiChainManager;
import hichain.HiChainPcAdapter;
import protocol.Attachment;
import protocol.Record;
import util.EmuiUtils;
import util.WifiP2pHandoffManager;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class OnehopAlertDialogTest {
    private static OnehopAlertDialog launch(int showId, String deviceType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnehopAlertDialog.class);
        intent.putExtra("DIALOG_SHOW_ID", showId);
        intent.putExtra("DEVICE_TYPE", deviceType);
        intent.putExtra("TYPE_NAME", "MatePad");
        intent.putExtra("EXTRA_CONNECT_REASON", "CONNECT_REASON_PIN_VERIFY_FAIL");
        return Robolectric.buildActivity(OnehopAlertDialog.class, intent).setup().get();
    }

    @Test
    public void padFailureDialogShowsTheReason() {
        OnehopAlertDialog activity = launch(3, "PAD");
        assertTrue(activity.dialog.isShowing());
        TextView content = activity.dialog.findViewById(R.id.subtitle_of_pc);
        assertEquals(activity.getString(R.string.verification_failed_tips), content.getText().toString());
        TextView title = activity.dialog.findViewById(R.id.title_of_pc);
        assertEquals("MatePad", title.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelIdAndNonPadDeviceClose() {
        assertTrue(launch(0, "PAD").isFinishing());
        OnehopAlertDialog notPad = launch(3, "PC");
        assertTrue(notPad.isFinishing());
        assertEquals(null, notPad.dialog);
    }

    private static final String PAD_MAC = "12:34:56:78:9A:BC";

    private static final String PAD_SESSION = "com.huawei.pcassistant.phonepad-connect-channel";

    private static final NodeBasicInfo PAD = new NodeBasicInfo("pad-node", "MatePad");

    /**
     * A pad the listener service finds (DEVICE_UPDATE) shows the detect dialog; Connect passes the
     * account check (the phone is signed in) and, the pad being online on the device network, the
     * connect request goes back to the listener service, which makes the pad its pairing target.
     */
    private static ServiceController<CloseRangeListenerService> connectFromTheDetectDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("hw_mc.multiscreen.collaboration.value", "2");
        // Singletons outlive a test's Application under Robolectric: the Wi-Fi P2P one is made again.
        WifiP2pHandoffManager.instance = null;
        // The system binds the app's own MainService, as on the phone.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                Robolectric.buildService(MainService.class).create().get().onBind(new Intent()));
        ServiceController<CloseRangeListenerService> controller =
                Robolectric.buildService(CloseRangeListenerService.class).create();
        // the pad is on the device network: the device monitor service comes up and reports it online
        DeviceManager network = DeviceListenerManager.InstanceHolder.mInstance.deviceManager;
        network.udidByNodeId.put("pad-node", "pad-udid");
        network.deviceIdByMac.put(PAD_MAC, "pad-udid");
        network.connectionListener.onServiceConnected();
        network.deviceListeners.forEach(listener -> listener.onDeviceOnline(PAD));
        ConnectNotifyStateMachine machine = ConnectNotifyStateMachine.getInstance();
        controller.withIntent(new Intent("com.huawei.iconnect.action.DEVICE_UPDATE")
                .setClass(app, CloseRangeListenerService.class).putExtra("DEVICE_MODULE_ID", "000051")
                .putExtra("DETECT_TYPE", 1).putExtra("BT_MAC", HandoffUtils.encrypt(PAD_MAC))).startCommand(0, 1);
        shadowOf(machine.smHandler.getLooper()).idle();
        OnehopAlertDialog detect =
                Robolectric.buildActivity(OnehopAlertDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(app).clearStartedServices();

        detect.dialog.findViewById(R.id.click_pc_button).performClick();
        Intent connect = null;
        for (long end = System.currentTimeMillis() + 30000; connect == null && System.currentTimeMillis() < end; ) {
            shadowOf(machine.smHandler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            connect = shadowOf(app).getNextStartedService();
            Thread.sleep(10);
        }
        assertNotNull(connect);
        assertEquals("com.huawei.iconnect.ACTION_CONNECT_DEVICE", connect.getAction());
        assertEquals(CloseRangeListenerService.class.getName(), connect.getComponent().getClassName());
        controller.withIntent(connect).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The pad goes off the network and the pad dialogs' flow ends, after each test here. */
    private static void padLeaves() {
        // the phone-pad connect's own teardown; the source connection manager, which keeps the
        // pairing's handler past it (nothing clears it), as at an app start
        HandoffPairConnManager.InstanceHolder.INSTANCE.clearConnectState();
        SourceConnectionManager.getInstance().handler = null;
        HandoffConnMgr.getInstance().mConnHandler.removeCallbacksAndMessages(null);
        // no peer SGI value and no continuity business, as at an app start
        SingletonHolder.getInstance().delegate.postStatus(0, -1L, 0);
        ContinuityManager.getInstance().setContinuityBusiness(RuntimeEnvironment.getApplication(), BusinessType.DEFAULT, 0);
        DeviceListenerManager.InstanceHolder.mInstance.deviceManager.deviceListeners
                .forEach(listener -> listener.onDeviceOffline(PAD));
        SessionService.PEER_SERVERS.clear();
        ConnectNotifyStateMachine machine = ConnectNotifyStateMachine.getInstance();
        machine.sendMessage(4);
        machine.sendMessage(11);
        shadowOf(machine.smHandler.getLooper()).idle();
    }

    @Test
    public void padFoundByDeviceUpdateConnectsPastTheAccountCheckToThePadLink() throws Exception {
        try {
            ServiceController<CloseRangeListenerService> controller = connectFromTheDetectDialog();
            assertEquals(PAD_MAC, controller.get().lastPairedDevice.brMac);
            assertEquals(PAD_MAC, controller.get().mainService.mUsbPairAddr);
        } finally {
            padLeaves();
        }
    }

    /**
     * The pairing target's RFCOMM link comes up and the pad answers on it with its connection
     * config (a pad, sinkType 0 accepted or -1 refused, its SGI value and udid, and who opens the
     * session: extraF 0 the pad, 1 the phone); the pad's end of the link is returned.
     */
    private static ListeningSocketsTest.Peer padAnswers(int sinkType, int extraF) throws Exception {
        ListeningSocketsTest.phoneBluetoothOn();
        connectFromTheDetectDialog();
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        // the pairing's RFCOMM link comes up from the handoff thread once the pair request reaches it
        for (long end = System.currentTimeMillis() + 30000;
                connMgr.mPairBtChannel == null && System.currentTimeMillis() < end; ) {
            shadowOf(HandoffThread.ensureLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(HandoffThread.ensureLooper()).idle();
        ListeningSocketsTest.Peer pad = new ListeningSocketsTest.Peer(((BluetoothChannel) connMgr.mPairBtChannel).socket);
        ModelChannel model = pad.model(HicomApi.getConnectFrame(), MessageRegistryBeta.INSTANCE);
        ConnectionConfigMessage answer = new ConnectionConfigMessage();
        answer.sinkType = sinkType;
        answer.version = 2;
        // the pad's SGI value: nearby (soft-bus) links and the pad clipboard
        answer.sequence = (1L << 32) | (1L << 21);
        answer.deviceId = "udid-pad-1";
        answer.token = "pad-udid";
        answer.extraD = 1;
        answer.extraF = extraF;
        model.send(answer);
        return pad;
    }

    /**
     * The pad's end of the phone-pad session, or, when the phone opens it, the pad's session server
     * (keeping its end): what the phone sends on it is kept.
     */
    private static final class PadSession extends Session implements ISessionListener {
        final List<byte[]> sent = new CopyOnWriteArrayList<>();
        volatile Session opened;

        PadSession() {
            super(PAD_SESSION, PAD_SESSION, "pad-udid", true, 1L);
        }

        @Override
        public int sendBytes(byte[] data) {
            sent.add(data);
            return 0;
        }

        /** The pad sends one message on the connect frame. */
        void padSends(TlvItem item) {
            padSends(ListeningSocketsTest.Peer.encode(HicomApi.getConnectFrame(), MessageRegistryBeta.INSTANCE, item));
        }

        void padSends(byte[] bytes) {
            if (opened != null) {
                opened.sendBytes(bytes);
            } else {
                SessionService.SERVERS.get(PAD_SESSION).onBytesReceived(this, bytes);
            }
        }

        @Override
        public int onSessionOpened(Session session) {
            opened = session;
            return 0;
        }

        @Override
        public void onSessionClosed(Session session) {
        }

        @Override
        public void onBytesReceived(Session session, byte[] bytes) {
            sent.add(bytes);
        }

        @Override
        public void onMessageReceived(Session session, byte[] bytes) {
        }

        @Override
        public boolean onDataAvailable(Session session, int length) {
            return false;
        }

        /** What the phone sent on one frame. */
        List<TlvItem> received(byte[] frame, TlvCodec codec) {
            return ListeningSocketsTest.Peer.decode(frame, codec, sent);
        }
    }

    /**
     * A pad that accepts: with extraF 0 the phone asks it to open the phone-pad session and the pad
     * opens it and sends its first byte; with 1 the pad names its session server and the phone
     * opens the session to it. The pad dialogs end connected (no timeout). The pad's RFCOMM end is
     * returned.
     */
    private static ListeningSocketsTest.Peer padConnects(PadSession session, int extraF) throws Exception {
        ConnectNotifyStateMachine machine = ConnectNotifyStateMachine.getInstance();
        if (extraF == 1) {
            SessionService.PEER_SERVERS.put("pad-udid", Collections.singletonMap(PAD_SESSION, session));
        }
        ListeningSocketsTest.Peer pad = padAnswers(0, extraF);
        pad.await(() -> SessionService.SERVERS.containsKey(PAD_SESSION) && !pad.received.isEmpty());
        assertTrue(pad.received.get(0) instanceof FiveFieldMessage);
        if (extraF == 0) {
            // the phone asked the pad to open the session; the pad opens it and sends its first byte
            ISessionListener server = SessionService.SERVERS.get(PAD_SESSION);
            assertEquals(0, server.onSessionOpened(session));
            SessionConnectBase opener = HandoffPairConnManager.InstanceHolder.INSTANCE.sessionOpeners.get(0);
            pad.await(() -> opener.sessionChannel != null);
            server.onBytesReceived(session, new byte[] {1});
        }
        pad.await(() -> machine.getCurrentState().orElse(null) == machine.defaultState);
        assertEquals(machine.defaultState, machine.getCurrentState().orElse(null));
        return pad;
    }

    /** The pad asks for the business channel: HandoffConnMgr's listeners are told of it (returned). */
    private static HandoffChannel padAsksForTheBusinessChannel(PadSession session, ListeningSocketsTest.Peer pad) {
        List<HandoffChannel> ready = new CopyOnWriteArrayList<>();
        HandoffConnMgr.ConnListener listener = new HandoffConnMgr.ConnListener() {
            @Override
            public void onCmdChannelDisconnected(HandoffChannel channel) {
            }

            @Override
            public void onCmdChannelReady(HandoffChannel channel) {
                ready.add(channel);
            }

            @Override
            public void onPairAddrChanged(String deviceVersion) {
            }
        };
        HandoffConnMgr.getInstance().registerConnListener(listener);
        try {
            session.padSends(new EmptyMessage2());
            pad.await(() -> !ready.isEmpty());
        } finally {
            HandoffConnMgr.getInstance().unregisterConnListener(listener);
        }
        return ready.isEmpty() ? null : ready.get(0);
    }

    /**
     * A pad that accepts ends the pad dialogs connected, and once the pad asks for the business
     * channel HandoffConnMgr's listeners are told of the session's channel.
     */
    @Test
    public void padAcceptingEndsConnectedAndItsChannelReachesTheConnectionListeners() throws Exception {
        PadSession session = new PadSession();
        try {
            ListeningSocketsTest.Peer pad = padConnects(session, 0);
            assertEquals(PAD_MAC, HandoffConnMgr.getInstance().mConnectedBtAddress);

            assertEquals(HandoffPairConnManager.InstanceHolder.INSTANCE.sessionChannel,
                    padAsksForTheBusinessChannel(session, pad));
        } finally {
            padClosesItsSession(session);
        }
    }

    /**
     * Once the pad has its business channel, its version query on the channel's ack frame is
     * answered with the version (the same as the phone's here), HiChain not yet connected.
     */
    @Test
    public void padsVersionQueryOnItsBusinessChannelIsAnswered() throws Exception {
        HiChainPcAdapter hiChain = HiChainPcAdapter.getInstance();
        HiChainManager earlierHiChain = hiChain.hiChainManager;
        boolean earlierConnecting = hiChain.connecting;
        String earlierAuthId = hiChain.peerAuthId;
        String earlierAuthData = hiChain.peerAuthData;
        PadSession session = new PadSession();
        try {
            ListeningSocketsTest.Peer pad = padConnects(session, 0);
            padAsksForTheBusinessChannel(session, pad);
            hiChain.hiChainManager = null;
            hiChain.connecting = true;
            Record query = new Record();
            query.id = EmuiUtils.getAppVersionCode(RuntimeEnvironment.getApplication());
            session.padSends(ListeningSocketsTest.Peer.encode(HicomApi.getAckFrame(), MessageFactory.INSTANCE, query));
            pad.await(() -> !session.received(HicomApi.getAckFrame(), MessageFactory.INSTANCE).isEmpty());
            List<TlvItem> answers = session.received(HicomApi.getAckFrame(), MessageFactory.INSTANCE);
            assertEquals(1, answers.size());
            assertEquals(query.id, ((Attachment) answers.get(0)).index);
        } finally {
            hiChain.hiChainManager = earlierHiChain;
            hiChain.connecting = earlierConnecting;
            hiChain.setPeerAuthInfo(earlierAuthId, earlierAuthData);
            padClosesItsSession(session);
        }
    }

    /** The pad closes its session; the phone drops the link before the pad leaves. */
    private static void padClosesItsSession(PadSession session) throws InterruptedException {
        if (session.opened != null) {
            SessionService.closeSession(session.opened);
        } else {
            Optional.ofNullable(SessionService.SERVERS.get(PAD_SESSION)).ifPresent(server -> server.onSessionClosed(session));
        }
        for (long end = System.currentTimeMillis() + 30000; HandoffConnMgr.getInstance().mConnectedBtChannel != null
                && System.currentTimeMillis() < end; ) {
            shadowOf(HandoffThread.ensureLooper()).idle();
            Thread.sleep(10);
        }
        padLeaves();
    }

    /**
     * Text copied on the phone reaches the pad over its session (the pad's SGI value has the pad
     * clipboard): the copy is announced, and the pad's request gets the text.
     */
    @Test
    public void textCopiedOnThePhoneReachesThePad() throws Exception {
        textCopiedOnThePhoneReachesThePad(0);
    }

    private static void textCopiedOnThePhoneReachesThePad(int extraF) throws Exception {
        PadSession session = new PadSession();
        try {
            ListeningSocketsTest.Peer pad = padConnects(session, extraF);
            padAsksForTheBusinessChannel(session, pad);
            // The copy comes a while after any earlier clip and differs from the other run's (the
            // clipboard tells clips apart by time and text).
            SystemClock.sleep(1000);
            ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("copy", "hello pad " + extraF));
            pad.await(() -> clipSync(session, "copy_status") != null);
            assertEquals("copy_status_android_txt", new String(clipSync(session, "copy_status"), UTF_8));

            // the pad asks for the copy on the clipboard's frame
            BinaryMessage request = new BinaryMessage();
            request.data = ShadowNaturalBaseTransport.encode("shenzhen_D2_4B36",
                    Collections.singletonMap("request_data", "request_data_windows".getBytes(UTF_8)));
            session.padSends(ListeningSocketsTest.Peer.encode(HicomApi.getFindFrame(), MessageRegistry2.INSTANCE, request));
            pad.await(() -> clipSync(session, "clipboard_data_android") != null);
            assertTrue(new String(clipSync(session, "clipboard_data_android"), UTF_8).contains("hello pad " + extraF));
        } finally {
            padClosesItsSession(session);
        }
    }

    /** The value of a key in the last clipboard sync the phone sent the pad, or null. */
    private static byte[] clipSync(PadSession session, String key) {
        byte[] value = null;
        for (TlvItem item : session.received(HicomApi.getFindFrame(), MessageRegistry2.INSTANCE)) {
            byte[] data = ((BinaryMessage) item).data;
            SyncMessage message = ShadowNaturalBaseTransport.decode(data, data.length);
            if (message != null && message.entries.get(key) != null) {
                value = message.entries.get(key);
            }
        }
        return value;
    }

    /**
     * With a registered reader in front (the phone reads as a source, the pad as a sink), once the
     * pad asks for a business the app's continuity data reaches the pad.
     */
    @Test
    public void aRegisteredReadersContinuityDataReachesThePadOnceItAsksForABusiness() throws Exception {
        aRegisteredReadersContinuityDataReachesThePad(0);
    }

    private static void aRegisteredReadersContinuityDataReachesThePad(int extraF) throws Exception {
        String reader = "com.huawei.hwread.dz";
        // the phone's reader value: reader continuity as a source
        ShadowSystemProperties.override("hw_mc.multiscreen.padcollaboration.reader", "1");
        IHandoffServiceCallback system = EmcomManagerEx.getInstance().handoffServiceCallback;
        system.realRegisterHandoff(reader, 7);
        PadSession session = new PadSession();
        try {
            ListeningSocketsTest.Peer pad = padConnects(session, extraF);
            // the reader is in front
            ActivityInfo top = new ActivityInfo();
            top.packageName = reader;
            ActivityManagerEx.TOP_ACTIVITY.putParcelable("activityInfo", top);

            HandoffSinkBusinessResponse business = new HandoffSinkBusinessResponse();
            business.collaborationValue = 1;
            // the pad's reader value: reader continuity as a sink
            business.reader = 2;
            session.padSends(business);
            padAsksForTheBusinessChannel(session, pad);
            assertEquals(0, system.syncHandoffData(reader, "{\"onehop_data_type\":7,\"page\":12}"));
            pad.await(() -> !session.received(HicomApi.stopFrame, ParcelableRegistry.INSTANCE).isEmpty());
            SessionInfo para = (SessionInfo) session.received(HicomApi.stopFrame, ParcelableRegistry.INSTANCE).get(0);
            assertEquals(reader, para.sessionKey);
            assertTrue(para.deviceName.contains("\"page\":12"));
        } finally {
            ActivityManagerEx.TOP_ACTIVITY.clear();
            system.realUnRegisterHandoff(reader, 7);
            padClosesItsSession(session);
        }
    }

    /** A pad that refuses the connect: the pad dialogs show the failure at once. */
    @Test
    public void padRefusingEndsFailed() throws Exception {
        ConnectNotifyStateMachine machine = ConnectNotifyStateMachine.getInstance();
        try {
            ListeningSocketsTest.Peer pad = padAnswers(-1, 0);
            pad.await(() -> machine.getCurrentState().orElse(null) == machine.disconnectedState, 10000);
            assertEquals(machine.disconnectedState, machine.getCurrentState().orElse(null));
        } finally {
            padLeaves();
        }
    }

    /**
     * A pad that leaves the session to the phone (extraF 1, its session server named): the phone
     * opens the session to it and sends its first byte, and the pad dialogs end connected.
     */
    @Test
    public void padLeavingTheSessionToThePhoneGetsItAndEndsConnected() throws Exception {
        PadSession session = new PadSession();
        try {
            padConnects(session, 1);
            assertTrue(session.opened.isServerSide());
            assertArrayEquals(new byte[] {1}, session.sent.get(0));
        } finally {
            padClosesItsSession(session);
        }
    }

    /** The copy and, after the pad's 9601, a reader's continuity data go over the phone-opened session. */
    @Test
    public void copiedTextAndContinuityDataReachThePadOverThePhoneOpenedSession() throws Exception {
        textCopiedOnThePhoneReachesThePad(1);
        aRegisteredReadersContinuityDataReachesThePad(1);
    }

    /** A pad that leaves the session to the phone but has no session server: failed at the open deadline. */
    @Test
    public void padWithNoSessionServerEndsFailedAtTheOpenDeadline() throws Exception {
        ConnectNotifyStateMachine machine = ConnectNotifyStateMachine.getInstance();
        try {
            ListeningSocketsTest.Peer pad = padAnswers(0, 1);
            pad.await(() -> SessionService.SERVERS.containsKey(PAD_SESSION) && !pad.received.isEmpty());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            pad.await(() -> machine.getCurrentState().orElse(null) == machine.disconnectedState, 10000);
            assertEquals(machine.disconnectedState, machine.getCurrentState().orElse(null));
        } finally {
            padLeaves();
        }
    }
}
