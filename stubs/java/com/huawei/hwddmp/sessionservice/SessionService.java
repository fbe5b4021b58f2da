// Stand-in for the phone's distributed session SDK (hwddmp sessionservice, not available off the phone): session servers and sessions to peers
// within one process: a run names the peer devices' session servers; openSession to one opens a session pair, the peer's
// server told of its server-side end and this device's server of the client-side end; a peer with no such server is refused.
package com.huawei.hwddmp.sessionservice;

import com.huawei.hwddmp.servicebus.SessionAttribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionService {
    /** Error code of the last failed openSession: no such peer. */
    private static final int ERROR_NO_PEER = -1;

    /** Session servers created, by session name; a run drives their listeners. */
    public static final Map<String, ISessionListener> SERVERS = new ConcurrentHashMap<>();

    /** The peer devices' session servers a run names: by device id, then by session name; none until a run names one. */
    public static final Map<String, Map<String, ISessionListener>> PEER_SERVERS = new ConcurrentHashMap<>();

    private static volatile int errorCode = 0;

    private static long lastChannelId = 0;

    private SessionService() {
    }

    public static int createSessionServer(String packageName, String sessionName, ISessionListener listener) {
        if (sessionName == null || listener == null) {
            return -1;
        }
        SERVERS.put(sessionName, listener);
        return 0;
    }

    public static int removeSessionServer(String packageName, String sessionName) {
        if (sessionName != null) {
            SERVERS.remove(sessionName);
        }
        return 0;
    }

    /**
     * Opens a session to the peer's server of that name; with none, returns null and sets the error code. This
     * device's id is not known here, so the peer's end names no peer device.
     */
    public static synchronized Session openSession(String mySessionName, String peerSessionName, String peerDeviceId,
            String groupId, SessionAttribute attribute) {
        Map<String, ISessionListener> peerServers = peerDeviceId == null ? null : PEER_SERVERS.get(peerDeviceId);
        ISessionListener peer = peerServers == null ? null : peerServers.get(peerSessionName);
        if (peer == null) {
            errorCode = ERROR_NO_PEER;
            return null;
        }
        lastChannelId++;
        Session client = new Session(mySessionName, peerSessionName, peerDeviceId, false, lastChannelId);
        Session server = new Session(peerSessionName, mySessionName, null, true, lastChannelId);
        ISessionListener own = SERVERS.get(mySessionName);
        client.link(server, peer);
        server.link(client, own);
        peer.onSessionOpened(server);
        if (own != null) {
            own.onSessionOpened(client);
        }
        return client;
    }

    /** Closes the session; the other end of an opened pair is closed too and its server told. */
    public static int closeSession(Session session) {
        if (session == null) {
            return -1;
        }
        session.close();
        return 0;
    }

    public static int getErrorCode() {
        return errorCode;
    }
}
