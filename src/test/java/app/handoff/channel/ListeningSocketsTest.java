package app.handoff.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.huawei.hwdevicemanager.DeviceManager;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkConnectionHandler;
import com.huawei.pcassistant.service.MainService;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import app.handoff.message.IntOnlyMessage;
import app.proto.messages.ConfigMessage;
import app.proto.messages.StatusMessage;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import app.trigger.DeviceAdapterRegistry;
import app.trigger.LocalDevicePhoneManager;
import bluetooth.BtChannelManager;
import handoff.protocol.ConnectionConfigMessage;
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
    }

    /** The peer's end of an accepted socket: frames go out through its transport channel. */
    public static final class Peer implements ByteChannel {
        public final OutputStream toApp;

        final InputStream fromApp;

        final HandoffChannel transport = new HandoffChannel(this);

        public final List<TlvItem> received = new CopyOnWriteArrayList<>();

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
        public void await(BooleanSupplier done) {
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
        PairedDeviceStore.addPairedDevice(PC_MAC, 1, PC_MAC, 0, "PC", "", 0, "");
        Peer pc = pcOpensTheConnection(PC_MAC, "PC");
        PcLogic logic = ((PcDeviceManager) DeviceAdapterRegistry.getAdapter(1).get()).pcLogic;
        int channel = logic.sessionRecords.getChannelId(logic.sessionRecords.findSessionId(PC_MAC, 1));
        ModelChannel share = pc.model(HicomApi.getRegisterFrame(), HandoffCreatorRegistry.INSTANCE);
        RecordMessage start = new RecordMessage();
        start.id = 0;
        start.name = "com.example.app";
        start.count = 1;
        assertEquals(0, share.send(start));
        pc.await(() -> pc.received.size() > 1);
        assertEquals(0, ((IntMessage) pc.received.get(1)).value);
        assertEquals("com.example.app", logic.shareScreenManagers.get(channel).castName);
    }

    /**
     * The PC at mac opens the connection to the phone's channel socket and sends its connection
     * config under its name; the device manager finds it trusted; the phone accepts it (0) and its
     * businesses start. Returns the PC's end.
     */
    public static Peer pcOpensTheConnection(String mac, String name) {
        // The connection notification's helper is this run's: the singleton outlives a test's
        // Application (and an earlier run may have left its receiver registered there).
        NotificationHelper.Callback logicCallback = NotificationHelper.getInstance().callback;
        NotificationHelper.instance = null;
        NotificationHelper.getInstance().callback = logicCallback;
        // The phone's device adapter comes up with Bluetooth on, as the listener service's start
        // has it (an earlier run in this process may have left it up with Bluetooth off).
        LocalDevicePhoneManager.getInstance().unregisterAdapter();
        LocalDevicePhoneManager.getInstance().registerDeviceAdapter();
        Peer pc = new Peer(() -> BtChannelManager.getInstance().acceptor, mac);
        ModelChannel model = pc.model(HicomApi.getConnectFrame(), MessageRegistryBeta.INSTANCE);
        PcLogic logic = ((PcDeviceManager) DeviceAdapterRegistry.getAdapter(1).get()).pcLogic;
        IntSupplier channel = () -> logic.sessionRecords.getChannelId(logic.sessionRecords.findSessionId(mac, 1));
        pc.await(() -> logic.connectionManager.records.getModelChannel(channel.getAsInt(),
                HicomApi.getConnectFrame()) != null);
        ConnectionConfigMessage config = new ConnectionConfigMessage();
        config.deviceId = "pc-device-hash";
        config.deviceName = name;
        config.payload = new byte[] {1, 0, 1};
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
        return pc;
    }
}
