package com.huawei.pcassistant.continuity.veldalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.huawei.android.airsharing.api.ConnectionStatusEvent;
import com.huawei.android.airsharing.api.Event;
import com.huawei.android.airsharing.api.ProjectionDevice;
import com.huawei.android.airsharing.client.PlayerClient;
import com.huawei.android.airsharing.client.PlayerService;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionBaseActivity;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionCommonActivity;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionConnectingActivity;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionPinCodeActivity;
import com.huawei.pcassistant.continuity.veldalin.ui.ProjectionSearchingActivity;
import com.huawei.pcassistant.service.CloseRangeListenerService;

import java.time.Duration;

import app.db.RelationDao;
import app.veldalin.HandoffManager;
import app.veldalin.VeldaLinManager2;
import handoff.projection.ProjectionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class TvProjectionTest {
    private static final byte[] TAG_ID = {0x04, 0x5A, 0x3C, 0x11};

    /** The NDEF touch of a TV's tag: a one-hop record, the device info of a TV (type 00000B). */
    private static Intent tvTag(Application app) {
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createMime("app/hwonehop", new byte[] {1, 0, 0})));
        INfcTag tagService = new INfcTag.Default() {
            @Override
            public boolean isTagUpToDate(long cookie) {
                return true;
            }
        };
        // technology 6 is NDEF
        Tag tag = new Tag(TAG_ID, new int[] {6}, new Bundle[] {ndef}, 0, 0L, tagService);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(app, CloseRangeListenerService.class)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra("DeviceInfo", new byte[] {0x00, 0x00, 0x0B, 0x01});
    }

    /** Creates the next activity the app started. */
    private static <T extends Activity> T next(Application app, Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The phone touches the TV's tag and the TV is found: it shows in the search list. */
    private static ProjectionSearchingActivity tvListed(Application app, PlayerService castService) {
        // singletons outlive a test's Application under Robolectric
        HandoffManager.instance = null;
        VeldaLin.INSTANCE = null;
        VeldaLinController.instance = null;
        VeldaLinManager2.instance = null;
        RelationDao.instance = null;
        PlayerClient.getInstance().deInit();
        // a phone with NFC, Wi-Fi, Bluetooth and the cast service; its user has agreed to projection's notice
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        PackageInfo castPackage = new PackageInfo();
        castPackage.packageName = "com.huawei.android.airsharing";
        shadowOf(app.getPackageManager()).installPackage(castPackage);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.getSharedPreferences("PrivacyState", Context.MODE_PRIVATE).edit().putBoolean("PrivacyStateAgreed", true).commit();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.huawei.android.airsharing.client.IAidlHwPlayerManager").setPackage("com.huawei.android.airsharing"),
                new ComponentName("com.huawei.android.airsharing", "PlayerService"), castService);

        // The phone touches the TV's tag; the cast service answers the app's subscription.
        Robolectric.buildService(CloseRangeListenerService.class, tvTag(app)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        VeldaLin projection = VeldaLin.INSTANCE;
        // no device profile service here: the search starts when its connection times out
        shadowOf(projection.btBindThreadHandler.getLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idle();

        next(app, ProjectionBaseActivity.class);
        ProjectionSearchingActivity searching = next(app, ProjectionSearchingActivity.class);
        assertTrue(castService.scanning);

        // The TV is found: it shows in the list, and the user picks it.
        castService.onProjectionDeviceUpdate(3001, new ProjectionDevice("Living room", "TV-0001", 1, 0x10, 7));
        // with the PC explorer, a first projection lists a found device 300 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, searching.deviceListView.getAdapter().getCount());
        return searching;
    }

    /** The phone touches the TV's tag, the TV is found and the user picks it: the connecting screen is started. */
    private static PlayerService tvPicked(Application app) {
        PlayerService castService = new PlayerService();
        tvListed(app, castService).deviceListView.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        next(app, ProjectionBaseActivity.class);
        return castService;
    }

    @Test
    public void tvTagSearchesListsConnectsConfirmsAndProjects() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService castService = tvPicked(app);
        VeldaLin projection = VeldaLin.INSTANCE;
        next(app, ProjectionConnectingActivity.class);
        assertEquals("TV-0001", castService.connectInfo.a.d);
        assertEquals(VeldaLin.ProjectionState.CONNECTING_STATE, projection.state);

        // The TV asks the phone to confirm; the user accepts.
        castService.onEventHandle(new Event(3109));
        shadowOf(Looper.getMainLooper()).idle();
        next(app, ProjectionBaseActivity.class);
        ProjectionCommonActivity confirm = next(app, ProjectionCommonActivity.class);
        confirm.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, castService.dialogInfo.b);

        // The cast service reports the TV connected: the projection is on and the tag is paired with the TV.
        castService.onEventHandle(new ConnectionStatusEvent(3100, 1, castService.connectInfo.a, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VeldaLin.ProjectionState.CONNECTED_STATE, projection.state);
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "wireless_projection_state", 0));
        assertEquals("TV-0001", RelationDao.getInstance(app).getDeviceId("045A3C11"));
    }

    /** The user picks the TV as the close-range service stops and releases projection: the pick is dropped, no crash. */
    @Test
    public void tvPickedAsProjectionIsReleasedIsDropped() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService castService = new PlayerService();
        tvListed(app, castService).deviceListView.performItemClick(null, 0, 0);
        VeldaLin.releaseResource();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(castService.connectInfo);
    }

    /** On a phone with the PC explorer the TV asks for a PIN; after OK the connecting screen names the TV. */
    @Test
    public void pinEnteredConnectingScreenNamesTheTv() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(ProjectionUtil.CONTROL_PANEL_COMPONENT);
        tvListed(app, new PlayerService());
        DMSDPDevice tv = new DMSDPDevice("TV-0001", 0x0B);
        tv.c = "Living room";
        VeldaLin.INSTANCE.controller.onConnectStatusChanged("AUTH_PIN_INPUT", tv);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        ProjectionPinCodeActivity pin = next(app, ProjectionPinCodeActivity.class);
        pin.authCodeLayout.getAuthCodedEdit().setText("123456");
        pin.contentDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Living room", shadowOf(app).getNextStartedActivity().getStringExtra("key_connecting_tv_name"));
    }

    @Test
    public void confirmScreenClosesOnConnectAfterTheConnectingScreenIsDestroyed() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService castService = tvPicked(app);
        ActivityController<ProjectionConnectingActivity> connecting =
                Robolectric.buildActivity(ProjectionConnectingActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        // The TV asks to confirm; the cleared connecting screen is destroyed after the confirm screen's create.
        castService.onEventHandle(new Event(3109));
        shadowOf(Looper.getMainLooper()).idle();
        connecting.pause();
        next(app, ProjectionBaseActivity.class);
        ProjectionCommonActivity confirm = next(app, ProjectionCommonActivity.class);
        connecting.stop().destroy();
        confirm.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The TV reports connected: the confirm screen closes.
        castService.onEventHandle(new ConnectionStatusEvent(3100, 1, castService.connectInfo.a, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirm.isFinishing());
    }
}
