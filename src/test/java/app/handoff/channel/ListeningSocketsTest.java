package app.handoff.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.provider.Settings;

import com.huawei.android.net.wifi.p2p.WifiP2pManagerCommonEx;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.PcAdapter;
import com.huawei.hwdevicemanager.DeviceManager;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffShareScreenManagerNew;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkConnectionHandler;
import com.huawei.pcassistant.service.MainService;
import com.huawei.security.deviceauth.HichainAuthManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import app.callback.ProtocolRegistry;
import app.callback.WifiP2pReceiverManager;
import app.handoff.message.IntOnlyMessage;
import app.onehop.handoff.ChannelManager;
import app.onehop.handoff.HandoffChannelAdapter;
import app.proto.messages.ConfigMessage;
import app.proto.messages.StatusMessage;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.trigger.DeviceAdapterRegistry;
import app.trigger.LocalDevicePhoneManager;
import bluetooth.BtChannelManager;
import handoff.protocol.ConnWifiP2pSetupRequest;
import handoff.protocol.ConnectionConfigMessage;
import handoff.protocol.HandoffSetupCommand;
import handoff.trustcircle2.TrustCircleAuthCmd;
import handoff.types.PrimaryTypeRegistry;
import handoff10.BluetoothAccepter;
import handoff11.HicomApi;
import handoff2.HandoffCreatorRegistry;
import handoff5.PcDeviceManager;
import handoff5.PcLogic;
import mdc.PcMdcConnectManager;
import protocol.IntMessage;
import protocol.MessageRegistryBeta;
import protocol.RecordMessage;
import stream.ByteChannel;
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
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A phone's adapter is bound to its Bluetooth service, which the app reads by reflection.
        Class<?> service = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.bluetooth.IBluetooth");
        ReflectionHelpers.setField(adapter, "mService",
                Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> null));
        // Singletons outlive a test's Application under Robolectric: the Wi-Fi P2P one is made again.
        WifiP2pHandoffManager.instance = null;
        WifiP2pReceiverManager.networkReceiver = null;
    }

    /** The peer's end of an accepted socket: frames go out through its transport channel. */
    static final class Peer implements ByteChannel {
        final OutputStream toApp;

        final InputStream fromApp;

        final HandoffChannel transport = new HandoffChannel(this);

        final List<TlvItem> received = new CopyOnWriteArrayList<>();

        DataSink sink;

        Peer(Supplier<BluetoothAccepter> accepter) {
            this(accepter, PEER_MAC);
        }

        Peer(Supplier<BluetoothAccepter> accepter, String mac) {
            await(() -> accepter.get() != null && accepter.get().acceptThread != null
                    && accepter.get().acceptThread.serverSocket != null);
            BluetoothServerSocket server = accepter.get().acceptThread.serverSocket;
            BluetoothSocket socket = shadowOf(server).deviceConnected(
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
            toApp = shadowOf(socket).getInputStreamFeeder();
            fromApp = shadowOf(socket).getOutputStreamSink();
        }

        /** A model channel of the peer on one service id (frame). */
        ModelChannel model(byte[] frame, TlvCodec codec) {
            ModelChannel model = new ModelChannel(new RouterChannel(frame, transport), codec);
            model.setReceiver(received::add);
            return model;
        }

        /** The bytes the peer's transport makes of one message, without sending them. */
        static byte[] encode(byte[] frame, TlvCodec codec, TlvItem item) {
            List<byte[]> out = new ArrayList<>();
            HandoffChannel holder = new HandoffChannel(new Peer.Held(out));
            new ModelChannel(new RouterChannel(frame, holder), codec).send(item);
            return out.get(0);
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
        void await(BooleanSupplier done) {
            await(done, 30000);
        }

        void await(BooleanSupplier done, long millis) {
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

    /**
     * A PC paired before opens the connection to the phone's channel socket and sends its
     * connection config; once the device manager has authenticated it, the phone answers the
     * config (0, accepted) and starts the PC's businesses on that channel: the PC's multi-screen
     * start (a RecordMessage on the register frame) reaches the share screen manager, which takes
     * the app it names and answers 0 on the same frame.
     */
    @Test
    public void pcOpeningTheConnectionReachesItsBusinesses() {
        Peer pc = openPcConnection();

        ModelChannel share = pc.model(HicomApi.getRegisterFrame(), HandoffCreatorRegistry.INSTANCE);
        RecordMessage start = new RecordMessage();
        start.id = 0;
        start.name = "com.example.app";
        start.count = 1;
        assertEquals(0, share.send(start));
        pc.await(() -> pc.received.size() > 1);
        assertEquals(0, ((IntMessage) pc.received.get(1)).value);
        assertEquals("com.example.app", logic.shareScreenManagers.get(channelId).castName);
    }

    private PcLogic logic;

    private int channelId;

    private Peer pcLink;

    /** A PC link a test opened is closed by the PC: the phone's channel to it ends for the next test. */
    @After
    public void pcClosesItsLink() throws IOException {
        if (pcLink != null) {
            pcLink.toApp.close();
            HandoffChannelAdapter adapter = ChannelManager.getInstance().getIncomingDeviceAdapter(PC_MAC);
            pcLink.await(() -> adapter.cmdChannelState == OnehopConnectState.CONNECT_STATE_DISCONNECTED);
        }
    }

    /**
     * A PC paired before opens the connection to the phone's channel socket and sends its
     * connection config; the device manager finds it trusted, the phone accepts the config (0) and
     * starts the PC's businesses on the channel.
     */
    private Peer openPcConnection() {
        PairedDeviceStore.addPairedDevice(PC_MAC, 1, PC_MAC, 0, "PC", "", 0, "");
        // The phone's device adapter comes up with Bluetooth on, as the listener service's start
        // has it (an earlier run in this process may have left it up with Bluetooth off).
        LocalDevicePhoneManager.getInstance().unregisterAdapter();
        LocalDevicePhoneManager.getInstance().registerDeviceAdapter();
        Peer pc = new Peer(() -> BtChannelManager.getInstance().acceptor, PC_MAC);
        ModelChannel model = pc.model(HicomApi.getConnectFrame(), MessageRegistryBeta.INSTANCE);
        logic = ((PcDeviceManager) DeviceAdapterRegistry.getAdapter(1).get()).pcLogic;
        IntSupplier channel = () -> logic.sessionRecords.getChannelId(logic.sessionRecords.findSessionId(PC_MAC, 1));
        pc.await(() -> logic.connectionManager.records.getModelChannel(channel.getAsInt(),
                HicomApi.getConnectFrame()) != null);
        ConnectionConfigMessage config = new ConnectionConfigMessage();
        config.deviceId = "pc-device-hash";
        config.deviceName = "PC";
        config.payload = new byte[] {1, 0, 1};
        DeviceManager deviceManager = DeviceManager.getInstance(null);
        int earlierRequests = deviceManager.authenticateRequests.size();
        assertEquals(0, model.send(config));
        pc.await(() -> deviceManager.authenticateRequests.size() > earlierRequests);
        // The device manager finds the PC trusted.
        deviceManager.authenticateListener.onGetAuthenticationStatus("pc-network", 1, 2035);
        pc.await(() -> !pc.received.isEmpty());
        assertEquals(0, ((ConnectionConfigMessage) pc.received.get(0)).sinkType);
        pc.await(() -> logic.coAuthManagers.containsKey(channel.getAsInt()));
        assertTrue(logic.coAuthManagers.containsKey(channel.getAsInt()));
        channelId = channel.getAsInt();
        pcLink = pc;
        return pc;
    }

    /**
     * Over the PC's Bluetooth link, the PC's account auth on the connect frame, which the phone's
     * auth service finishes with a session key, encrypts the channel; the phone then joins the PC's
     * Wi-Fi P2P group over the channel, and the PC's multi-screen start connects its DMSDP device
     * at the PC's address on that data path, with the session key.
     */
    @Test
    public void pcMultiScreenStartOverBluetoothConnectsItsDeviceOverTheDataPath() {
        Context context = RuntimeEnvironment.getApplication();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // The phone's Bluetooth address as the system keeps it: the share's DMSDP device goes by it.
        Settings.Secure.putString(context.getContentResolver(), "bluetooth_address", "11:22:33:44:55:77");
        Peer pc = openPcConnection();

        HichainAuthManager authService = HichainAuthManager.getInstance(context);
        Object earlierAuth = authService.authCallback;
        TrustCircleAuthCmd auth = new TrustCircleAuthCmd();
        auth.requestId = 7;
        auth.setData(new byte[] {1, 2, 3});
        assertEquals(0, pc.model(HicomApi.getConnectFrame(), PrimaryTypeRegistry.instance).send(auth));
        pc.await(() -> authService.authCallback != earlierAuth);
        assertTrue(authService.authCallback != earlierAuth);
        // The auth service ends the exchange with the key, which the phone's transport doubles.
        byte[] sessionKey = HandoffSecurity.hexToBytes("00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff", 64);
        pc.transport.setEncryptParams(true, sessionKey);
        authService.authCallback.onFinish(7, 1, "{\"sessionKey\":\"00112233445566778899aabbccddeeff\"}");

        // The phone (group client) announces itself on the ack frame; the PC names its group.
        ModelChannel p2p = pc.model(HicomApi.getAckFrame(), ProtocolRegistry.INSTANCE);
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
        HandoffShareScreenManagerNew shareScreen = logic.shareScreenManagers.get(channelId);
        pc.await(() -> shareScreen.mIsDataPathConnected);

        PcAdapter.releaseAdapter();
        PcAdapter.sDmsdpAdapter = null;
        RecordMessage start = new RecordMessage();
        start.id = 0;
        start.name = "Study PC";
        start.count = 5001;
        assertEquals(0, pc.model(HicomApi.getRegisterFrame(), HandoffCreatorRegistry.INSTANCE).send(start));
        pc.await(() -> PcAdapter.sDmsdpAdapter != null && !PcAdapter.sDmsdpAdapter.connectedDevices.isEmpty());
        assertNotNull(PcAdapter.sDmsdpAdapter);
        DMSDPDevice device = PcAdapter.sDmsdpAdapter.connectedDevices.get("11:22:33:44:55:77");
        assertNotNull(device);
        assertEquals("192.168.49.1", device.g);
        assertEquals(5001, device.h);
        assertArrayEquals(sessionKey, device.k);
        PcAdapter.releaseAdapter();
        PcAdapter.sDmsdpAdapter = null;
    }
}
