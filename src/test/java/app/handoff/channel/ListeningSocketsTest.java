package app.handoff.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telecom.Call;
import android.telecom.InCallService;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.android.net.wifi.p2p.WifiP2pManagerCommonEx;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.PcAdapter;
import com.huawei.hwdevicemanager.DeviceManager;
import com.huawei.mdfs.DistributedFileService;
import com.huawei.pcassistant.adapter.call.HandoffInCallService;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkConnectionHandler;
import com.huawei.pcassistant.collaboration.distributedfilesystem.FileProviderActivity;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNewTest;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;
import com.huawei.pcassistant.contentshare.intelligentlife.CheckCollaborationExistService;
import com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth.HandoffCoAuthService;
import com.huawei.pcassistant.contentshare.pictureshare.ui.RecordVideoActivity;
import com.huawei.pcassistant.contentshare.pictureshare.view.ReceiveFileView;
import com.huawei.pcassistant.service.CloseRangeListenerService;
import com.huawei.pcassistant.service.MainService;
import com.huawei.pcassistant.adapter.call.HandoffInCallServiceTest;
import com.huawei.security.deviceauth.HichainAuthManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import app.callback.WifiP2pReceiverManager;
import app.device.HandoffUtils;
import app.handoff.message.CallInfo;
import app.handoff.message.IntOnlyMessage;
import app.handoff10.HandoffCallManager;
import app.handoff12.HandoffThread;
import app.handoff8.HandoffCallMuteNotify;
import app.handoff8.HandoffCallResponse;
import app.handoff8.HandoffCallVoiceNotify;
import app.handoff8.HandoffCallVoiceResponse;
import app.handoff3.HandoffManager;
import app.handoff15.FileUtils;
import app.handoff8.HandoffDFSOpenFileRequest;
import app.handoff8.HmdfsMessageNotification;
import app.proto.messages.ConfigMessage;
import app.proto.messages.StatusMessage;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.trigger.DeviceAdapterRegistry;
import app.trigger.LocalDevicePhoneManager;
import bluetooth.BtChannelManager;
import devicelimit.FileTransferBridge;
import dorvitro.CoAuthMessageRegistry;
import dorvitro.RawPayloadMessage;
import handoff.dfs.ProtocolRegistry;
import handoff.dfs2.HandoffDistributedFileManager;
import handoff.incall.HandoffCallServer;
import handoff.incall.HandoffInCallServiceManager;
import handoff.protocol.ChannelMessage;
import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff.protocol.ConnWifiP2pSetupResponse;
import handoff.protocol.ConnectionConfigMessage;
import handoff.protocol.HandoffSetupCommand;
import handoff.protocol.DisconnectCommand;
import handoff.protocol.MessageFactory;
import handoff.protocol.RemoteServerStatus;
import handoff.share.FileShareManager;
import handoff.trustcircle2.TrustCircleAuthCmd;
import handoff.types.PrimaryTypeRegistry;
import handoff10.BluetoothAccepter;
import handoff11.HicomApi;
import handoff2.HandoffCreatorRegistry;
import handoff5.PcDeviceManager;
import handoff5.PcLogic;
import mdc.PcMdcConnectManager;
import protocol.CodeMessage;
import protocol.DetailMessage;
import protocol.DeviceDetail;
import protocol.FileInfo;
import protocol.IntMessage;
import protocol.MessageRegistry;
import protocol.MessageRegistryBeta;
import protocol.RecordMessage;
import stream.ByteChannel;
import util.CommUtils;
import util.HandoffSecurity;
import util.PairedDeviceStore;
import util.WifiP2pHandoffManager;

/**
 * A PC or pad connects to the app's listening Bluetooth sockets and talks to it with the app's own
 * channel, frame and TLV classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ListeningSocketsTest {
    private static final String PEER_MAC = "11:22:33:44:55:66";

    private static final String PC_MAC = "AA:BB:CC:DD:EE:01";

    @Before
    public void bluetoothOn() {
        phoneBluetoothOn();
    }

    /** Bluetooth on, the adapter bound to its service as on a phone. */
    public static void phoneBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A phone's adapter is bound to its Bluetooth service, which the app reads by reflection.
        Class<?> service = ReflectionHelpers.loadClass(ListeningSocketsTest.class.getClassLoader(),
                "android.bluetooth.IBluetooth");
        ReflectionHelpers.setField(adapter, "mService",
                Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> null));
        // Singletons outlive a test's Application under Robolectric: the Wi-Fi P2P one is made again.
        WifiP2pHandoffManager.instance = null;
        WifiP2pReceiverManager.networkReceiver = null;
    }

    /** The peer's end of an accepted socket: frames go out through its transport channel. */
    public static final class Peer implements ByteChannel {
        public final OutputStream toApp;

        final InputStream fromApp;

        final HandoffChannel transport = new HandoffChannel(this);

        public final List<TlvItem> received = new CopyOnWriteArrayList<>();

        /** Every byte the app wrote to the peer. */
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();

        DataSink sink;

        /** The socket of the link, as the app holds it. */
        final BluetoothSocket socket;

        Peer(Supplier<BluetoothAccepter> accepter) {
            this(accepter, PEER_MAC);
        }

        Peer(Supplier<BluetoothAccepter> accepter, String mac) {
            await(() -> accepter.get() != null && accepter.get().acceptThread != null
                    && accepter.get().acceptThread.serverSocket != null);
            BluetoothServerSocket server = accepter.get().acceptThread.serverSocket;
            BluetoothSocket socket = shadowOf(server).deviceConnected(
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
            this.socket = socket;
            toApp = shadowOf(socket).getInputStreamFeeder();
            fromApp = shadowOf(socket).getOutputStreamSink();
        }

        /** The peer's end of a socket the app connected to it. */
        public Peer(BluetoothSocket socket) {
            this.socket = socket;
            toApp = shadowOf(socket).getInputStreamFeeder();
            fromApp = shadowOf(socket).getOutputStreamSink();
        }

        /** A model channel of the peer on one service id (frame). */
        public ModelChannel model(byte[] frame, TlvCodec codec) {
            ModelChannel model = new ModelChannel(new RouterChannel(frame, transport), codec);
            model.setReceiver(received::add);
            return model;
        }

        /** The bytes the peer's transport makes of one message, without sending them. */
        public static byte[] encode(byte[] frame, TlvCodec codec, TlvItem item) {
            List<byte[]> out = new ArrayList<>();
            HandoffChannel holder = new HandoffChannel(new Peer.Held(out));
            new ModelChannel(new RouterChannel(frame, holder), codec).send(item);
            return out.get(0);
        }

        /** The messages on one service id (frame) among packets the app sent the peer. */
        public static List<TlvItem> decode(byte[] frame, TlvCodec codec, List<byte[]> packets) {
            List<TlvItem> items = new ArrayList<>();
            HandoffChannel wire = new HandoffChannel(new Peer.Held(new ArrayList<>()));
            new ModelChannel(new RouterChannel(frame, wire), codec).setReceiver(items::add);
            packets.forEach(packet -> wire.write(packet, packet.length, 0));
            return items;
        }

        /** A channel that keeps what is written to it. */
        static final class Held implements ByteChannel {
            final List<byte[]> out;

            Held(List<byte[]> out) {
                this.out = out;
            }

            @Override
            public int read(byte[] bytes) {
                out.add(bytes);
                return 0;
            }

            @Override
            public boolean connect(ByteChannel byteChannel) {
                return false;
            }

            @Override
            public void setPaused(boolean isPaused) {
            }

            @Override
            public boolean addSink(DataSink dataSink) {
                return true;
            }

            @Override
            public void removeSink(DataSink dataSink) {
            }
        }

        /** Waits for the app, handing what it wrote to the peer's transport. */
        public void await(BooleanSupplier done) {
            await(done, 30000);
        }

        public void await(BooleanSupplier done, long millis) {
            long end = System.currentTimeMillis() + millis;
            while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
                pump();
                shadowOf(Looper.getMainLooper()).idle();
                sleep();
            }
        }

        void pump() {
            try {
                int available = fromApp == null ? 0 : fromApp.available();
                if (available > 0) {
                    byte[] buf = new byte[available];
                    int n = fromApp.read(buf);
                    raw.write(buf, 0, n);
                    if (sink != null) {
                        sink.write(buf, n, 0);
                    }
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public int read(byte[] bytes) {
            try {
                toApp.write(bytes);
                toApp.flush();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return 0;
        }

        @Override
        public boolean connect(ByteChannel byteChannel) {
            return false;
        }

        @Override
        public void setPaused(boolean isPaused) {
        }

        @Override
        public boolean addSink(DataSink dataSink) {
            sink = dataSink;
            return true;
        }

        @Override
        public void removeSink(DataSink dataSink) {
        }
    }

    static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Peer connectToPadSink() {
        ShadowSystemProperties.override("ro.build.characteristics", "tablet");
        new SinkConnectionHandler(RuntimeEnvironment.getApplication());
        HandoffSinkConnManager manager = HandoffSinkConnManager.getInstance();
        manager.startPadAcceptor();
        return new Peer(() -> manager.btAccepter);
    }

    /** A phone connects to the pad's sink socket: its IntOnly message (code 3) is echoed back. */
    @Test
    public void padSinkAnswersAPeersMessage() {
        Peer phone = connectToPadSink();
        ModelChannel model = phone.model(HicomApi.getConnectFrame(), MessageRegistryBeta.INSTANCE);
        IntOnlyMessage message = new IntOnlyMessage();
        message.code = 3;
        assertEquals(0, model.send(message));
        phone.await(() -> !phone.received.isEmpty());
        assertEquals(1, phone.received.size());
        assertEquals(3, ((IntOnlyMessage) phone.received.get(0)).code);
    }

    /** A PC connects to the phone's MDC socket: its connect request is answered (0, accepted). */
    @Test
    public void phoneMdcSocketAnswersAPcsConnectRequest() {
        Context context = RuntimeEnvironment.getApplication();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        Robolectric.buildService(MainService.class).create();
        Peer pc = new Peer(() -> PcMdcConnectManager.sInstance.bluetoothAcceptor);
        ModelChannel model = pc.model(HicomApi.getConnectFrame(), MessageRegistryBeta.INSTANCE);
        ConfigMessage request = new ConfigMessage();
        request.modelId = 5;
        request.subModelId = 0xff;
        request.deviceName = "PC";
        request.randomKey = "00112233445566778899aabbccddeeff";
        request.syraTecSupport = 1;
        assertEquals(0, model.send(request));
        pc.await(() -> !pc.received.isEmpty());
        assertEquals(1, pc.received.size());
        assertEquals(0, ((StatusMessage) pc.received.get(0)).status);
    }

    /** A frame whose checksum does not match is refused; the next well-formed one is answered. */
    @Test
    public void padSinkRefusesAMalformedFrame() {
        Peer phone = connectToPadSink();
        phone.model(HicomApi.getConnectFrame(), MessageRegistryBeta.INSTANCE);
        IntOnlyMessage message = new IntOnlyMessage();
        message.code = 3;
        byte[] frame = Peer.encode(HicomApi.getConnectFrame(), MessageRegistryBeta.INSTANCE, message);
        byte[] malformed = frame.clone();
        malformed[malformed.length - 1] ^= 0x55;
        phone.read(malformed);
        phone.await(() -> false, 1000);
        assertTrue(phone.received.isEmpty());
        phone.read(frame);
        phone.await(() -> !phone.received.isEmpty());
        assertEquals(1, phone.received.size());
    }

    /** A PC's link as the PC opened it: the PC's end, the phone's logic and the link's channel. */
    public static final class PcLink {
        public Peer pc;

        public PcLogic logic;

        public int channel;
    }

    /**
     * A PC paired before opens the connection to the phone's channel socket and sends its
     * connection config; once the device manager has authenticated it, the phone answers the
     * config (0, accepted) and starts the PC's businesses on that channel: the PC's multi-screen
     * start (a RecordMessage on the register frame) reaches the share screen manager, which takes
     * the app it names and answers 0 on the same frame.
     */
    @Test
    public void pcOpeningTheConnectionReachesItsBusinesses() {
        PcLink link = connectPc(PC_MAC);
        ModelChannel share = link.pc.model(HicomApi.getRegisterFrame(), HandoffCreatorRegistry.INSTANCE);
        RecordMessage start = new RecordMessage();
        start.id = 0;
        start.name = "com.example.app";
        start.count = 1;
        assertEquals(0, share.send(start));
        link.pc.await(() -> link.pc.received.size() > 1);
        assertEquals(0, ((IntMessage) link.pc.received.get(1)).value);
        assertEquals("com.example.app", link.logic.shareScreenManagers.get(link.channel).castName);
    }

    /**
     * The connection notification's Disconnect with a PC that opened the link: while connected
     * co-auth names the PC (by its Bluetooth address) to the system; the action tells the PC to
     * disconnect and closes the link, and once the link's end is gone the PC's businesses and
     * session are dropped and the notification goes.
     */
    @Test
    public void notificationDisconnectTellsThePcAndDropsItsLink() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        PcLink link = connectPc("AA:BB:CC:DD:EE:05");
        assertEquals(HandoffUtils.hashMacAddress("AA:BB:CC:DD:EE:05"),
                Settings.Secure.getString(app.getContentResolver(), "coauth_pcassistant_device_type"));
        // The notification was handed to ControlPanelService; its Disconnect starts the app's service.
        List<Notification> shown = new ArrayList<>();
        link.pc.await(() -> {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                Notification posted = started.getParcelableExtra("EXTRA_NOTIFICATION");
                if (posted != null) {
                    shown.add(posted);
                }
            }
            return !shown.isEmpty();
        });
        Intent disconnect = shadowOf(shown.get(0).actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(CheckCollaborationExistService.class, disconnect).create().startCommand(0, 1);

        Supplier<List<byte[]>> commands = () -> framesOf(link.pc.raw.toByteArray(), HicomApi.getAckFrame());
        link.pc.await(() -> !commands.get().isEmpty() && !link.pc.socket.isConnected());
        byte[] frame = commands.get().get(0);
        assertEquals(0, ((DisconnectCommand) MessageFactory.INSTANCE.decode(frame, frame.length - 3, 3)).disconnReason);
        assertFalse(link.pc.socket.isConnected());
        // The PC's end goes too (under Robolectric the phone's blocked read ends only then).
        link.pc.toApp.close();
        link.pc.await(() -> link.logic.sessionRecords.findSessionIdByChannel(link.channel) == -1);
        assertEquals(-1, link.logic.sessionRecords.findSessionIdByChannel(link.channel));
        assertFalse(link.logic.coAuthManagers.containsKey(link.channel));
        assertEquals("", Settings.Secure.getString(app.getContentResolver(), "coauth_pcassistant_device_type"));
        assertNull(NotificationHelper.getInstance().connState);
    }

    /** The PC links this test opened; each is closed by its PC after the test. */
    private final List<PcLink> links = new ArrayList<>();

    /** Each test's PC has its own address: the phone keeps a device adapter per PC. */
    private PcLink connectPc(String pcMac) {
        PairedDeviceStore.addPairedDevice(pcMac, 1, pcMac, 0, "PC", "", 0, "");
        PcLink link = pcOpensTheConnection(pcMac, "PC");
        links.add(link);
        return link;
    }

    @After
    public void pcsCloseTheirLinks() throws IOException {
        for (PcLink link : links) {
            pcClosesTheLink(link);
        }
    }

    /**
     * The PC closes its link and the phone's end of it is gone: its cleanup runs on the shared
     * device-adapter thread, which a cleanup outliving the test's Application would stop.
     */
    public static void pcClosesTheLink(PcLink link) throws IOException {
        link.pc.toApp.close();
        link.pc.await(() -> link.logic.sessionRecords.findSessionIdByChannel(link.channel) == -1);
    }

    /**
     * The PC at mac opens the connection to the phone's channel socket and sends its connection
     * config under its name; the device manager finds it trusted; the phone accepts it (0) and its
     * businesses start.
     */
    public static PcLink pcOpensTheConnection(String mac, String name) {
        return pcOpensTheConnection(mac, name, new byte[] {1, 0, 1});
    }

    /** As above, the PC announcing its capability bytes in its connection config. */
    public static PcLink pcOpensTheConnection(String mac, String name, byte[] capability) {
        // The connection notification's helper is this run's: the singleton outlives a test's
        // Application (and an earlier run may have left its receiver registered there).
        NotificationHelper.instance = null;
        // The phone's device adapter comes up with Bluetooth on, as the listener service's start
        // has it (an earlier run in this process may have left it up with Bluetooth off).
        LocalDevicePhoneManager.getInstance().unregisterAdapter();
        LocalDevicePhoneManager.getInstance().registerDeviceAdapter();
        Peer pc = new Peer(() -> BtChannelManager.getInstance().acceptor, mac);
        ModelChannel model = pc.model(HicomApi.getConnectFrame(), MessageRegistryBeta.INSTANCE);
        PcLogic logic = ((PcDeviceManager) DeviceAdapterRegistry.getAdapter(1).get()).pcLogic;
        // The helper's buttons and PcLogic's instance are this adapter's logic, the one logic of an
        // app start (a test that builds its own logic takes both over).
        NotificationHelper.getInstance().callback = new PcLogic.NotificationCallback(logic);
        PcLogic.instance = logic;
        IntSupplier channel = () -> logic.sessionRecords.getChannelId(logic.sessionRecords.findSessionId(mac, 1));
        pc.await(() -> logic.connectionManager.records.getModelChannel(channel.getAsInt(),
                HicomApi.getConnectFrame()) != null);
        ConnectionConfigMessage config = new ConnectionConfigMessage();
        config.deviceId = "pc-device-hash";
        config.deviceName = name;
        config.payload = capability;
        DeviceManager deviceManager = DeviceManager.getInstance(null);
        int earlierRequests = deviceManager.authenticateRequests.size();
        assertEquals(0, model.send(config));
        pc.await(() -> deviceManager.authenticateRequests.size() > earlierRequests);
        assertTrue(deviceManager.authenticateRequests.size() > earlierRequests);
        // The device manager finds the PC trusted.
        deviceManager.authenticateListener.onGetAuthenticationStatus("pc-network", 1, 2035);
        pc.await(() -> !pc.received.isEmpty());
        assertEquals(0, ((ConnectionConfigMessage) pc.received.get(0)).sinkType);
        pc.await(() -> logic.coAuthManagers.containsKey(channel.getAsInt()));
        assertTrue(logic.coAuthManagers.containsKey(channel.getAsInt()));
        PcLink link = new PcLink();
        link.pc = pc;
        link.logic = logic;
        link.channel = channel.getAsInt();
        return link;
    }

    /**
     * The frames of one service id (frame) among the single packets the app wrote to the peer:
     * 0x5A, a 4-byte size, the flag byte, the frame, a CRC.
     */
    static List<byte[]> framesOf(byte[] raw, byte[] serviceId) {
        List<byte[]> frames = new ArrayList<>();
        int i = 0;
        while (i + 6 <= raw.length && raw[i] == 0x5A) {
            int size = ((raw[i + 1] & 0xff) << 24) | ((raw[i + 2] & 0xff) << 16) | ((raw[i + 3] & 0xff) << 8)
                    | (raw[i + 4] & 0xff);
            if ((raw[i + 5] & 3) == 0 && i + 5 + size <= raw.length) {
                byte[] frame = Arrays.copyOfRange(raw, i + 6, i + 5 + size);
                if (Arrays.equals(serviceId, Arrays.copyOf(frame, 3))) {
                    frames.add(frame);
                }
            }
            i += 5 + size + 2;
        }
        return frames;
    }

    @After
    public void resetInCallManager() {
        HandoffInCallServiceManager manager = HandoffInCallServiceManager.getInstance();
        if (manager.callServer != null) {
            manager.callServer.stop();
            manager.callServer = null;
        }
        manager.inCallSupported = false;
        manager.handler = null;
        manager.pendingCalls.clear();
    }

    /**
     * During the collaboration with a PC that opened the link, telecom binds the in-call service
     * and a call's state goes to the PC (CallInfo on the disconnect frame).
     */
    @Test
    public void callDuringCollaborationWithThePcReachesThePc() {
        // The listener service binds the main service, which sets the in-call manager up.
        Robolectric.buildService(MainService.class).create();
        callReachesThePc(connectPc("AA:BB:CC:DD:EE:02"));
    }

    /**
     * With only the listener service running (no main service), a call during the collaboration
     * with a PC that opened the link still goes to the PC, telling it of the phone's wired headset.
     */
    @Test
    public void callReachesThePcWithoutTheMainService() {
        // the PC's logic (which sets the in-call and voice-device managers up with its context) is
        // this run's, and no earlier test's main service has set the voice-device manager up
        DeviceAdapterRegistry.adapters.remove(1);
        HandoffInCallServiceManager.getInstance().handler = null;
        HandoffManager.InstanceHolder.instance.context = null;
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        shadowOf(audio).addOutputDevice(headset, false);
        Robolectric.buildService(CloseRangeListenerService.class).create();
        assertEquals(1, callReachesThePc(connectPc("AA:BB:CC:DD:EE:0C")).headSetDevice);
        // unplugged again: this Application's audio outlives the test (e.g. as the PC adapter's context)
        shadowOf(audio).removeOutputDevice(headset, false);
    }

    /** Telecom binds the in-call service during the collaboration; a ringing call reaches the PC. */
    private static CallInfo callReachesThePc(PcLink link) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName inCall = new ComponentName(app, HandoffInCallService.class);
        link.pc.await(() -> app.getPackageManager().getComponentEnabledSetting(inCall)
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(inCall));

        Intent bind = new Intent(InCallService.SERVICE_INTERFACE).setClass(app, HandoffInCallService.class);
        HandoffInCallService service = Robolectric.buildService(HandoffInCallService.class, bind).create().get();
        assertNotNull(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        Call call = HandoffInCallServiceTest.newCall(Call.STATE_RINGING);
        service.onCallAdded(call);

        link.pc.await(() -> !framesOf(link.pc.raw.toByteArray(), HicomApi.getDisconnectFrame()).isEmpty());
        byte[] frame = framesOf(link.pc.raw.toByteArray(), HicomApi.getDisconnectFrame()).get(0);
        TlvCodec pcCodec = new TlvCodec() {
            @Override
            public TlvItem.Creator<?> findCreator(int type) {
                return type == 0x2301 ? CallInfo.CREATOR : null;
            }
        };
        CallInfo callInfo = (CallInfo) pcCodec.decode(frame, frame.length - 3, 3);
        assertEquals(Call.STATE_RINGING, callInfo.callState);
        return callInfo;
    }

    /** Telecom as the phone has it, keeping the end and answer requests the app hands it. */
    @Implements(TelecomManager.class)
    public static class TelecomRequests extends ShadowTelecomManager {
        final List<String> requests = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        public boolean endCall() {
            requests.add("endCall");
            return super.endCall();
        }

        @Implementation
        @Override
        protected void acceptRingingCall() {
            requests.add("acceptRingingCall");
        }
    }

    /**
     * The PC at mac opens its link while the main service is up, whose start sets the call manager
     * up on this test's Application (the singleton outlives one, so its set-up is undone first);
     * the link once the call manager has its call channel.
     */
    private PcLink connectPcWithCallManager(String mac) {
        HandoffCallManager.getInstance().handler = null;
        // a server another run left behind is not this link's
        HandoffCallServer earlier = HandoffCallManager.getInstance().handoffServer;
        Robolectric.buildService(MainService.class).create();
        PcLink link = connectPc(mac);
        link.pc.await(() -> {
            HandoffCallServer server = HandoffCallManager.getInstance().handoffServer;
            return server != null && server != earlier;
        });
        return link;
    }

    /**
     * During the collaboration with a PC that opened the link, the PC's call responses on the
     * session frame go to telecom: 150 ends the call, 151 with state 0 answers the ringing one.
     */
    @Test
    @Config(shadows = TelecomRequests.class)
    public void pcEndsAndAnswersACallThroughTelecom() {
        Application phone = RuntimeEnvironment.getApplication();
        shadowOf(phone).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        PcLink link = connectPcWithCallManager("AA:BB:CC:DD:EE:06");
        TelecomRequests telecom = Shadow.extract(phone.getSystemService(TelecomManager.class));
        ModelChannel calls = link.pc.model(HicomApi.getSessionFrame(), app.handoff8.MessageFactory.getInstance());
        HandoffCallResponse end = new HandoffCallResponse();
        end.callId = 150;
        assertEquals(0, calls.send(end));
        link.pc.await(() -> !telecom.requests.isEmpty());
        HandoffCallResponse answer = new HandoffCallResponse();
        answer.callId = 151;
        answer.responseCode = 0;
        assertEquals(0, calls.send(answer));
        link.pc.await(() -> telecom.requests.size() > 1);
        assertEquals(Arrays.asList("endCall", "acceptRingingCall"), telecom.requests);
    }

    /**
     * With only the listener service running (no main service), the PC's end-call request on the
     * session frame goes to telecom and its link stays up: its co-auth public key still reaches
     * the executor.
     */
    @Test
    @Config(shadows = TelecomRequests.class)
    public void pcEndsACallWithoutTheMainService() {
        // no earlier test's main service has set the call manager up, and the PC's logic (which
        // sets it up with its context) is this run's: the adapter singleton outlives an Application
        HandoffCallManager.getInstance().handler = null;
        DeviceAdapterRegistry.adapters.remove(1);
        HandoffCallServer earlier = HandoffCallManager.getInstance().handoffServer;
        Robolectric.buildService(CloseRangeListenerService.class).create();
        HandoffCoAuthService coAuth = Robolectric.buildService(HandoffCoAuthService.class).create().get();
        PcLink link = connectPc("AA:BB:CC:DD:EE:0B");
        link.pc.await(() -> HandoffCallManager.getInstance().handoffServer != earlier);
        TelecomRequests telecom = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class));
        HandoffCallResponse end = new HandoffCallResponse();
        end.callId = 150;
        assertEquals(0, link.pc.model(HicomApi.getSessionFrame(), app.handoff8.MessageFactory.getInstance()).send(end));
        link.pc.await(() -> !telecom.requests.isEmpty());
        assertEquals(Arrays.asList("endCall"), telecom.requests);
        RawPayloadMessage publicKey = new RawPayloadMessage();
        publicKey.data = new byte[] {1, 2, 3};
        assertEquals(0, link.pc.model(HicomApi.pauseFrame, CoAuthMessageRegistry.INSTANCE).send(publicKey));
        link.pc.await(() -> coAuth.authExecutor != null && coAuth.authExecutor.publicKey != null);
        assertArrayEquals(publicKey.data, coAuth.authExecutor.publicKey);
    }

    /**
     * With only the listener service running (no main service), the PC's voice-device switches on
     * the session frame are carried out: "PHONE" then "PAD", each answered to the PC with the
     * voice's new place (HandoffCallVoiceResponse mode 0, then 1).
     */
    @Test
    public void pcSwitchesTheCallVoiceWithoutTheMainService() {
        // no earlier test's main service has set the voice-device manager up, and the PC's logic
        // (which sets it up) is this run's
        HandoffManager.InstanceHolder.instance.context = null;
        DeviceAdapterRegistry.adapters.remove(1);
        HandoffCallServer earlier = HandoffCallManager.getInstance().handoffServer;
        Robolectric.buildService(CloseRangeListenerService.class).create();
        PcLink link = connectPc("AA:BB:CC:DD:EE:0D");
        link.pc.await(() -> HandoffCallManager.getInstance().handoffServer != earlier);
        ModelChannel calls = link.pc.model(HicomApi.getSessionFrame(), app.handoff8.MessageFactory.getInstance());
        for (String device : Arrays.asList("PHONE", "PAD")) {
            HandoffCallVoiceNotify voice = new HandoffCallVoiceNotify();
            voice.voiceText = device;
            assertEquals(0, calls.send(voice));
        }
        Supplier<List<Integer>> modes = () -> link.pc.received.stream()
                .filter(HandoffCallVoiceResponse.class::isInstance)
                .map(item -> ((HandoffCallVoiceResponse) item).mode).collect(Collectors.toList());
        link.pc.await(() -> modes.get().size() > 1);
        assertEquals(Arrays.asList(0, 1), modes.get());
    }

    /** The PC's mute notify "1" on the session frame flips the phone's microphone mute. */
    @Test
    public void pcMuteNotifyFlipsTheMicrophoneMute() {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        assertFalse(audio.isMicrophoneMute());
        PcLink link = connectPcWithCallManager("AA:BB:CC:DD:EE:07");
        HandoffCallMuteNotify mute = new HandoffCallMuteNotify();
        mute.callId = "1";
        mute.muteState = "1";
        assertEquals(0, link.pc.model(HicomApi.getSessionFrame(), app.handoff8.MessageFactory.getInstance())
                .send(mute));
        link.pc.await(audio::isMicrophoneMute);
        assertTrue(audio.isMicrophoneMute());
    }

    /** The PC's link going down stops the call manager's call server. */
    @Test
    public void pcLinkGoingDownStopsTheCallServer() throws IOException {
        PcLink link = connectPcWithCallManager("AA:BB:CC:DD:EE:08");
        HandoffCallServer server = HandoffCallManager.getInstance().handoffServer;
        assertNotNull(server);
        pcClosesTheLink(link);
        link.pc.await(() -> HandoffCallManager.getInstance().handoffServer == null);
        assertNull(HandoffCallManager.getInstance().handoffServer);
        assertNull(server.channel);
    }

    /** A file app's provider: one PDF, its display name and content; as the media store, it scans a file. */
    public static final class FilesProvider extends ContentProvider {
        static final Uri SCANNED = MediaStore.Files.getContentUri("external", 1);

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, SCANNED);
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (projection != null) {
                return new MatrixCursor(projection);
            }
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"report.pdf"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File file = File.createTempFile("report", ".pdf");
                file.deleteOnExit();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * With a PC that opened the link: the PC turns its distributed files on (its hmdfs
     * message makes the phone's group in the distributed file service); a trusted file app opens
     * a file with the PC, the service is handed the file and the PC gets the open-file request.
     */
    @Test
    public void fileOpenedWithThePcReachesTheDistributedFileServiceAndThePc() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FilesProvider.class, "com.example.files");
        PackageInfo fileManager = new PackageInfo();
        fileManager.packageName = "com.example.filemanager";
        fileManager.applicationInfo = new ApplicationInfo();
        fileManager.applicationInfo.packageName = "com.example.filemanager";
        fileManager.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(fileManager);
        PcLink link = connectPc("AA:BB:CC:DD:EE:04");
        HandoffDistributedFileManager dfs = HandoffDistributedFileManager.getInstance();
        link.pc.await(() -> dfs.transferTask != null && dfs.pendingState == link.channel);

        // The PC's hmdfs message on the data frame.
        HmdfsMessageNotification message = new HmdfsMessageNotification();
        message.messageText = "0#192.168.49.1:6000";
        assertEquals(0, link.pc.model(HicomApi.getDataFrame(), ProtocolRegistry.instance).send(message));
        DistributedFileService service = DistributedFileService.instance;
        link.pc.await(() -> service.groups.containsKey("OneHop_MDFS_PC"));

        Uri file = Uri.parse("content://com.example.files/doc/report.pdf");
        ActivityController<FileProviderActivity> controller = Robolectric.buildActivity(FileProviderActivity.class,
                new Intent(Intent.ACTION_VIEW).setClass(app, FileProviderActivity.class)
                        .setDataAndType(file, "application/pdf"));
        ReflectionHelpers.setField(Activity.class, controller.get(), "mReferrer", "com.example.filemanager");
        controller.create();

        Supplier<List<TlvItem>> pcRequests = () -> {
            List<TlvItem> requests = new ArrayList<>();
            for (byte[] frame : framesOf(link.pc.raw.toByteArray(), HicomApi.getDataFrame())) {
                TlvItem item = ProtocolRegistry.instance.decode(frame, frame.length - 3, 3);
                if (item instanceof HandoffDFSOpenFileRequest) {
                    requests.add(item);
                }
            }
            return requests;
        };
        link.pc.await(() -> !pcRequests.get().isEmpty());
        assertTrue(service.openFiles.containsKey(file.toString()));
        HandoffDFSOpenFileRequest request = (HandoffDFSOpenFileRequest) pcRequests.get().get(0);
        assertTrue(request.fileName.endsWith("/report.pdf"));
        assertEquals("application/pdf", request.filePath);
    }

    /**
     * The Wi-Fi P2P channel asks the PC logic's file port for the file it carries
     * (WifiP2pMessageHandler): the port is the file share manager's, which takes the PC's
     * connection.
     */
    @Test
    public void fileSentThroughTheWifiP2pFilePortReachesTheFileShareManager() throws IOException {
        PcLink link = connectPc("AA:BB:CC:DD:EE:03");
        link.pc.await(() -> link.logic.fileShareManager != null);
        int port = new FileTransferBridge(link.logic).sendFile("127.0.0.1");
        assertTrue(port > 0);
        FileShareManager manager = link.logic.fileShareManager;
        try (Socket pcSocket = new Socket("127.0.0.1", port)) {
            link.pc.await(() -> !manager.clients.isEmpty());
            assertEquals(1, manager.clients.size());
        } finally {
            manager.serverSocket.close();
        }
    }

    /**
     * The PC shares a file in one batch (start, its one slice, end) through the file port, then
     * starts the next batch and cancels it before any slice: the cancel takes back only what that
     * batch received, and the file of the batch before stays.
     */
    @Test
    public void cancellingTheNextBatchKeepsTheFileSharedBefore() throws IOException {
        PcLink link = connectPc("AA:BB:CC:DD:EE:0E");
        link.pc.await(() -> link.logic.fileShareManager != null);
        FileShareManager manager = link.logic.fileShareManager;
        int port = new FileTransferBridge(link.logic).sendFile("127.0.0.1");
        try (Socket pcSocket = new Socket("127.0.0.1", port)) {
            link.pc.await(() -> !manager.clients.isEmpty());
            InputStream in = pcSocket.getInputStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            Supplier<List<Integer>> codes = () -> {
                try {
                    while (in.available() > 0) {
                        raw.write(in.read());
                    }
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                return framesOf(raw.toByteArray(), HicomApi.getStatusFrame()).stream()
                        .map(frame -> MessageRegistry.INSTANCE.decode(frame, frame.length - 3, 3))
                        .filter(item -> item instanceof CodeMessage)
                        .map(item -> ((CodeMessage) item).code).collect(Collectors.toList());
            };
            byte[] content = "kept".getBytes(StandardCharsets.UTF_8);
            pcShares(pcSocket, 1, "D:\\docs\\kept.txt", content.length, null);
            pcShares(pcSocket, 2, "kept.txt", 0, content);
            pcShares(pcSocket, 3, null, 0, null);
            link.pc.await(() -> codes.get().size() == 1);
            File kept = new File(Environment.getExternalStorageDirectory(), FileUtils.shareDirName + "/kept.txt");
            assertTrue(kept.exists());
            pcShares(pcSocket, 1, "D:\\docs\\next.txt", content.length, null);
            pcShares(pcSocket, 4, null, 0, null);
            link.pc.await(() -> codes.get().size() == 2);
            // The cancel's clean-up follows its answer on the share server's thread.
            shadowOf(manager.clients.get(manager.clients.size() - 1).batchShareServer.workerThread.getLooper()).idle();
            assertEquals(Arrays.asList(0, -1), codes.get());
            assertTrue(kept.exists());
        } finally {
            manager.serverSocket.close();
        }
    }

    /**
     * The PC's batch share request of a kind (1 start with the entry name, 2 the one slice of a
     * label, 3 end, 4 cancel with -1) on the file connection's status frame.
     */
    private static void pcShares(Socket pcSocket, int kind, String name, long size, byte[] body) throws IOException {
        DetailMessage request = new DetailMessage();
        request.kind = kind;
        if (kind == 1) {
            FileInfo entry = new FileInfo();
            entry.name = name;
            entry.modified = size;
            request.entries = new ArrayList<>(Arrays.asList(entry));
        } else {
            request.label = name;
        }
        request.retries = 1;
        request.startTime = 1;
        request.body = body;
        request.code = -1;
        pcSocket.getOutputStream().write(Peer.encode(HicomApi.getStatusFrame(), MessageRegistry.INSTANCE, request));
    }

    /**
     * The PC sends a file (its DeviceDetail, type 2, on the query frame); the phone asks for the
     * PC's file server (ChannelMessage, ctrlCode 1, on the ack frame), the PC answers with the
     * server's address and port (RemoteServerStatus) and its server hands the file over: the
     * first bytes, the rest once rest counts down (with none, the PC holds until the phone goes).
     */
    private static Future<Integer> pcSendsAFile(Peer pc, String path, byte[] content, int sentBeforeHolding,
            CountDownLatch rest) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        FutureTask<Integer> served = new FutureTask<>(() -> {
            // The PC's file server, as the phone's download reads it.
            try (ServerSocket listening = server; Socket phone = listening.accept()) {
                DataInputStream in = new DataInputStream(phone.getInputStream());
                DataOutputStream out = new DataOutputStream(phone.getOutputStream());
                in.readShort();
                out.writeShort(1);
                out.writeByte(1);
                out.writeInt(1);
                out.writeByte(2);
                out.writeLong(content.length);
                out.writeByte(16);
                out.writeUTF(path.substring(path.lastIndexOf('\\') + 1));
                out.writeByte(17);
                out.writeLong(content.length);
                out.write(content, 0, sentBeforeHolding);
                out.flush();
                if (rest != null) {
                    rest.await(30, TimeUnit.SECONDS);
                    out.write(content, sentBeforeHolding, content.length - sentBeforeHolding);
                    out.flush();
                }
                // The PC waits until the phone closes its end.
                return in.read();
            }
        });
        new Thread(served, "pc-file-server").start();
        Supplier<List<ChannelMessage>> serverRequests = () -> {
            List<ChannelMessage> requests = new ArrayList<>();
            for (byte[] frame : framesOf(pc.raw.toByteArray(), HicomApi.getAckFrame())) {
                TlvItem item = MessageFactory.INSTANCE.decode(frame, frame.length - 3, 3);
                if (item instanceof ChannelMessage) {
                    requests.add((ChannelMessage) item);
                }
            }
            return requests;
        };
        int earlierRequests = serverRequests.get().size();
        DeviceDetail file = new DeviceDetail();
        file.type = 2;
        file.name = path;
        file.width = 1;
        file.height = 1;
        assertEquals(0, pc.model(HicomApi.getQueryFrame(), protocol.MessageFactory.INSTANCE).send(file));
        pc.await(() -> serverRequests.get().size() > earlierRequests);
        assertEquals(1, serverRequests.get().get(earlierRequests).ctrlCode);
        RemoteServerStatus status = new RemoteServerStatus();
        status.port = 10;
        status.secondPort = CommUtils.strIpToInt(server.getInetAddress().getHostAddress());
        status.sid = server.getLocalPort();
        assertEquals(0, pc.model(HicomApi.getAckFrame(), MessageFactory.INSTANCE).send(status));
        return served;
    }

    /**
     * A file the PC sends lands in the share folder with its name and content while the
     * floating preview shows its progress, and the "received" notification follows; a second
     * file in the same run lands too.
     */
    @Test
    public void filesThePcSendsLandOnThePhone() throws Exception {
        // The preview's window is made afresh with the PC's businesses, as at an app start.
        ReceiveFileView.sInstance = null;
        PcLink link = connectPc("AA:BB:CC:DD:EE:06");
        phoneReceives(link.pc, "notes.txt", "notes the PC sent to the phone, 40 bytes");
        phoneReceives(link.pc, "report.txt", "the second file");
    }

    /**
     * The PC sends the file name with content: it lands in the share folder, the preview's
     * progress runs to the end (on its 8 ms ticks, the clock going on while waiting) and the
     * "received" notification names it, with its View action.
     */
    private void phoneReceives(Peer pc, String name, String text) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        String path = "C:\\Users\\pc\\Documents\\" + name;
        CountDownLatch rest = new CountDownLatch(1);
        pcSendsAFile(pc, path, content, 1, rest);
        // The content goes on once the preview is set up (a transfer takes that long).
        ReceiveFileView preview = ReceiveFileView.getInstance(app);
        pc.await(() -> path.equals(preview.mFilePath) && !preview.mHandler.hasMessages(1) && preview.mIsInitDone);
        rest.countDown();
        File landed = new File(Environment.getExternalStorageDirectory(), FileUtils.shareDirPath + name);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        pc.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8));
            Notification received = shadowOf(manager).getNotification(19088754);
            return received != null && name.equals(received.extras.getString(Notification.EXTRA_TEXT))
                    && ReceiveFileView.sScreenshotLayout.isAttachedToWindow() && preview.sweepProgress == 100;
        });
        assertArrayEquals(content, Files.readAllBytes(landed.toPath()));
        assertTrue(ReceiveFileView.sScreenshotLayout.isAttachedToWindow());
        assertEquals(100, preview.sweepProgress);
        Notification received = shadowOf(manager).getNotification(19088754);
        assertEquals(name, received.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, received.actions.length);
    }

    /**
     * The PC's file comes whole at once, before the preview is set up: it lands, its media scan
     * ends without a crash (the app's crash handler would kill the process) and the "received"
     * notification names it.
     */
    @Test
    public void fileThePcSendsAtOnceLandsAndIsScanned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReceiveFileView.sInstance = null;
        PcLink link = connectPc("AA:BB:CC:DD:EE:09");
        byte[] content = "sent at once".getBytes(StandardCharsets.UTF_8);
        pcSendsAFile(link.pc, "C:\\Users\\pc\\Documents\\once.txt", content, content.length, null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int pid = Process.myPid();
        link.pc.await(() -> ShadowProcess.wasKilled(pid) || shadowOf(manager).getNotification(19088754) != null);
        // the scan (queued before the notification) and its completion on the background thread
        shadowOf(HandoffThread.ensureLooper()).idle();
        shadowOf(com.android.internal.os.BackgroundThread.getHandler().getLooper()).idle();
        shadowOf(ReceiveFileView.getInstance(app).mHandler.getLooper()).idle();
        assertFalse(ShadowProcess.wasKilled(pid));
        File landed = new File(Environment.getExternalStorageDirectory(), FileUtils.shareDirPath + "once.txt");
        assertArrayEquals(content, Files.readAllBytes(landed.toPath()));
        assertEquals("once.txt", shadowOf(manager).getNotification(19088754).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * The user stops the PC's recording before its first frame (nothing to
     * scan, so its jump to the gallery stays asked for), then the PC sends a file: it lands under
     * the preview, the media store scans it, the preview takes its uri and the app keeps running.
     */
    @Test
    public void fileThePcSendsAfterARecordingStoppedEarlyIsScanned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FilesProvider.class, MediaStore.AUTHORITY);
        ReceiveFileView.sInstance = null;
        PcLink link = connectPc("AA:BB:CC:DD:EE:0A");
        Intent record = new Intent(app, RecordVideoActivity.class).putExtra("video_recorder_time", 60000L);
        Robolectric.buildActivity(RecordVideoActivity.class, record).setup().get().btHorStop.performClick();
        phoneReceives(link.pc, "after.txt", "sent after the recording");
        // the scan and its completion on the background thread
        shadowOf(HandoffThread.ensureLooper()).idle();
        shadowOf(com.android.internal.os.BackgroundThread.getHandler().getLooper()).idle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(FilesProvider.SCANNED, ReceiveFileView.getInstance(app).mShareUri);
    }

    /**
     * During a receive from the PC: the preview swiped away, the progress notification
     * takes over; its Cancel stops the download (the PC's server sees the phone go) and removes
     * the progress and the partial file.
     */
    @Test
    public void cancelOnTheProgressNotificationStopsAReceive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        ReceiveFileView.sInstance = null;
        PcLink link = connectPc("AA:BB:CC:DD:EE:07");
        Future<Integer> served = pcSendsAFile(link.pc, "C:\\Users\\pc\\Documents\\big.txt", new byte[4000], 1000, null);
        // The file is coming in under the preview.
        File partial = new File(Environment.getExternalStorageDirectory(), FileUtils.shareDirPath + "big.txt");
        ReceiveFileView preview = ReceiveFileView.getInstance(app);
        link.pc.await(() -> partial.exists() && ReceiveFileView.sScreenshotLayout.isAttachedToWindow());
        assertTrue(partial.exists());
        // The user swipes the preview to the right.
        View previewLayout = preview.mScreenshotPreviewLayout;
        preview.mHandler.post(() -> {
            previewLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 300, 0));
            previewLayout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300, 300, 0));
            previewLayout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300, 300, 0));
        });
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        link.pc.await(() -> shadowOf(manager).getNotification(19088756) != null);
        Notification progress = shadowOf(manager).getNotification(19088756);

        // The user taps its Cancel.
        service.withIntent(shadowOf(progress.actions[0].actionIntent).getSavedIntent()).startCommand(0, 1);
        link.pc.await(served::isDone);
        assertEquals(-1, (int) served.get());
        link.pc.await(() -> !partial.exists());
        assertFalse(partial.exists());
        assertNull(shadowOf(manager).getNotification(19088756));
    }

    /** A PC's multi-screen over its link: the link, its share and the DMSDP device it connected. */
    public static final class MultiScreen {
        public PcLink link;

        public HandoffShareScreenManagerNew manager;

        public DMSDPDevice device;
    }

    /**
     * A paired PC at mac opens its link, announcing its capability bytes in its connection config
     * (the PC closes it with pcClosesTheLink), and starts its multi-screen: over the link, the PC's
     * account auth on the connect frame, which the phone's auth service finishes with a session
     * key, encrypts the channel; the phone then joins the PC's Wi-Fi P2P group over the channel,
     * and the PC's multi-screen start connects its DMSDP device at the PC's address on that data
     * path, with the session key; the DMSDP service reports the device connected.
     */
    public static MultiScreen pcStartsMultiScreen(String mac, byte[] capability) throws IOException,
            InterruptedException {
        phoneBluetoothOn();
        Context context = RuntimeEnvironment.getApplication();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // The phone's Bluetooth address as the system keeps it: the share's DMSDP device goes by it.
        Settings.Secure.putString(context.getContentResolver(), "bluetooth_address", "11:22:33:44:55:77");
        PairedDeviceStore.addPairedDevice(mac, 1, mac, 0, "PC", "", 0, "");
        MultiScreen session = new MultiScreen();
        PcLink link = pcOpensTheConnection(mac, "PC", capability);
        session.link = link;
        Peer pc = link.pc;

        HichainAuthManager authService = pcStartsAccountAuth(pc);
        // The auth service ends the exchange with the key, which the phone's transport doubles.
        byte[] sessionKey = HandoffSecurity.hexToBytes("00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff", 64);
        pc.transport.setEncryptParams(true, sessionKey);
        authService.authCallback.onFinish(7, 1, "{\"sessionKey\":\"00112233445566778899aabbccddeeff\"}");

        // The phone (group client) announces itself on the ack frame; the PC names its group.
        ModelChannel p2p = pc.model(HicomApi.getAckFrame(), app.callback.ProtocolRegistry.INSTANCE);
        pc.await(() -> pc.received.stream().anyMatch(item -> item instanceof HandoffSetupCommand));
        ConnWifiP2pSetupRequest group = new ConnWifiP2pSetupRequest();
        group.ssid = "DIRECT-pc";
        group.passphrase = "pc-passphrase";
        group.goMac = new byte[] {0x02, 0x11, 0x22, 0x33, 0x44, 0x55};
        group.channel = 149;
        group.goIp = "192.168.49.1";
        group.gcIp = "";
        group.port = "0";
        int earlierJoins = WifiP2pManagerCommonEx.connectRequests.size();
        assertEquals(0, p2p.send(group));
        Intent interfaceCreated = new Intent("android.net.wifi.p2p.INTERFACE_CREATED")
                .putExtra("p2pInterfaceName", "lo");
        pc.await(() -> WifiP2pManagerCommonEx.connectRequests.size() > earlierJoins
                && !shadowOf((Application) context).getReceiversForIntent(interfaceCreated).isEmpty());
        assertTrue(WifiP2pManagerCommonEx.connectRequests.get(earlierJoins).startsWith("DIRECT-pc"));
        // The platform joins the group; its interface is the host's loopback, which has an address.
        context.sendBroadcast(interfaceCreated);
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));
        session.manager = link.logic.shareScreenManagers.get(link.channel);
        pc.await(() -> session.manager.mIsDataPathConnected);
        // The phone answers the group with its address there and the port its file share takes.
        pc.await(() -> pc.received.stream().anyMatch(item -> item instanceof ConnWifiP2pSetupResponse));
        ConnWifiP2pSetupResponse joined = (ConnWifiP2pSetupResponse) pc.received.stream()
                .filter(item -> item instanceof ConnWifiP2pSetupResponse).findFirst().get();
        assertEquals(CommUtils.strIpToInt("127.0.0.1"), joined.ip);
        assertTrue(joined.param > 0);
        link.logic.fileShareManager.serverSocket.close();

        PcAdapter.releaseAdapter();
        PcAdapter.sDmsdpAdapter = null;
        RecordMessage start = new RecordMessage();
        start.id = 0;
        start.name = "Study PC";
        start.count = 5001;
        assertEquals(0, pc.model(HicomApi.getRegisterFrame(), HandoffCreatorRegistry.INSTANCE).send(start));
        pc.await(() -> PcAdapter.sDmsdpAdapter != null && !PcAdapter.sDmsdpAdapter.connectedDevices.isEmpty());
        assertNotNull(PcAdapter.sDmsdpAdapter);
        session.device = PcAdapter.sDmsdpAdapter.connectedDevices.get("11:22:33:44:55:77");
        assertNotNull(session.device);
        assertEquals("192.168.49.1", session.device.g);
        assertEquals(5001, session.device.h);
        assertArrayEquals(sessionKey, session.device.k);
        PcAdapter.sDmsdpAdapter.deviceListeners.get(2).onDeviceChange(session.device, 101, null);
        HandoffShareScreenManagerNewTest.drain(session.manager.mDmsdpHandler);
        return session;
    }

    /**
     * Over the PC's Bluetooth link, the PC's account auth on the connect frame, which the phone's
     * auth service finishes with a session key, encrypts the channel; the phone then joins the PC's
     * Wi-Fi P2P group over the channel, and the PC's multi-screen start connects its DMSDP device
     * at the PC's address on that data path, with the session key.
     */
    @Test
    public void pcMultiScreenStartOverBluetoothConnectsItsDeviceOverTheDataPath() throws Exception {
        links.add(pcStartsMultiScreen("AA:BB:CC:DD:EE:05", new byte[] {1, 0, 1}).link);
        PcAdapter.releaseAdapter();
        PcAdapter.sDmsdpAdapter = null;
    }

    /**
     * While the PC's account auth (request 7) runs, the phone's auth service reports an error of
     * an earlier request (6): the PC's auth goes on, and once finished with its session key the
     * phone joins the PC's Wi-Fi P2P group over the channel.
     */
    @Test
    public void authErrorOfAnEarlierRequestLeavesThePcsAuthRunning() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        Peer pc = connectPc("AA:BB:CC:DD:EE:06").pc;
        HichainAuthManager authService = pcStartsAccountAuth(pc);

        authService.authCallback.onError(6, 1, 7006, "earlier request");
        pc.transport.setEncryptParams(true, HandoffSecurity.hexToBytes(
                "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff", 64));
        authService.authCallback.onFinish(7, 1, "{\"sessionKey\":\"00112233445566778899aabbccddeeff\"}");
        pc.model(HicomApi.getAckFrame(), app.callback.ProtocolRegistry.INSTANCE);
        pc.await(() -> pc.received.stream().anyMatch(item -> item instanceof HandoffSetupCommand));
        assertTrue(pc.received.stream().anyMatch(item -> item instanceof HandoffSetupCommand));
    }

    /** The PC starts its account auth (request 7); returns the phone's auth service running it. */
    private static HichainAuthManager pcStartsAccountAuth(Peer pc) throws IOException {
        HichainAuthManager authService = HichainAuthManager.getInstance(RuntimeEnvironment.getApplication());
        Object earlierAuth = authService.authCallback;
        TrustCircleAuthCmd auth = new TrustCircleAuthCmd();
        auth.requestId = 7;
        auth.setData(new byte[] {1, 2, 3});
        assertEquals(0, pc.model(HicomApi.getConnectFrame(), PrimaryTypeRegistry.instance).send(auth));
        pc.await(() -> authService.authCallback != earlierAuth);
        assertTrue(authService.authCallback != earlierAuth);
        return authService;
    }
}
