package com.huawei.pcassistant.adapter.veltelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.naturalbase.service.HandoffClipboardManager;
import com.huawei.naturalbase.service.NBClipboardManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.service.CloseRangeListenerService;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.channel.RouterChannel;
import app.handoff.message.BusinessNotification;
import app.handoff14.ChannelServiceManager;
import app.handoff.message.MessageFactoryB;
import app.handoff.message.StringCodeMessage;
import app.handoff.message.TypedIntStringMessage2;
import app.handoff.message.TypedIntStringMessage260;
import app.handoff18.SessionChannelListener;
import app.handoff18.VariantConnector;
import app.tlv.TlvItem;
import app.trigger.LocalDeviceFactory;
import channel.BidirectionalChannel;
import handoff.protocol.SourceNegotiateResult;
import handoff.sink2.HandoffSinkManager;
import handoff9.HandoffSinkZenleNexManager;
import handoff11.HicomApi;
import message.BuildBusinessChannelRequest;
import protocol.MessageRegistryBeta;
import veltelio.VelteLioCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class VelteLioServiceTest {
    private static final String PERMISSION = "com.huawei.pcassistant.permisssion.MAGIC_WINDOW_SERVICE";

    /** The magic window client's callback binder, as the client process would hand it over. */
    static final class ClientCallback extends Binder implements VelteLioCallback {
        final List<String> strings = new ArrayList<>();

        ClientCallback() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onReceiveString(int msgType, String content) {
            strings.add(msgType + ":" + content);
        }

        @Override
        public void onReceiveFiles(int msgType, List<Uri> uris) {
        }
    }

    @After
    public void tearDown() {
        VelteLioService.callback = null;
    }

    private static VelteLioService service;

    private static IBinder bind() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, VelteLioService.class);
        service = Robolectric.buildService(VelteLioService.class, intent).create().get();
        return service.onBind(intent);
    }

    private static void register(IBinder binder, ClientCallback callback) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.huawei.onehopassistantsdk.IOnehopVelteLioInterface");
        data.writeStrongBinder(callback);
        binder.transact(1, data, reply, 0);
        reply.readException();
        shadowOf(service.handler.getLooper()).idle();
    }

    @Test
    public void registeredCallbackGetsTheStringThePeerSends() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        IBinder binder = bind();
        ClientCallback callback = new ClientCallback();
        register(binder, callback);
        assertSame(callback, VelteLioService.callback);

        TypedIntStringMessage260 fromPeer = new TypedIntStringMessage260();
        fromPeer.extraInt = 7;
        fromPeer.text = "window-layout";
        new SinkMessageHandler(null).onDataReceived(fromPeer);
        shadowOf(VelteLioSourceManager.getInstance().handler.getLooper()).idle();
        shadowOf(service.handler.getLooper()).idle();

        assertEquals(List.of("7:window-layout"), callback.strings);
    }

    @Test
    public void callerWithoutThePermissionIsRefused() throws Exception {
        IBinder binder = bind();
        assertNotNull(binder);
        register(binder, new ClientCallback());
        assertNull(VelteLioService.callback);
    }

    /**
     * The sink SDK's data channel rides on the pad's command link: when that link goes down, the
     * channel the link brought up is stopped, so SDK data no longer goes out on a dead link.
     */
    @Test
    public void padLinkGoingDownStopsTheSinkSdkChannel() {
        ChannelServiceManager sdk = ChannelServiceManager.SingletonHolder.INSTANCE;
        HandoffChannel link = new HandoffChannel(new VelteLioSendTest.PeerLink());
        try {
            sdk.channelListener.onCmdChannelStateChanged(link, "11:22:33:44:55:66");
            assertNotNull(sdk.currentChannel);
            sdk.channelListener.onCmdChannelDisconnected(link);
            assertNull(sdk.currentChannel);
        } finally {
            if (sdk.currentChannel != null) {
                sdk.currentChannel.stop();
                sdk.currentChannel = null;
            }
        }
    }

    /** The phone's end of the pad link: what it sends goes in through the pad's session; what the pad sends is kept. */
    static final class Phone {
        final BidirectionalChannel session = new BidirectionalChannel(null, null, true, null);

        final List<byte[]> fromPad = new CopyOnWriteArrayList<>();

        Phone() {
            session.attachSession(new Session("pad", "phone", "phone-1", true, 1L) {
                @Override
                public int sendBytes(byte[] data) {
                    fromPad.add(data);
                    return 0;
                }
            });
            session.attachSession(new Session("pad", "phone", "phone-1", true, 2L));
        }

        /** A connect-frame message to the pad, framed as the phone's transport frames it. */
        void send(TlvItem item) {
            VelteLioSendTest.PeerLink wire = new VelteLioSendTest.PeerLink();
            new ModelChannel(new RouterChannel(HicomApi.getConnectFrame(), new HandoffChannel(wire)),
                    MessageRegistryBeta.INSTANCE).send(item);
            session.receive(wire.sent.get(0));
        }

        /** Whether a frame from the pad carries these bytes. */
        boolean got(byte[] part) {
            String wanted = new String(part, StandardCharsets.ISO_8859_1);
            return fromPad.stream().anyMatch(b -> new String(b, StandardCharsets.ISO_8859_1).contains(wanted));
        }
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    private static boolean clipboardStarted() {
        HandoffClipboardManager clipboard = NBClipboardManager.getInstance().getHandOffClipBoarManager();
        return clipboard != null && clipboard.started;
    }

    private static boolean dataPathAwaited() {
        return HandoffSinkConnManager.getInstance().dataPathStateReceivers
                .contains(HandoffSinkManager.instance.dataPathCallback);
    }

    /**
     * A pad's sink service starts, the phone's link comes up (its session opens and
     * it announces its business), and only then does magic window bind: its string and its file
     * request reach the phone, as does the sink SDK's data.
     */
    @Test
    public void withThePadLinkUpMagicWindowAndTheSinkSdkReachThePeer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the local device type is read once a process (LocalDeviceFactory): read it as the phone's before
        // playing a pad, or this run's trigger manager and later runs' handoff data get a plain device manager
        LocalDeviceFactory.createLocalDevice();
        ShadowSystemProperties.override("ro.build.characteristics", "tablet");
        shadowOf(app).grantPermissions(PERMISSION, "com.huawei.pcassistant.permisssion.ONEHOP_ASSISTANT_SERVICE");
        // a magic window manager an earlier run made is not this pad's: this pad's comes with its sink service
        if (HandoffSinkManager.instance != null) {
            HandoffSinkConnManager.getInstance().cmdChannelReceivers.remove(HandoffSinkManager.instance.channelCallback);
            HandoffSinkManager.instance = null;
        }
        // the pad's close-range listener, which starts the sink's connection handling
        Robolectric.buildService(CloseRangeListenerService.class).create();
        Intent sinkIntent = new Intent(app, OnehopAssistantService.class);
        IBinder sink = Robolectric.buildService(OnehopAssistantService.class, sinkIntent).create().get().onBind(sinkIntent);

        Phone phone = new Phone();
        // the phone's address, as its active-pair notification hands it to the sink
        HandoffSinkConnManager.getInstance().remoteMac = "11:22:33:44:55:66";
        VariantConnector connector = new VariantConnector(app, "11:22:33:44:55:66", 0);
        new SessionChannelListener(connector).onChannelOpened(phone.session);
        SourceNegotiateResult negotiate = new SourceNegotiateResult();
        negotiate.code = 1;
        phone.send(negotiate);
        phone.send(new BusinessNotification());
        try {
            // the link is up once the pad asks the phone to build the business channel
            byte[] frame = HicomApi.getConnectFrame();
            byte[] request = MessageRegistryBeta.INSTANCE.encode(new BuildBusinessChannelRequest());
            byte[] framedRequest = Arrays.copyOf(frame, frame.length + request.length);
            System.arraycopy(request, 0, framedRequest, frame.length, request.length);
            assertTrue(await(() -> phone.got(framedRequest)));
            // the clipboard business has the link too
            assertNotNull(HandoffSinkZenleNexManager.getInstance().primaryChannel);
            // the phone builds the business channel: the clipboard starts, magic window awaits the data path
            phone.send(new StringCodeMessage());
            assertTrue(await(() -> clipboardStarted() && dataPathAwaited()));
            // the clipboard store syncs to the phone, now online
            NBClipboardManager.getInstance().naturalStore.putString("copy_status", "copy_status_android_txt");
            assertTrue(await(() -> phone.got("copy_status_android_txt".getBytes(StandardCharsets.UTF_8))));

            IBinder binder = bind();
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken("com.huawei.onehopassistantsdk.IOnehopVelteLioInterface");
            data.writeInt(9);
            data.writeString("open-window");
            binder.transact(3, data, Parcel.obtain(), 0);
            data = Parcel.obtain();
            data.writeInterfaceToken("com.huawei.onehopassistantsdk.IOnehopVelteLioInterface");
            data.writeInt(4);
            data.writeTypedList(List.of(Uri.parse("content://com.example.notes/1")));
            binder.transact(5, data, Parcel.obtain(), 0);
            TypedIntStringMessage260 string = new TypedIntStringMessage260();
            string.extraInt = 9;
            string.text = "open-window";
            TypedIntStringMessage2 fileRequest = new TypedIntStringMessage2();
            fileRequest.extraInt = 1004;
            fileRequest.text = "{\"msg_type\":4}";
            assertTrue(await(() -> phone.got(MessageFactoryB.getInstance().encode(string))));
            assertTrue(await(() -> phone.got(MessageFactoryB.getInstance().encode(fileRequest))));

            byte[] payload = "sdk-payload".getBytes(StandardCharsets.UTF_8);
            data = Parcel.obtain();
            data.writeInterfaceToken("com.huawei.onehopassistantsdk.IOnehopAssistantInterface");
            data.writeByteArray(payload);
            sink.transact(4, data, Parcel.obtain(), 0);
            assertTrue(await(() -> phone.got(payload)));

            // the link goes down: both stop
            HandoffSinkConnManager.getInstance().onCmdChannelDisconnected(HandoffSinkConnManager.getInstance().cmdChannel,
                    "11:22:33:44:55:66");
            assertFalse(clipboardStarted() || dataPathAwaited());
        } finally {
            HandoffSinkConnManager.getInstance().onCmdChannelDisconnected(HandoffSinkConnManager.getInstance().cmdChannel,
                    "11:22:33:44:55:66");
            connector.reset();
            HandoffSinkConnManager.getInstance().remoteMac = null;
        }
    }
}
