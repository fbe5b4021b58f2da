package com.huawei.pcassistant.collaboration.newarchitecture.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.view.inputmethod.InputMethodManagerEx;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DataListener;
import com.huawei.dmsdpsdk.DeviceEventListener;
import com.huawei.dmsdpsdk.DmsdpAdapterProxy;
import com.huawei.dmsdpsdk.PcAdapter;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.pcassistant.collaboration.ime.FocusPayload;
import com.huawei.pcassistant.collaboration.ime.FrameHeader;
import com.huawei.pcassistant.collaboration.ime.ImeFrame;
import com.huawei.pcassistant.collaboration.ime.ImeMessage;
import com.huawei.pcassistant.collaboration.ime.TextPayload;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopChannelType;
import com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth.HandoffCoAuthTest.PcLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ListeningSocketsTest;
import app.handoff.channel.ListeningSocketsTest.MultiScreen;
import app.handoff.channel.ModelChannel;
import app.handoff.channel.RouterChannel;
import app.handoff.service.ServiceCallback;
import app.handoff.session.SessionChannel;
import app.onehop.handoff.HandoffChannelAdapter;
import app.tlv.CommandCodec;
import app.tlv.TlvItem;
import app.tlv.TlvParcel;
import handoff.cast.CastServer;
import handoff.cast.SocketCastChannel;
import handoff11.HicomApi;
import handoff2.HandoffCreatorRegistry;
import handoff3.VirtualDeviceSwitchManager;
import handoff5.PcDeviceManager;
import handoff5.PcLogic;
import handoff5.ShareScreenCommandListener;
import protocol.ConnectionConfigPacket;
import protocol.IntMessage;
import protocol.RecordMessage;

@RunWith(RobolectricTestRunner.class)
public class HandoffShareScreenManagerNewTest {
    @Test
    public void shareScreenStartFromThePcIsAcknowledgedAndRecordsTheChosenApp() throws Exception {
        // the PC link holds the connection logic while the PC is connected
        new PcDeviceManager(Looper.getMainLooper(), null);
        List<TlvItem> toPc = new ArrayList<>();
        HandoffShareScreenManagerNew manager = new HandoffShareScreenManagerNew(RuntimeEnvironment.getApplication(), 1,
                new ServiceCallback() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onPacket(TlvItem item) {
                        toPc.add(item);
                    }
                }, false);
        RecordMessage request = new RecordMessage();
        request.id = 0;
        request.name = "com.example.app";
        request.count = 2;
        request.mode = 1;

        new ShareScreenCommandListener(0, manager).onModelMessage(request);
        CountDownLatch handled = new CountDownLatch(1);
        manager.mPcHandler.post(handled::countDown);
        assertTrue(handled.await(30, TimeUnit.SECONDS));

        assertEquals(1, toPc.size());
        assertEquals(0, ((IntMessage) toPc.get(0)).value);
        assertEquals("com.example.app", manager.castName);
        assertEquals(2, manager.castCount);
        assertEquals(1, manager.castMode);
    }

    /** Waits until the handler has handled what was sent to it before. */
    public static void drain(Handler handler) throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        handler.post(handled::countDown);
        assertTrue(handled.await(30, TimeUnit.SECONDS));
    }

    /**
     * With the PC's soft-bus session up, the PC starts its multi-screen, naming itself and the
     * port of its DMSDP server: the share binds the DMSDP adapter and has it connect the PC's
     * device (the session's peer) at that port, and the DMSDP service reports the device
     * connected. The PC's end of its command channel.
     */
    public static PcLink pcStartsMultiScreen() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        PcLink link = new PcLink();
        PcLogic logic = new PcDeviceManager(Looper.getMainLooper(), null).pcLogic;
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
        return link;
    }

    /**
     * In a multi-screen that carries app windows (soft bus, the phone and the PC both taking
     * several streams), a phone request to open an app on the PC whose intent names no app is
     * not carried out, and the next request, naming its app, is: the phone opens that app.
     */
    @Test
    public void phoneRequestNamingNoAppLeavesTheNextRequestCarriedOut() throws Exception {
        ShadowSystemProperties.override("hw_mc.multiscreen.windowcast.value", "2");
        Application app = RuntimeEnvironment.getApplication();
        PcLogic logic = new PcDeviceManager(Looper.getMainLooper(), null).pcLogic;
        HandoffChannelAdapter adapter = new HandoffChannelAdapter("pc-node", null, app);
        adapter.cmdTransChannel = new HandoffChannel(new PcLink());
        adapter.handleNewDevCmdChConnected(OnehopChannelType.CHANNEL_TYPE_SOFT_BUS,
                new SessionChannel(new Session("phone", "pc", "pc-node", true, 1)));
        int channelId = logic.connectionManager.records.allocateChannel("pc-node");
        logic.connectionManager.records.setDeviceAdapter(channelId, adapter);
        logic.startBusinesses(channelId);
        HandoffShareScreenManagerNew manager = logic.shareScreenManagers.get(channelId);
        // the PC's screen config, taking several streams (tag 9), then its multi-screen start
        pcSends(adapter, new TlvItem() {
            @Override
            public int getTag() {
                return 0x502;
            }

            @Override
            public void writeTo(CommandCodec codec) {
                ((TlvParcel) codec).putInt2(9, 1);
            }
        });
        RecordMessage start = new RecordMessage();
        start.id = 0;
        start.name = "Study PC";
        start.count = 5001;
        pcSends(adapter, start);
        drain(manager.mPcHandler);
        MultiStreamCastManager cast = (MultiStreamCastManager) manager.mMultiCastManager;

        Messenger system = ActivityManagerEx.multiDisplayMessenger;
        Bundle namingNoApp = new Bundle();
        namingNoApp.putParcelable("intent", new Intent("com.example.OPEN"));
        system.send(Message.obtain(null, 1, namingNoApp));
        drain(manager.mPcHandler);
        drain(cast.fwkHandler);
        Bundle namingItsApp = new Bundle();
        namingItsApp.putParcelable("intent", new Intent().setClassName("com.example.app", "com.example.app.Main"));
        system.send(Message.obtain(null, 1, namingItsApp));
        drain(manager.mPcHandler);
        drain(cast.fwkHandler);

        assertEquals("com.example.app", cast.phoneOpeningPackageName);
    }

    /** The PC sends item on the register frame of its soft-bus session, as its transport packs it. */
    private static void pcSends(HandoffChannelAdapter adapter, TlvItem item) {
        PcLink pc = new PcLink();
        new ModelChannel(new RouterChannel(HicomApi.getRegisterFrame(), new HandoffChannel(pc)),
                HandoffCreatorRegistry.INSTANCE).send(item);
        byte[] packet = pc.sent.poll();
        adapter.cmdTransChannel.write(packet, packet.length, 0);
    }

    /** The capability bytes of a PC that can take the phone's media (flag 18). */
    public static byte[] mediaSwitchingPc() {
        byte[] capability = new byte[19];
        capability[18] = 1;
        return capability;
    }

    /** The DMSDP service offers the PC's microphone (type 2) and speaker (type 4). */
    public static void pcOffersMicrophoneAndSpeaker(MultiScreen session) throws InterruptedException {
        DeviceEventListener dmsdp = PcAdapter.sDmsdpAdapter.deviceListeners.get(2);
        dmsdp.onDeviceServiceChange(new DMSDPDeviceService(session.device.a, "MIC", 2), 201, null);
        dmsdp.onDeviceServiceChange(new DMSDPDeviceService(session.device.a, "SPEAKER", 4), 201, null);
        drain(session.manager.mDmsdpHandler);
    }

    private static final String PC_MAC = "AA:BB:CC:DD:EE:35";

    /** The PC's multi-screen of a test, its link closed by the PC after it. */
    private MultiScreen session;

    @After
    public void tearDown() throws IOException {
        PcAdapter.releaseAdapter();
        PcAdapter.sDmsdpAdapter = null;
        if (session != null) {
            ListeningSocketsTest.pcClosesTheLink(session.link);
        }
    }

    /**
     * In a multi-screen with a PC, a text field focused on the PC's display (the system's
     * input-method listener told) sends the PC the editing focus state through its DMSDP device.
     */
    @Test
    public void fieldFocusedOnThePcDisplaySendsTheFocusStateThroughTheDmsdpDevice() throws Exception {
        session = ListeningSocketsTest.pcStartsMultiScreen(PC_MAC, new byte[] {1, 0, 1});

        InputMethodManagerEx.inputMethodListener.onStartInput();

        List<byte[]> sent = PcAdapter.sInstance.sentData.get(session.device.a + "/8");
        byte[] frame = sent.get(sent.size() - 1);
        // the 10-byte frame header, then the message: its type, 2-byte length and the focus state
        assertEquals(ImeMessage.TYPE_FOCUS_EVENT, frame[10]);
        assertEquals(FocusPayload.STATE_ON_EDIT, frame[13]);
    }

    /** The frame header of the focus state sent to the PC carries the frame version (2) in its second byte. */
    @Test
    public void focusStateFrameHeaderCarriesTheFrameVersion() throws Exception {
        session = ListeningSocketsTest.pcStartsMultiScreen(PC_MAC, new byte[] {1, 0, 1});

        InputMethodManagerEx.inputMethodListener.onStartInput();

        List<byte[]> sent = PcAdapter.sInstance.sentData.get(session.device.a + "/8");
        assertEquals(2, sent.get(sent.size() - 1)[1]);
    }

    /** The PC's multi-screen signal on the register frame: ctrl 0 starts it, -1 stops it. */
    private static void pcSignalsMultiScreen(MultiScreen session, int ctrl) {
        RecordMessage signal = new RecordMessage();
        signal.id = ctrl;
        signal.name = "Study PC";
        signal.count = 5001;
        assertEquals(0, session.link.pc.model(HicomApi.getRegisterFrame(), HandoffCreatorRegistry.INSTANCE).send(signal));
    }

    /**
     * The PC stops its multi-screen: once the DMSDP service reports the device disconnected, the
     * session ends and the live notification is cleared.
     */
    @Test
    public void multiScreenStoppedByThePcClearsTheLiveNotification() throws Exception {
        session = ListeningSocketsTest.pcStartsMultiScreen(PC_MAC, new byte[] {1, 0, 1});
        assertTrue(NotificationHelper.getInstance().liveNotificationShown);
        pcSignalsMultiScreen(session, -1);
        session.link.pc.await(() -> PcAdapter.sDmsdpAdapter.connectedDevices.isEmpty());

        PcAdapter.sDmsdpAdapter.deviceListeners.get(2).onDeviceChange(session.device, 102, null);
        drain(session.manager.mDmsdpHandler);
        drain(HandoffShareScreenManagerNew.sHandler);
        assertFalse(NotificationHelper.getInstance().liveNotificationShown);
        assertFalse(HandoffShareScreenManagerNew.sHandler.hasMessages(12));
    }

    /**
     * The PC stops its multi-screen and starts it again within the 8 s the stop is given: once
     * the stop is done, the second start connects the DMSDP device again, and with it connected
     * the live notification is back.
     */
    @Test
    public void multiScreenStartedAgainWhileStoppingIsCarriedOutOnceStopped() throws Exception {
        session = ListeningSocketsTest.pcStartsMultiScreen(PC_MAC, new byte[] {1, 0, 1});
        pcStopsAndStartsMultiScreenAgain(session);
        assertFalse(NotificationHelper.getInstance().liveNotificationShown);
        secondStartConnects(session);
        assertTrue(NotificationHelper.getInstance().liveNotificationShown);
    }

    /** The PC stops its multi-screen and starts it again; the stop is done after its 8 s. */
    public static void pcStopsAndStartsMultiScreenAgain(MultiScreen session) throws InterruptedException {
        pcStartsAgainWhileStopping(session);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        drain(HandoffShareScreenManagerNew.sHandler);
    }

    /** The PC stops its multi-screen and starts it again while the stop is pending: the start waits. */
    private static void pcStartsAgainWhileStopping(MultiScreen session) throws InterruptedException {
        pcSignalsMultiScreen(session, -1);
        session.link.pc.await(() -> PcAdapter.sDmsdpAdapter.connectedDevices.isEmpty());
        pcSignalsMultiScreen(session, 0);
        session.link.pc.await(() -> HandoffShareScreenManagerNew.sHandler.hasMessages(11));
    }

    /** The DMSDP service reports the device of the PC's second start connected. */
    public static void secondStartConnects(MultiScreen session) throws InterruptedException {
        DMSDPDevice device = PcAdapter.sDmsdpAdapter.connectedDevices.get(session.device.a);
        PcAdapter.sDmsdpAdapter.deviceListeners.get(2).onDeviceChange(device, 101, null);
        drain(session.manager.mDmsdpHandler);
    }

    /**
     * The PC stops its multi-screen, starts it again and stops it again within the 8 s the stop
     * is given: once the stop is done, multi-screen is not started (no DMSDP device connected).
     */
    @Test
    public void multiScreenStartedAndStoppedAgainWhileStoppingStaysStopped() throws Exception {
        session = ListeningSocketsTest.pcStartsMultiScreen(PC_MAC, new byte[] {1, 0, 1});
        pcStartsAgainWhileStopping(session);
        pcSignalsMultiScreen(session, -1);
        session.link.pc.await(() -> !HandoffShareScreenManagerNew.sHandler.hasMessages(11));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        drain(HandoffShareScreenManagerNew.sHandler);
        assertTrue(PcAdapter.sDmsdpAdapter.connectedDevices.isEmpty());
    }

    /**
     * The PC stops its multi-screen, starts it again and closes its link within the 8 s the stop
     * is given: once the stop is done, multi-screen is not started for the PC that left.
     */
    @Test
    public void multiScreenStartedAgainWhileStoppingIsDroppedWhenThePcCloses() throws Exception {
        session = ListeningSocketsTest.pcStartsMultiScreen(PC_MAC, new byte[] {1, 0, 1});
        pcStartsAgainWhileStopping(session);
        ListeningSocketsTest.pcClosesTheLink(session.link);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        drain(HandoffShareScreenManagerNew.sHandler);
        assertTrue(PcAdapter.sDmsdpAdapter.connectedDevices.isEmpty());
    }

    /**
     * With the PC's size request handled (no soft-bus session: a socket cast), the DMSDP device
     * connecting opens the cast server; once the PC connects to it the cast channel is connected
     * and a frame the phone sends on it reaches the PC.
     */
    @Test
    public void castSocketOpenedForThePcCarriesThePhonesFramesToIt() throws Exception {
        session = ListeningSocketsTest.pcStartsMultiScreen(PC_MAC, new byte[] {1, 0, 1});
        assertEquals(0, session.link.pc.model(HicomApi.getRegisterFrame(), HandoffCreatorRegistry.INSTANCE)
                .send(new ConnectionConfigPacket()));
        session.link.pc.await(() -> session.manager.mMultiCastManager != null);
        secondStartConnects(session);
        SocketCastChannel cast = (SocketCastChannel) CastServer.CastServerHolder.INSTANCE.mCastChannel;
        try (Socket pc = new Socket(InetAddress.getLoopbackAddress(), cast.serverSocket.getLocalPort())) {
            pc.setSoTimeout(10000);
            session.link.pc.await(cast::isConnected, 10000);
            assertTrue(cast.isConnected());
            cast.sendFrame((short) 108, "main".getBytes(UTF_8));

            DataInputStream in = new DataInputStream(pc.getInputStream());
            assertEquals(17 + 4, in.readInt());
            in.readByte();
            in.readInt();
            in.readShort();
            assertEquals(108, in.readShort());
            in.readInt();
            byte[] content = new byte[in.readInt()];
            in.readFully(content);
            assertEquals("main", new String(content, UTF_8));
        } finally {
            CastServer.stopServer();
        }
    }

    /** The PC's input data of typed text: the message of an input frame, as the DMSDP device hands it on. */
    private static byte[] typedOnThePc(String text) {
        TextPayload payload = new TextPayload();
        payload.content = text;
        payload.contentLength = (short) payload.size();
        ImeFrame frame = new ImeFrame();
        frame.header = new FrameHeader();
        frame.message = new ImeMessage(ImeMessage.TYPE_INPUT_EVENT);
        frame.message.payload = payload;
        frame.message.length = (short) frame.message.payloadSize();
        byte[] bytes = frame.toBytes();
        return Arrays.copyOfRange(bytes, 10, bytes.length);
    }

    /**
     * Text typed on the PC (its input data from the DMSDP service) reaches the phone's input
     * method; a message whose text length runs past its data is refused.
     */
    @Test
    public void textTypedOnThePcReachesThePhonesInputMethod() throws Exception {
        session = ListeningSocketsTest.pcStartsMultiScreen(PC_MAC, new byte[] {1, 0, 1});
        DataListener dmsdp = PcAdapter.sDmsdpAdapter.dataListeners.get("2/8");
        List<String> inputMethod = InputMethodManagerEx.receivedContent;
        int earlier = inputMethod.size();

        byte[] malformed = typedOnThePc("hello");
        // the text length (bytes 3-4) names more bytes than follow
        malformed[4] += 2;
        dmsdp.onDataReceive(8, malformed);
        assertEquals(earlier, inputMethod.size());

        dmsdp.onDataReceive(8, typedOnThePc("hello"));
        assertEquals(earlier + 1, inputMethod.size());
        assertEquals("hello", inputMethod.get(earlier));
    }

    /**
     * The switch manager stays set up for the multi-screen: with the media on the PC, a headset
     * plugged into the phone moves it to the phone, stopping the PC's microphone and speaker.
     */
    @Test
    public void headsetPluggedDuringTheMultiScreenMovesTheMediaToThePhone() throws Exception {
        // a new app start's switch manager (the singleton outlives a test's Application)
        VirtualDeviceSwitchManager.sInstance = null;
        session = ListeningSocketsTest.pcStartsMultiScreen(PC_MAC, mediaSwitchingPc());
        pcOffersMicrophoneAndSpeaker(session);
        assertTrue(PcAdapter.sInstance.startedServices.keySet().containsAll(Arrays.asList("MIC", "SPEAKER")));

        // the phone's audio as the share has it (the PC adapter's context outlives a test's Application)
        AudioManager audio = session.manager.context.getSystemService(AudioManager.class);
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        shadowOf(audio).addOutputDevice(headset, true);
        drain(new Handler(VirtualDeviceSwitchManager.SwitchThread.sInstance.getLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        drain(session.manager.mDmsdpHandler);

        assertTrue(VirtualDeviceSwitchManager.getInstance().getMediaOnSource());
        assertFalse(PcAdapter.sInstance.startedServices.containsKey("MIC"));
        assertFalse(PcAdapter.sInstance.startedServices.containsKey("SPEAKER"));
        // unplugged again without telling the callbacks: the share's audio outlives the test
        shadowOf(audio).removeOutputDevice(headset, false);
    }
}
