package com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.huawei.coauth.pool.ExecutorCallback;
import com.huawei.coauth.pool.ExecutorMessenger;
import com.huawei.coauth.pool.helper.AuthAttributes;
import com.huawei.coauth.pool.helper.AuthMessage;
import com.huawei.coauth.pool.types.AuthAttributeType;
import com.huawei.pcassistant.common.onehopchannel.OnehopChannelConstants.OnehopConnectState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.channel.RouterChannel;
import app.handoff.service.ServiceCallback;
import app.onehop.handoff.HandoffChannelAdapter;
import app.tlv.TlvCodec;
import app.tlv.TlvItem;
import dorvitro.CoAuthMessageRegistry;
import dorvitro.CoAuthRequestMessage;
import dorvitro.MultiFieldMessage;
import dorvitro.RawPayloadMessage;
import handoff11.HicomApi;
import handoff5.PcDeviceManager;
import handoff5.PcLogic;
import protocol.IntMessage;
import stream.ByteChannel;

@RunWith(RobolectricTestRunner.class)
public class HandoffCoAuthTest {
    private final LinkedBlockingQueue<TlvItem> toPc = new LinkedBlockingQueue<>();

    private final ServiceCallback pcLink = new ServiceCallback() {
        @Override
        public void onFinish() {
        }

        @Override
        public void onPacket(TlvItem item) {
            toPc.add(item);
        }
    };

    @Test
    public void serviceRefusesAnUntrustedCaller() {
        Application app = RuntimeEnvironment.getApplication();
        new HandoffCoAuthManagerNew(app, "11:22:33:44:55:66", pcLink);
        Intent intent = new Intent("huawei.security.startreg").setClassName(app, HandoffCoAuthService.class.getName());
        HandoffCoAuthService service = Robolectric.buildService(HandoffCoAuthService.class, intent).create().get();

        // the co-auth system service is not the caller (nor installed with the platform's key)
        assertNull(service.onBind(intent));
        service.onResourcePoolConnected();
        assertFalse(service.handler.hasMessages(1));
    }

    private int appLock(HandoffCoAuthProvider provider, int resultCode, int businessType) throws InterruptedException {
        Bundle extras = new Bundle();
        extras.putInt("resultCode", resultCode);
        extras.putInt("businessType", businessType);
        provider.call("appLock", null, extras);
        TlvItem sent = toPc.poll(30, TimeUnit.SECONDS);
        return sent == null ? Integer.MIN_VALUE : ((IntMessage) sent).value;
    }

    @Test
    public void unlockResultsAreSentToThePcAsErrorCodes() throws Exception {
        new HandoffCoAuthManagerNew(RuntimeEnvironment.getApplication(), "11:22:33:44:55:66", pcLink);
        HandoffCoAuthProvider provider = Robolectric.setupContentProvider(HandoffCoAuthProvider.class);

        assertEquals(-103, appLock(provider, 264, 0));
        assertEquals(-108, appLock(provider, 520, 0));
        assertEquals(-106, appLock(provider, -1001, 1));
        assertEquals(-199, appLock(provider, 12345, 0));
        provider.call("appLock", null, null);
        assertNull(toPc.poll(200, TimeUnit.MILLISECONDS));
    }

    /** The PC end of the command channel: keeps the packets the phone writes. */
    public static final class PcLink implements ByteChannel {
        public final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();

        @Override
        public boolean connect(ByteChannel byteChannel) {
            return true;
        }

        @Override
        public int read(byte[] bytes) {
            sent.add(bytes);
            return 0;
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

    /** The phone's keyguard: asked for a PC unlock, it has the auth pool begin the registered executor. */
    public static final class Keyguard extends ContentProvider {
        static ExecutorCallback executor;

        static final ExecutorMessenger MESSENGER = new ExecutorMessenger();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            AuthAttributes attributes = AuthAttributes.create(null);
            attributes.setByteArrayValue(AuthAttributeType.AUTH_VERIFIER_PARAS,
                    "{\"salt\":\"AAEC\",\"pwdType\":2,\"remainCount\":5}".getBytes(StandardCharsets.UTF_8));
            executor.onMessengerReady(MESSENGER);
            executor.onBeginExecute(7L, new byte[] {9}, new int[] {1}, attributes);
            Bundle result = new Bundle();
            result.putInt("result", 0);
            return result;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A message from the PC on the co-auth (pause) frame, as its transport packs it, read by the command channel. */
    private static void fromPc(HandoffChannel commandChannel, TlvItem item) {
        PcLink pc = new PcLink();
        new ModelChannel(new RouterChannel(HicomApi.pauseFrame, new HandoffChannel(pc)), CoAuthMessageRegistry.INSTANCE)
                .send(item);
        byte[] packet = pc.sent.poll();
        commandChannel.write(packet, packet.length, 0);
    }

    @Test
    public void unlockRequestFromThePcReachesTheExecutorAndItsAnswerGoesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PcLogic logic = new PcDeviceManager(Looper.getMainLooper(), null).pcLogic;
        PcLink link = new PcLink();
        HandoffChannelAdapter adapter = new HandoffChannelAdapter("11:22:33:44:55:66", null, app);
        adapter.cmdTransChannel = new HandoffChannel(link);
        adapter.cmdChannelState = OnehopConnectState.CONNECT_STATE_CONNECTED;
        int channelId = logic.connectionManager.records.allocateChannel("11:22:33:44:55:66");
        logic.connectionManager.records.setDeviceAdapter(channelId, adapter);
        // the co-auth pool has bound the executor service; the PC's businesses start
        HandoffCoAuthService service = Robolectric.buildService(HandoffCoAuthService.class).create().get();
        Robolectric.buildContentProvider(Keyguard.class).create("com.huawei.keyguard.coauth.coauthremote");
        logic.startBusinesses(channelId);

        RawPayloadMessage publicKey = new RawPayloadMessage();
        publicKey.data = new byte[] {1, 2, 3};
        fromPc(adapter.cmdTransChannel, publicKey);
        assertArrayEquals(publicKey.data, service.authExecutor.publicKey);
        Keyguard.executor = service.authExecutorRegistry.executorCallback;

        fromPc(adapter.cmdTransChannel, new CoAuthRequestMessage(0x101));
        // one CMTP packet: 0x5A, length, frame type, then the frame and a CRC; the other businesses'
        // packets to the PC (the distributed files' switch query) are passed over
        byte[] frame;
        do {
            byte[] packet = link.sent.poll(30, TimeUnit.SECONDS);
            frame = Arrays.copyOfRange(packet, 6, packet.length - 2);
        } while (!Arrays.equals(HicomApi.pauseFrame, Arrays.copyOf(frame, 3)));
        assertArrayEquals(HicomApi.pauseFrame, Arrays.copyOf(frame, 3));
        TlvCodec pcCodec = new TlvCodec() {
            @Override
            public TlvItem.Creator<?> findCreator(int type) {
                return type == 0x102 ? MultiFieldMessage.CREATOR : null;
            }
        };
        MultiFieldMessage prompt = (MultiFieldMessage) pcCodec.decode(frame, frame.length - 3, 3);
        assertEquals(2, prompt.kind);
        assertArrayEquals(new byte[] {0, 1, 2}, prompt.payloadA);
        assertArrayEquals(new byte[] {9}, prompt.blob);

        CoAuthRequestMessage keyExchange = new CoAuthRequestMessage(0x302);
        keyExchange.data = "{\"command\":\"pake\"}".getBytes(StandardCharsets.UTF_8);
        fromPc(adapter.cmdTransChannel, keyExchange);
        assertArrayEquals(keyExchange.data, Keyguard.MESSENGER.sentMessages.get(0).getMessageByteArray());
    }

    /**
     * The PIN check's answer comes back through the auth pool; when the pool ends the unlock, it
     * is handed the answer as the result and in the result attributes.
     */
    @Test
    public void unlockEndsWithTheVerifyResultInItsAttributes() throws Exception {
        HandoffCoAuthManagerNew manager = new HandoffCoAuthManagerNew(RuntimeEnvironment.getApplication(),
                "11:22:33:44:55:66", pcLink);
        ExecutorCallback executor = HandoffCoAuthService.sExecutorCallback;
        ExecutorMessenger pool = new ExecutorMessenger();
        executor.onMessengerReady(pool);
        AuthAttributes attributes = AuthAttributes.create(null);
        attributes.setByteArrayValue(AuthAttributeType.AUTH_VERIFIER_PARAS,
                "{\"salt\":\"AAEC\",\"pwdType\":2,\"remainCount\":5}".getBytes(StandardCharsets.UTF_8));
        executor.onBeginExecute(21L, new byte[] {9}, new int[] {1}, attributes);

        byte[] answer = "{\"command\":\"verifyResponse\",\"verifyResult\":1}".getBytes(StandardCharsets.UTF_8);
        executor.onReceiveData(21L, 1L, answer.length, 0, AuthMessage.fromByteArray(answer, null));
        CountDownLatch handled = new CountDownLatch(1);
        manager.mCoAuthHandler.post(handled::countDown);
        assertTrue(handled.await(30, TimeUnit.SECONDS));
        executor.onEndExecute(21L, AuthAttributes.create(null));

        assertEquals(Arrays.asList(1), pool.finishResults);
        assertEquals(1, pool.finishAttributes.getIntValue(AuthAttributeType.AUTH_RESULT_CODE));
    }
}
