package com.huawei.pcassistant.contentshare.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.huawei.distributedgw.DistributedGatewayManagerEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.handoff.channel.ListeningSocketsTest;
import app.handoff.channel.ModelChannel;

import app.handoff.ConnectPcManager;
import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;
import handoff.protocol.MessageFactory;
import handoff11.HicomApi;
import protocol.HotspotRequest;
import protocol.TripleStringMessage;
import util.PairedDeviceStore;

@RunWith(RobolectricTestRunner.class)
public class HotspotServerTest {
    @Test
    public void pcRequestForP2pNetworkShareIsAnswered() {
        List<TlvItem> toPc = new ArrayList<>();
        HotspotServer server = new HotspotServer(RuntimeEnvironment.getApplication(), new ServiceCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onPacket(TlvItem item) {
                toPc.add(item);
            }
        });
        ConnectPcManager.getInstance().setIsNeedConnectWifiP2p(false);
        HotspotRequest request = new HotspotRequest();
        request.mode = 5;

        // as the PC session receiver hands a hotspot request (tag 2306) to the server
        Message msg = server.handler.obtainMessage();
        msg.what = 3;
        msg.obj = request;
        server.handler.sendMessage(msg);
        shadowOf(server.handlerThread.getLooper()).idle();

        assertEquals(1, toPc.size());
        TripleStringMessage answer = (TripleStringMessage) toPc.get(0);
        assertEquals(0, answer.kind);
        assertEquals(OneHopNetworkShareType.OTHER_TYPE.getShareType(), answer.port);
        assertTrue(ConnectPcManager.getInstance().needConnectWifiP2p);
    }

    /**
     * The PC's network share (mode 2) over its link: before the system's P2P interface exists it is
     * refused (-87); once the interface is created, a request of an unknown mode gets no answer and
     * the next network-share request is answered with sharing started, the gateway sharing that
     * interface, and no open failure (-85) follows once the server's wait for it is over.
     */
    @Test
    public void pcNetworkShareAfterTheP2pInterfaceIsCreatedStartsSharingOverIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ListeningSocketsTest.phoneBluetoothOn();
        PairedDeviceStore.addPairedDevice("AA:BB:CC:DD:EE:42", 1, "AA:BB:CC:DD:EE:42", 0, "PC", "", 0, "");
        ListeningSocketsTest.PcLink link = ListeningSocketsTest.pcOpensTheConnection("AA:BB:CC:DD:EE:42", "PC");
        try {
            ListeningSocketsTest.Peer pc = link.pc;
            ModelChannel commands = pc.model(HicomApi.getAckFrame(), MessageFactory.INSTANCE);
            java.util.function.IntConsumer request = mode -> {
                HotspotRequest share = new HotspotRequest();
                share.mode = mode;
                assertEquals(0, commands.send(share));
            };
            java.util.function.Supplier<List<Integer>> kinds = () -> pc.received.stream()
                    .filter(item -> item instanceof TripleStringMessage)
                    .map(item -> ((TripleStringMessage) item).kind).collect(Collectors.toList());

            // The phone's internet goes out over Wi-Fi.
            DistributedGatewayManagerEx.exitIfaceName = "wlan0";
            request.accept(2);
            pc.await(() -> !kinds.get().isEmpty());
            app.sendBroadcast(new Intent("android.net.wifi.p2p.INTERFACE_CREATED")
                    .putExtra("p2pInterfaceName", "p2p-wlan0-42"));
            shadowOf(Looper.getMainLooper()).idle();
            request.accept(9);
            request.accept(2);
            pc.await(() -> kinds.get().size() > 1);

            assertEquals(List.of(-87, 0), kinds.get());
            assertTrue(DistributedGatewayManagerEx.isInternetSharing(2, "p2p-wlan0-42"));
            // Past the server's 5 s wait for the share to open no failure follows: a request then
            // is answered that sharing is already on (-86).
            HotspotServer server = (HotspotServer) link.logic.channelStates.get(link.channel);
            shadowOf(server.handler.getLooper()).idleFor(Duration.ofSeconds(6));
            request.accept(2);
            pc.await(() -> kinds.get().size() > 2);
            assertEquals(List.of(-87, 0, -86), kinds.get());
        } finally {
            DistributedGatewayManagerEx.exitIfaceName = null;
            DistributedGatewayManagerEx.disableInternetSharing(2, "p2p-wlan0-42");
            ListeningSocketsTest.pcClosesTheLink(link);
        }
    }
}
