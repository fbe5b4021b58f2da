package com.huawei.pcassistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.common.devicemanager.stub.NotificationHelper;
import com.huawei.pcassistant.ui.MainActivity;
import com.huawei.pcassistant.util.ConnectionSettings;

import app.handoff.channel.HandoffChannel;
import app.handoff12.HandoffConnMgr;
import app.handoff12.HandoffThread;
import app.handoff15.HandoffManager;
import app.handoff15.NotificationUtils;
import app.handoff2.FileDownloader;
import app.handoff2.FileTransportManager;
import handoff5.PcDeviceManager;
import handoff5.PcLogic;
import handoff10.BluetoothChannel;
import handoff10.UsbChannel;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** MainService carries the link's state to the main screen and the notification / panel buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private static final String PC = "11:22:33:44:55:66";

    @Test
    public void commandChannelStateReachesTheMainScreenAndDisconnectTakesTheLinkDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectionSettings.setNeedShowTerms(false, app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        HandoffManager.getInstance().setRemotePairedDevicesName(app, "MateBook");
        HandoffManager.getInstance().setLastConnectDeviceType(app, 1);
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.get().onBind(new Intent()));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = screen.findViewById(R.id.tv_connect_state);

        // The PC's command channel is up.
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        connMgr.mConnectedBtAddress = PC;
        BluetoothChannel btChannel = new BluetoothChannel(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PC)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()));
        connMgr.mConnectedBtChannel = btChannel;
        connMgr.notifyConnectState(2, new HandoffChannel(btChannel));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.tv_state_connected, "MateBook"), state.getText().toString());

        // The notification's Disconnect.
        service.withIntent(new Intent("DISCONNECT")).startCommand(0, 1);
        shadowOf(HandoffThread.ensureLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(connMgr.mConnectedBtChannel);
        assertFalse(connMgr.isHandoffConnected());
        assertEquals(app.getString(R.string.tv_state_disconnected, "MateBook"), state.getText().toString());
    }

    /** The Cancel of the receive progress stops the PC's download and takes the progress away. */
    @Test
    public void cancelOnTheReceiveProgressStopsTheDownload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        NotificationHelper.Callback oldCallback = NotificationHelper.getInstance().callback;
        PcLogic oldLogic = PcLogic.instance;
        // The PC's channel is up: its businesses include the NFC share manager, the downloads' connector.
        PcLogic logic = new PcDeviceManager(Looper.getMainLooper(), null).pcLogic;
        int channelId = logic.connectionManager.records.allocateChannel(PC);
        ((PcLogic.ConnectionListener) logic.connectionManager.callback).notifySvcId(channelId, new byte[3]);
        shadowOf(Looper.getMainLooper()).idle();
        FileDownloader downloader = FileDownloader.getInstance();
        try (ServerSocket pc = new ServerSocket(0); Socket download = new Socket("127.0.0.1", pc.getLocalPort())) {
            // A file from the PC comes in on its socket, the progress shown.
            downloader.mDownloadSocket = download;
            NotificationUtils notifications = NotificationUtils.getInstance(app);
            notifications.showProgressNotification(40);
            Notification progress = shadowOf(notifications.mNotificationManager).getNotification(19088756);

            // The user taps its Cancel.
            service.withIntent(shadowOf(progress.actions[0].actionIntent).getSavedIntent()).startCommand(0, 1);
            shadowOf(HandoffThread.ensureLooper()).idle();

            assertTrue(download.isClosed());
            assertTrue(FileTransportManager.getInstance().downloadCancelled);
            assertNull(shadowOf(notifications.mNotificationManager).getNotification(19088756));
        } finally {
            downloader.mDownloadSocket = null;
            FileTransportManager.getInstance().downloadCancelled = false;
            logic.handler.removeCallbacksAndMessages(null);
            NotificationHelper.getInstance().callback = oldCallback;
            PcLogic.instance = oldLogic;
        }
    }

    /**
     * The PC's command channel came up again on a new USB link while its old link was still
     * recorded: the old link dropping afterwards leaves the PC's new command channel up.
     */
    @Test
    public void theOldLinkDroppingLeavesThePcsNewCommandChannelUp() {
        Robolectric.buildService(MainService.class).create();
        HandoffConnMgr connMgr = HandoffConnMgr.getInstance();
        UsbChannel oldLink = new UsbChannel(null);
        UsbChannel newLink = new UsbChannel(null);
        connMgr.mUsbBtAddr = PC;
        connMgr.mConnectedBtAddress = PC;
        connMgr.mConnectedBtChannel = newLink;
        try {
            connMgr.mCmdChannelObserver.onEvent(oldLink);
            shadowOf(HandoffThread.ensureLooper()).idle();
            assertSame(newLink, connMgr.mConnectedBtChannel);
            assertEquals(PC, connMgr.mConnectedBtAddress);
        } finally {
            connMgr.mConnectedBtChannel = null;
            connMgr.mConnectedBtAddress = null;
            connMgr.mUsbBtAddr = null;
        }
    }

    @Test
    public void mediaSwitchOfThePadPanelMovesTheMediaToThePhone() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        NotificationUtils.getInstance(app).mIsMediaSwitchToSource = false;

        service.withIntent(new Intent("MEDIA_SWITCH")).startCommand(0, 1);

        assertTrue(NotificationUtils.getInstance(app).isMediaSwitchToSource());
    }
}
