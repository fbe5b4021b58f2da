package com.huawei.pcassistant.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.huawei.pcassistant.contentshare.pictureshare.util.SecurityTbpeke;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.service.ControlPanelActivity;
import com.huawei.pcassistant.service.HandoffConnManager;
import com.huawei.pcassistant.service.MainService;
import com.huawei.pcassistant.util.ConnectionSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ListeningSocketsTest;
import app.handoff.channel.ModelChannel;
import app.handoff.channel.RouterChannel;
import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffThread;
import app.handoff15.CfbEncryptor;
import app.handoff15.HandoffManager;
import app.tlv.TlvItem;
import handoff.protocol.ConnectionConfigMessage;
import handoff.protocol.MessageFactory;
import handoff11.HicomApi;
import handoff10.BluetoothChannel;
import protocol.Ack;
import protocol.ExtendedMessage;
import protocol.HeaderMessage;
import protocol.MessageRegistryBeta;
import protocol.NamePair;
import protocol.NamePair2;
import protocol.Tally;
import stream.ByteChannel;
import util.HandoffKeyStore;
import util.HandoffSecurity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen pairs with a PC from a deep link or a scanned QR code, after the terms. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** No PC link is up as the phone starts (another test class may have left one reported up). */
    @Before
    public void noPcLinkUp() {
        HandoffConnManager.getInstance().btConnected = false;
    }

    private static MainActivity startAccepted(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectionSettings.setNeedShowTerms(false, app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The system binds the app's own MainService, as on the phone.
        IBinder binder = Robolectric.buildService(MainService.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), binder);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void deepLinkFromABrowserOffersToPairAndBindsTheMainService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.huawei.pcassistant://pair?random=0123456789abcdef01234567&s2=AB&version=1"))
                .setClass(app, MainActivity.class);

        MainActivity activity = startAccepted(link);

        assertEquals(app.getString(R.string.tv_state_startpair), text(activity, R.id.tv_connect_state));
        assertEquals(app.getString(R.string.btn_operate_makepair), text(activity, R.id.btn_operate_view));
        assertEquals(app.getString(R.string.wait_for_connect_desc_03), text(activity, R.id.tv_waitingforpair_desc1));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void overseasTermsNeedBothDialogsAcceptedAndCancelCloses() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(terms, agreement);
        assertTrue(ConnectionSettings.needShowTerms(app));
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ConnectionSettings.needShowTerms(app));
        assertFalse(activity.isFinishing());

        ConnectionSettings.setNeedShowTerms(true, app);
        MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.isFinishing());
        assertTrue(ConnectionSettings.needShowTerms(app));
    }

    @Test
    public void companionPairingLinkBindsTheMainServiceOnlyOnceTheTermsAreAccepted() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectionSettings.setNeedShowTerms(true, app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        IBinder binder = Robolectric.buildService(MainService.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), binder);
        // The link as MainActivityEx hands it on, so pairing starts at once.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.huawei.pcassistant://pair?random=0123456789abcdef01234567&s2=AB&version=1"))
                .setClass(app, MainActivity.class).putExtra("INTENT_HASHCODE", 7);
        MainActivityEx.intentHashCode = 7;
        try {
            Robolectric.buildActivity(MainActivity.class, link).setup();
            assertEquals(0, shadowOf(app).getBoundServiceConnections().size());

            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        } finally {
            MainActivityEx.intentHashCode = 0;
        }
    }

    @Test
    public void scanResultsPairOnlyForTheVendorLinkOpenOtherUrlsInADialogAndRejectText() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = startAccepted(new Intent(app, MainActivity.class));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(app.getString(R.string.tv_state_waitforpair), text(activity, R.id.tv_connect_state));

        shadow.receiveResult(scan(activity), Activity.RESULT_OK, result("plain text"));
        assertEquals(app.getString(R.string.tv_state_pairagain), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.tv_state_waitforpair), text(activity, R.id.tv_connect_state));

        shadow.receiveResult(scan(activity), Activity.RESULT_OK, result("https://other.example/x"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("https://other.example/x"));
        assertEquals(app.getString(R.string.tv_state_waitforpair), text(activity, R.id.tv_connect_state));

        shadow.receiveResult(scan(activity), Activity.RESULT_OK,
                result("https://consumer.vendor.example/pc?random=0123456789abcdef01234567&s=AB&version=1"));
        assertEquals(app.getString(R.string.tv_state_startpair), text(activity, R.id.tv_connect_state));
    }

    @Test
    public void pairingLinkWithAShortRandomKeyFallsBackToTheInitialState() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.huawei.pcassistant://pair?random=short&s2=AB&version=1"))
                .setClass(app, MainActivity.class);
        MainActivity activity = startAccepted(link);
        assertEquals(app.getString(R.string.tv_state_startpair), text(activity, R.id.tv_connect_state));

        activity.findViewById(R.id.btn_operate_view).performClick();

        assertEquals(app.getString(R.string.tv_state_waitforpair), text(activity, R.id.tv_connect_state));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_operate_view).getVisibility());
    }

    /**
     * Starts the main screen on a PC's pairing link and taps pair: the app connects the Bluetooth
     * socket to the decrypted address. The PC encrypts its address with AES-CFB under the app's key
     * and the first 24 characters of its random; for one short block the app's own CFB call turns
     * the address into that ciphertext.
     */
    private static MainActivity pairFromLink(String random, String version) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String s2 = CfbEncryptor.encryptHex("123456789ABC", random.substring(0, 24), false).replace(":", "");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.huawei.pcassistant://pair?random=" + random
                + "&s2=" + s2 + "&version=" + version)).setClass(app, MainActivity.class);
        MainActivity activity = startAccepted(link);

        activity.findViewById(R.id.btn_operate_view).performClick();
        shadowOf(HandoffThread.ensureLooper()).idle();
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        assertEquals("12:34:56:78:9A:BC", connMgr.mPairDev.brMac);
        // The connector's thread opens the socket and hands the channel back to the manager.
        connMgr.cmdConnector.connectThread.join(5000);
        shadowOf(HandoffThread.ensureLooper()).idle();
        assertTrue(((BluetoothChannel) connMgr.mPairBtChannel).socket.isConnected());
        return activity;
    }

    @Test
    public void pairingLinkConnectsToTheDecryptedAddressAndShowsThePcsAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = pairFromLink("0123456789abcdef01234567", "4.0.0.1");
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();

        // The pair request went out on the Bluetooth link.
        BluetoothSocket socket = ((BluetoothChannel) connMgr.mPairBtChannel).socket;
        assertTrue(shadowOf(socket).getOutputStreamSink().available() > 0);

        // The PC answers "already paired" (its message 4226), handed to the pairing channel
        // above the frame layer.
        ConnectionConfigMessage answer = new ConnectionConfigMessage();
        answer.sinkType = 1;
        byte[] data = MessageRegistryBeta.INSTANCE.encode(answer);
        connMgr.mSecConnector.channel.write(data, data.length, 0);
        shadowOf(HandoffThread.ensureLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("12:34:56:78:9A:BC", HandoffManager.getInstance().getLastPairedDeviceMacAddress(app));
        assertEquals(app.getString(R.string.btn_operate_paircancle), text(activity, R.id.btn_operate_view));
    }

    /**
     * A current PC answers the pair request with 0: the phone records it and shows it paired. The
     * PC then opens its own connection, which the device manager authenticates and whose
     * businesses start: the screen, the connection notification and the control panel name the
     * PC, and the PC closing the link shows it disconnected.
     */
    @Test
    public void currentPcAnsweringZeroIsPairedThenConnectedByItsOwnConnection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = pairFromLink("0123456789abcdef01234567", "4.0.0.1");
        ConnectionConfigMessage answer = new ConnectionConfigMessage();
        answer.sinkType = 0;
        // The answering device's type: a PC.
        answer.version = 1;
        answer.deviceName = "Office PC";
        byte[] data = MessageRegistryBeta.INSTANCE.encode(answer);
        HandoffConnMgr.getInstance().mSecConnector.channel.write(data, data.length, 0);
        shadowOf(HandoffThread.ensureLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.tv_state_pairok, "Office PC"), text(activity, R.id.tv_connect_state));

        ListeningSocketsTest.PcLink link = pcConnects(activity, "Office PC");
        ListeningSocketsTest.Peer pc = link.pc;
        // The connection notification goes to ControlPanelService to be shown in the foreground.
        List<String> titles = new ArrayList<>();
        BooleanSupplier notified = () -> {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                Notification posted = started.getParcelableExtra("EXTRA_NOTIFICATION");
                if (posted != null) {
                    titles.add(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));
                }
            }
            return titles.contains(app.getString(R.string.tv_state_connected, "Office PC"));
        };
        pc.await(notified);
        assertTrue(notified.getAsBoolean());
        ControlPanelActivity panel = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        assertEquals("Office PC", text(panel, R.id.pc_device_type));
        // The main screen opened again while the PC is connected shows it so.
        MainActivity reopened = startAccepted(new Intent(app, MainActivity.class));
        awaitState(reopened, app.getString(R.string.tv_state_connected, "Office PC"));

        ListeningSocketsTest.pcClosesTheLink(link);
        awaitState(reopened, app.getString(R.string.tv_state_disconnected, "Office PC"));
    }

    /** The paired PC opens its connection: once it is accepted the screen shows it connected. */
    private static ListeningSocketsTest.PcLink pcConnects(MainActivity activity, String name) {
        ListeningSocketsTest.phoneBluetoothOn();
        ListeningSocketsTest.PcLink link = ListeningSocketsTest.pcOpensTheConnection("12:34:56:78:9A:BC", name);
        awaitState(activity, activity.getString(R.string.tv_state_connected, name));
        return link;
    }

    /** Runs the main looper (its delayed messages too) until the screen's state reads expected. */
    private static void awaitState(MainActivity activity, String expected) {
        BooleanSupplier shown = () -> expected.equals(text(activity, R.id.tv_connect_state));
        long end = System.currentTimeMillis() + 30000;
        while (!shown.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertEquals(expected, text(activity, R.id.tv_connect_state));
    }

    /**
     * A PC client before version 4 pairs by the older protocol's key exchange, the random of its
     * pairing link as the password: the PC's key reaches the phone's key store.
     */
    @Test
    public void olderPcPairsByTheKeyExchangeWithTheRandomOfItsLink() throws Exception {
        String random = "0123456789ABCDEF0123456789ABCDEF";
        MainActivity activity = pairFromLink(random, "3.0.0.1");
        Pc pc = new Pc(((BluetoothChannel) HandoffConnMgr.getInstance().mPairBtChannel).socket);

        byte[] pcKey = pc.pair(random);

        assertArrayEquals(pcKey, HandoffKeyStore.decryptWithKeyStore(savedPcKey()));
        // The paired PC is shown and, opening its own connection, accepted as a PC.
        assertEquals(activity.getString(R.string.tv_state_pairok, "PC"), text(activity, R.id.tv_connect_state));
        ListeningSocketsTest.pcClosesTheLink(pcConnects(activity, "PC"));
        awaitState(activity, activity.getString(R.string.tv_state_disconnected, "PC"));
    }

    @Test
    public void olderPcWithAnotherPasswordIsRefused() throws Exception {
        MainActivity activity = pairFromLink("0123456789ABCDEF0123456789ABCDEF", "3.0.0.1");
        Pc pc = new Pc(((BluetoothChannel) HandoffConnMgr.getInstance().mPairBtChannel).socket);

        assertNull(pc.pair("0123456789ABCDEF0123456789ABCDEE"));
        assertNull(savedPcKey());
        assertEquals(activity.getString(R.string.tv_state_pairagain), text(activity, R.id.tv_connect_state));
    }

    /** A PC that takes the pair request but never answers it: the pairing times out, failed. */
    @Test
    public void pcNotAnsweringEndsFailedAtThePairingTimeout() throws Exception {
        MainActivity activity = pairFromLink("0123456789ABCDEF0123456789ABCDEF", "3.0.0.1");
        assertTrue(new Pc(((BluetoothChannel) HandoffConnMgr.getInstance().mPairBtChannel).socket).next()
                instanceof ExtendedMessage);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        shadowOf(HandoffThread.ensureLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.tv_state_pairagain), text(activity, R.id.tv_connect_state));
    }

    private static String savedPcKey() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("coffee_mate_preference", 0)
                .getString("key_last_paired_pc_rsa_publickey", null);
    }

    /** The PC's end of the pairing socket; it speaks through the app's own channel, frame and TLV classes. */
    private static final class Pc implements ByteChannel {
        private final OutputStream toPhone;

        private final InputStream fromPhone;

        private final Queue<TlvItem> received = new ConcurrentLinkedQueue<>();

        private final ModelChannel model;

        private DataSink sink;

        Pc(BluetoothSocket socket) {
            toPhone = shadowOf(socket).getInputStreamFeeder();
            fromPhone = shadowOf(socket).getOutputStreamSink();
            model = new ModelChannel(new RouterChannel(HicomApi.getAckFrame(), new HandoffChannel(this)),
                    MessageFactory.INSTANCE);
            model.setReceiver(received::add);
        }

        /** The phone's next message, or null when none comes within a second. */
        TlvItem next() throws Exception {
            for (int i = 0; i < 100 && received.isEmpty(); i++) {
                int available = fromPhone.available();
                if (available > 0) {
                    byte[] buf = new byte[available];
                    sink.write(buf, fromPhone.read(buf), 0);
                }
                shadowOf(HandoffThread.ensureLooper()).idle();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return received.poll();
        }

        /**
         * The PC's side of the older pairing: it answers the phone's request (0, pair), then the
         * key exchange on its password; once the phone has proved the same password, it sends its
         * key under the session key. Returns that key, or null when the phone refused the answer.
         */
        byte[] pair(String password) throws Exception {
            answer();
            NamePair first = (NamePair) next();
            byte[] phoneOutput = bytes(first.value);
            byte[] output = SecurityTbpeke.tbpekeGenerateSessionKey1WithSystem(bytes(first.key),
                    password.getBytes(StandardCharsets.UTF_8), "PC".getBytes(StandardCharsets.UTF_8), phoneOutput,
                    phoneOutput.length);
            Ack second = new Ack();
            second.message = HandoffSecurity.toHex(output, output.length);
            model.send(second);
            TlvItem third = next();
            if (third == null) {
                // The phone refused the answer and sent nothing more.
                return null;
            }
            byte[] proof = bytes(((NamePair2) third).first);
            byte[] sessionKey = SecurityTbpeke.tbpekeSessionKey1Authentication(proof, proof.length);
            byte[] pcKey = HandoffSecurity.generateRandomBytes(32);
            byte[] iv = HandoffSecurity.generateRandomBytes(16);
            byte[] sealed = HandoffSecurity.aesCbcEncrypt(pcKey, sessionKey, iv);
            Tally last = new Tally();
            last.label = HandoffSecurity.toHex(iv, iv.length) + HandoffSecurity.toHex(sealed, sealed.length);
            model.send(last);
            assertNull(next());
            return pcKey;
        }

        /** Answers the phone's request (0, pair) under the PC's name. */
        void answer() throws Exception {
            assertTrue(next() instanceof ExtendedMessage);
            HeaderMessage answer = new HeaderMessage();
            answer.path = "PC";
            model.send(answer);
        }

        private static byte[] bytes(String hex) {
            return HandoffSecurity.hexToBytes(hex, hex.length());
        }

        @Override
        public int read(byte[] bytes) {
            try {
                toPhone.write(bytes);
                toPhone.flush();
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

    private static Intent scan(MainActivity activity) {
        activity.findViewById(R.id.activity_qrcodescan).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode);
        return request.intent;
    }

    private static Intent result(String contents) {
        return new Intent().putExtra(IntentIntegrator.EXTRA_RESULT, contents);
    }
}
