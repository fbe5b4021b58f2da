package app.syratec.session;

import static org.junit.Assert.assertEquals;

import com.huawei.hwddmp.servicebus.SessionAttribute;
import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionServerTest {

    /** A PC's record-session server: keeps the PC's end of each session opened to it. */
    private static final class PcServer implements ISessionListener {
        final Map<String, Session> ends = new HashMap<>();
        final String deviceId;

        PcServer(String deviceId) {
            this.deviceId = deviceId;
        }

        public int onSessionOpened(Session session) {
            ends.put(deviceId, session);
            return 0;
        }

        public void onSessionClosed(Session session) {}

        public void onBytesReceived(Session session, byte[] bytes) {}

        public void onMessageReceived(Session session, byte[] bytes) {}

        public boolean onDataAvailable(Session session, int length) {
            return false;
        }
    }

    @After
    public void tearDown() {
        SessionService.PEER_SERVERS.clear();
        SessionService.SERVERS.clear();
    }

    /**
     * Two PCs hold record sessions on the one pooled server; the first PC closing its session
     * leaves the second one's bytes flowing into its stream.
     */
    @Test
    public void bytesOfAnOpenSessionStillReachItsStreamAfterAnotherSessionCloses() throws Exception {
        SessionServer server = new SessionServer();
        server.createServer();
        PcServer pcA = new PcServer("pc-a");
        PcServer pcB = new PcServer("pc-b");
        SessionService.PEER_SERVERS.put("pc-a", Collections.singletonMap("rec", pcA));
        SessionService.PEER_SERVERS.put("pc-b", Collections.singletonMap("rec", pcB));
        Session sessionB = SessionService.openSession(server.sessionName, "rec", "pc-b", "", new SessionAttribute(2));
        SessionService.openSession(server.sessionName, "rec", "pc-a", "", new SessionAttribute(2));
        StreamSession streamB = new StreamSession(sessionB);
        synchronized (server.streams) {
            server.streams.put(streamB.streamId, streamB);
        }

        SessionService.closeSession(pcA.ends.get("pc-a"));
        assertEquals(0, pcB.ends.get("pc-b").sendBytes(new byte[] {7, 8}));

        assertEquals(7, streamB.server.read());
        assertEquals(8, streamB.server.read());
        server.timer.cancel();
    }
}
