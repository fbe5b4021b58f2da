package app.handoff6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.huawei.android.emcom.EmcomManagerEx;
import com.huawei.pcassistant.service.CloseRangeListenerService;
import com.huawei.pcassistant.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import app.device.HandoffUtils;
import app.callback.Payload;
import app.handoff2.FileInput;
import app.handoff2.FileTransportManager;
import app.handoff2.HandoffFileUploader;
import app.handoff.channel.ListeningSocketsTest;
import app.handoff.channel.ModelChannel;
import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;
import handoff.protocol.ChannelMessage;
import handoff.protocol.RemoteServerStatus;
import handoff11.HicomApi;
import protocol.DeviceDetail;
import protocol.DeviceRecord;
import protocol.MessageFactory;
import protocol.TransferInfo;
import protocol.WpsShareFile;
import util.CommUtils;
import util.HandoffSecurity;
import util.PairedDeviceStore;

@RunWith(RobolectricTestRunner.class)
public class OneHopNfcShareManagerTest {
    @Test
    public void transferStateToThePcUsesTheWpsProgressOnce() {
        List<TlvItem> toPc = new ArrayList<>();
        OneHopNfcShareManager manager = new OneHopNfcShareManager(RuntimeEnvironment.getApplication(), new ServiceCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onPacket(TlvItem item) {
                toPc.add(item);
            }
        });
        manager.setWpsShareFile(new WpsShareFile("/sdcard/a.docx", 2, "50", 1, 0));

        manager.sendNfcShareStatus(2, 3, "a.docx", 0);
        manager.sendNfcShareStatus(2, 3, "a.docx", 0);

        assertEquals(2, toPc.size());
        DeviceRecord first = (DeviceRecord) toPc.get(0);
        DeviceRecord second = (DeviceRecord) toPc.get(1);
        assertEquals(2, first.kind);
        assertEquals(3, first.left);
        assertEquals("a.docx", first.label);
        assertEquals(-1, first.bottom);
        assertEquals(2, first.right);
        assertEquals("50", first.title);
        assertEquals(1, second.right);
        assertEquals("1", second.title);
    }

    /** The PC's tag touched again: iConnect hands the service the connect request of the linked PC. */
    private static void touchAgain(Application app, String pcMac) {
        Intent connect = new Intent("com.huawei.iconnect.ACTION_CONNECT_DEVICE").setClass(app, CloseRangeListenerService.class)
                .putExtra("DEVICE_ID", HandoffUtils.encrypt(pcMac)).putExtra("DEVICE_MODULE_ID", "000005")
                .putExtra("DEVICE_SUB_MODEL_ID", "FF").putExtra("DETECT_TYPE", 1)
                .putExtra("DEVICE_SN_HASH", new byte[] {1, 2, 3});
        Robolectric.buildService(CloseRangeListenerService.class, connect).create().startCommand(0, 1);
    }

    /** Wi-Fi and Bluetooth on, the app's MainService bound, a paired PC opens its link. */
    private static ListeningSocketsTest.PcLink pairedPcOpensItsLink(Application app, String pcMac) {
        ListeningSocketsTest.phoneBluetoothOn();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // The system binds the app's own MainService, as on the phone.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                Robolectric.buildService(MainService.class).create().get().onBind(new Intent()));
        PairedDeviceStore.addPairedDevice(pcMac, 1, pcMac, 0, "PC", "", 0, "");
        return ListeningSocketsTest.pcOpensTheConnection(pcMac, "PC");
    }

    /**
     * With a PC's link up, a second touch of its tag with a gallery (registered for type 3) in front
     * asks the gallery for its picture; the picture's path it hands back reaches the PC as an upload
     * (DeviceRecord kind 1).
     */
    @Test
    public void secondTouchAsksTheGalleryInFrontAndOffersItsPictureToThePc() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's shared storage is Robolectric's external storage directory here.
        String storage = Environment.getExternalStorageDirectory().getCanonicalPath();
        CommUtils.allowedPathPrefixes.add(storage);
        ListeningSocketsTest.PcLink link = pairedPcOpensItsLink(app, "AA:BB:CC:DD:EE:41");
        try {
            ListeningSocketsTest.Peer pc = link.pc;
            ModelChannel query = pc.model(HicomApi.getQueryFrame(), MessageFactory.INSTANCE);
            ModelChannel commands = pc.model(HicomApi.getAckFrame(), handoff.protocol.MessageFactory.INSTANCE);
            // The system registers the gallery, in front, for type 3.
            EmcomManagerEx.getInstance().handoffServiceCallback.batchRegisterHandoff("{\"handoff_batchregister_app_num\":1,"
                    + "\"handoff_batchregister_app_name1\":\"com.example.gallery\",\"handoff_batchregister_app_type1\":3,"
                    + "\"cur_foreground_pkg_name\":\"com.example.gallery\"}");

            touchAgain(app, "AA:BB:CC:DD:EE:41");
            pc.await(() -> "com.example.gallery".equals(EmcomManagerEx.getInstance().lastDataEventPackage));
            assertEquals("com.example.gallery", EmcomManagerEx.getInstance().lastDataEventPackage);
            assertEquals("{\"handoff_data_type\":3}", EmcomManagerEx.getInstance().lastDataEvent);

            File picture = new File(storage, "DCIM/photo.jpg");
            picture.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "jpg", picture);
            EmcomManagerEx.getInstance().handoffServiceCallback.syncHandoffData("com.example.gallery",
                    "{\"handoff_data_type\":3,\"handoff_media_file_num\":1,\"handoff_media_file_path1\":\""
                            + picture.getPath() + "\"}");
            pc.await(() -> pc.received.stream().anyMatch(item -> item instanceof DeviceRecord));
            DeviceRecord upload = (DeviceRecord) pc.received.stream().filter(item -> item instanceof DeviceRecord)
                    .findFirst().get();
            assertEquals(1, upload.kind);
            assertEquals(1, upload.left);
            assertEquals("photo.jpg", upload.label);

            // The PC takes it (DeviceDetail type 1); the phone asks it to start its file server,
            // which the PC names, and uploads the picture's bytes to it.
            DeviceDetail take = new DeviceDetail();
            take.type = 1;
            assertEquals(0, query.send(take));
            pc.await(() -> pc.received.stream().anyMatch(item -> item instanceof ChannelMessage));
            ChannelMessage start = (ChannelMessage) pc.received.stream().filter(item -> item instanceof ChannelMessage)
                    .findFirst().get();
            assertEquals(1, start.ctrlCode);
            try (ServerSocket uploads = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                RemoteServerStatus started = new RemoteServerStatus();
                started.port = 3;
                started.secondPort = CommUtils.strIpToInt(uploads.getInetAddress().getHostAddress());
                started.sid = uploads.getLocalPort();
                assertEquals(0, commands.send(started));
                uploads.setSoTimeout(30000);
                try (Socket phone = uploads.accept()) {
                    DataInputStream in = new DataInputStream(phone.getInputStream());
                    DataOutputStream out = new DataOutputStream(phone.getOutputStream());
                    assertEquals(1, in.readShort());
                    out.writeShort(1);
                    assertEquals(1, in.readByte());
                    assertEquals(1, in.readInt());
                    assertEquals(2, in.readByte());
                    in.readLong();
                    assertEquals(16, in.readByte());
                    assertEquals("photo.jpg", in.readUTF());
                    assertEquals(17, in.readByte());
                    byte[] bytes = new byte[(int) in.readLong()];
                    in.readFully(bytes);
                    assertArrayEquals(Files.readAllBytes(picture.toPath()), bytes);
                }
            }
            // The upload's result is taken (its queue outlives the test).
            pc.await(() -> !FileTransportManager.getInstance().hasPendingRequest());
        } finally {
            EmcomManagerEx.getInstance().handoffServiceCallback.realUnRegisterHandoff("com.example.gallery", 3);
            CommUtils.allowedPathPrefixes.remove(storage);
            ListeningSocketsTest.pcClosesTheLink(link);
        }
    }

    /**
     * The PC sends the phone a file (DeviceDetail type 2) before its file server runs: the phone asks
     * it to start the server with the same command an upload sends (control code 1, business 3).
     */
    @Test
    public void pcSendingAFileAsksItToStartItsFileServer() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ListeningSocketsTest.PcLink link = pairedPcOpensItsLink(app, "AA:BB:CC:DD:EE:44");
        try {
            ListeningSocketsTest.Peer pc = link.pc;
            ModelChannel query = pc.model(HicomApi.getQueryFrame(), MessageFactory.INSTANCE);
            pc.model(HicomApi.getAckFrame(), handoff.protocol.MessageFactory.INSTANCE);
            DeviceDetail send = new DeviceDetail();
            send.type = 2;
            send.width = 1;
            send.name = "photo.jpg";
            assertEquals(0, query.send(send));
            pc.await(() -> pc.received.stream().anyMatch(item -> item instanceof ChannelMessage));
            ChannelMessage start = (ChannelMessage) pc.received.stream().filter(item -> item instanceof ChannelMessage)
                    .findFirst().get();
            assertEquals(0, start.connType);
            assertEquals(3, start.busiType);
            assertEquals(1, start.ctrlCode);
            // The PC's server does not come up; the request times out.
            shadowOf(FileTransportManager.getInstance().handler.getLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(FileTransportManager.getInstance().hasPendingRequest());
        } finally {
            ListeningSocketsTest.pcClosesTheLink(link);
        }
    }

    /**
     * An upload to the PC's file server over the socket announces the whole size of its files in
     * bytes (tag 2), not the number of files, before the files go out.
     */
    @Test
    public void anUploadToThePcsFileServerAnnouncesTheTotalSizeInBytes() throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Documents/plan.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "12345".getBytes(StandardCharsets.UTF_8));
        FileInput input = new FileInput();
        input.path = file.getPath();
        int port = HandoffSecurity.handoffPort;
        boolean syratec = FileTransportManager.getInstance().isSyratec;
        // a PC without the challenge, reached over the socket
        HandoffSecurity.handoffPort = 0;
        FileTransportManager.getInstance().isSyratec = false;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(30000);
            HandoffFileUploader.getInstance().handleUploadRequest(new FileInput[] {input}, 0,
                    new Payload(server.getInetAddress().getHostAddress(), server.getLocalPort()));
            try (Socket phone = server.accept()) {
                DataInputStream in = new DataInputStream(phone.getInputStream());
                assertEquals(1, in.readShort());
                new DataOutputStream(phone.getOutputStream()).writeShort(1);
                assertEquals(1, in.readByte());
                assertEquals(1, in.readInt());
                assertEquals(2, in.readByte());
                assertEquals(5L, in.readLong());
                // the rest goes out and the phone closes the socket
                while (in.read() != -1) {
                }
            }
        } finally {
            HandoffSecurity.handoffPort = port;
            FileTransportManager.getInstance().isSyratec = syratec;
        }
    }

    /**
     * A PC that can continue a transfer (capability 8) and drops its socket mid-upload is sent the
     * transfer details (tag 770) to continue from.
     */
    @Test
    public void uploadBrokenByThePcTellsItToContinue() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Documents/big.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[8 << 20]);
        FileInput input = new FileInput();
        input.path = file.getPath();
        Application app = RuntimeEnvironment.getApplication();
        ListeningSocketsTest.phoneBluetoothOn();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        List<TlvItem> toPc = new CopyOnWriteArrayList<>();
        new OneHopNfcShareManager(app, new ServiceCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onPacket(TlvItem item) {
                toPc.add(item);
            }
        });
        int port = HandoffSecurity.handoffPort;
        boolean syratec = FileTransportManager.getInstance().isSyratec;
        byte[] capabilities = HandoffUtils.keyBytes;
        HandoffSecurity.handoffPort = 0;
        FileTransportManager.getInstance().isSyratec = false;
        byte[] pcCapabilities = new byte[10];
        pcCapabilities[8] = 1;
        HandoffUtils.setKeyBytes(pcCapabilities);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(30000);
            HandoffFileUploader.getInstance().handleUploadRequest(new FileInput[] {input}, 0,
                    new Payload(server.getInetAddress().getHostAddress(), server.getLocalPort()));
            try (Socket phone = server.accept()) {
                assertEquals(1, new DataInputStream(phone.getInputStream()).readShort());
                new DataOutputStream(phone.getOutputStream()).writeShort(1);
                // the PC drops the connection
                phone.setSoLinger(true, 0);
            }
            long end = System.currentTimeMillis() + 10000;
            while (toPc.stream().noneMatch(item -> item instanceof TransferInfo) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            TransferInfo resume = (TransferInfo) toPc.stream().filter(item -> item instanceof TransferInfo).findFirst().get();
            assertEquals(0, resume.code);
            assertEquals(0, resume.level);
        } finally {
            HandoffSecurity.handoffPort = port;
            FileTransportManager.getInstance().isSyratec = syratec;
            HandoffUtils.setKeyBytes(capabilities);
            HandoffFileUploader.retryCount = 0;
        }
    }

    /**
     * With no registered app in front, a second touch of the linked PC's tag sends it the download
     * status (DeviceRecord kind 2) and the phone waits for the PC's Wi-Fi P2P.
     */
    @Test
    public void secondTouchWithNoRegisteredAppInFrontSendsThePcTheDownloadStatus() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ListeningSocketsTest.PcLink link = pairedPcOpensItsLink(app, "AA:BB:CC:DD:EE:43");
        try {
            ListeningSocketsTest.Peer pc = link.pc;
            pc.model(HicomApi.getQueryFrame(), MessageFactory.INSTANCE);
            touchAgain(app, "AA:BB:CC:DD:EE:43");
            pc.await(() -> pc.received.stream().anyMatch(item -> item instanceof DeviceRecord));
            DeviceRecord download = (DeviceRecord) pc.received.stream().filter(item -> item instanceof DeviceRecord)
                    .findFirst().get();
            assertEquals(2, download.kind);
            assertEquals(1, download.left);
            // The PC is to send over Wi-Fi P2P; the phone waits for it.
            assertTrue(link.logic.nfcShareManagers.get(link.channel).mIsWaitingWifiP2p);
        } finally {
            ListeningSocketsTest.pcClosesTheLink(link);
        }
    }
}
