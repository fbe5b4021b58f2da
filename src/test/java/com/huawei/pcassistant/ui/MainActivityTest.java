package com.huawei.pcassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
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
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.service.MainService;
import com.huawei.pcassistant.util.ConnectionSettings;

import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffThread;
import app.handoff15.CfbEncryptor;
import app.handoff15.HandoffManager;
import handoff.protocol.ConnectionConfigMessage;
import handoff10.BluetoothChannel;
import protocol.MessageRegistryBeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the main screen pairs with a PC from a deep link or a scanned QR code, after the terms. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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

    @Test
    public void pairingLinkConnectsToTheDecryptedAddressAndShowsThePcsAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String random = "0123456789abcdef01234567";
        // The PC encrypts the address with AES-CFB under the app's key; for one short block the
        // app's own CFB call turns the address into that ciphertext.
        String s2 = CfbEncryptor.encryptHex("123456789ABC", random, false).replace(":", "");
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.huawei.pcassistant://pair?random=" + random + "&s2=" + s2 + "&version=1"))
                .setClass(app, MainActivity.class);
        MainActivity activity = startAccepted(link);

        activity.findViewById(R.id.btn_operate_view).performClick();
        shadowOf(HandoffThread.ensureLooper()).idle();
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        assertEquals("12:34:56:78:9A:BC", connMgr.mPairDev.brMac);
        // The connector's thread opens the socket and hands the channel back to the manager.
        connMgr.cmdConnector.connectThread.join(5000);
        shadowOf(HandoffThread.ensureLooper()).idle();

        // The Bluetooth link is up and the pair request went out on it.
        BluetoothSocket socket = ((BluetoothChannel) connMgr.mPairBtChannel).socket;
        assertTrue(socket.isConnected());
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
