/*
 * Checks that HotspotServer answers a PC hotspot request. A request with mode 5 is posted to the
 * server's handler as message 3, and the server's own looper is run. Afterwards exactly one packet
 * must have reached the ServiceCallback: a TripleStringMessage with kind 0 and port equal to the
 * OTHER_TYPE share type. The connect manager's need-P2P flag must also have been set to true.
 */
package com.huawei.pcassistant.contentshare.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.handoff.ConnectPcManager;
import app.handoff.service.ServiceCallback;
import app.tlv.TlvItem;
import protocol.HotspotRequest;
import protocol.TripleStringMessage;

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
                // Every packet the server sends toward the PC is collected here, so the list size
                // shows how many answers went out.
                toPc.add(item);
            }
        });
        // The flag is cleared first, so the final assertion can only pass if the server set it.
        ConnectPcManager.getInstance().setIsNeedConnectWifiP2p(false);
        HotspotRequest request = new HotspotRequest();
        request.mode = 5;

        // as the PC session receiver hands a hotspot request (tag 2306) to the server
        Message msg = server.handler.obtainMessage();
        msg.what = 3;
        msg.obj = request;
        server.handler.sendMessage(msg);
        // The message is handled on the server's handler thread, so that thread's looper is idled,
        // not the main one.
        shadowOf(server.handlerThread.getLooper()).idle();

        assertEquals(1, toPc.size());
        TripleStringMessage answer = (TripleStringMessage) toPc.get(0);
        assertEquals(0, answer.kind);
        assertEquals(OneHopNetworkShareType.OTHER_TYPE.getShareType(), answer.port);
        assertTrue(ConnectPcManager.getInstance().needConnectWifiP2p);
    }
}
