// Stand-in for the phone's distributed session SDK (hwddmp sessionservice, not available off the phone): session servers and sessions to peers
package com.huawei.hwddmp.sessionservice;

import com.huawei.hwddmp.servicebus.SessionAttribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionService {
    /** Error code of the last failed openSession: no such peer. */
    private static final int ERROR_NO_PEER = -1;

    /** Session servers created, by session name; a run drives their listeners. */
    public static final Map<String, ISessionListener> SERVERS = new ConcurrentHashMap<>();

    private static volatile int errorCode = 0;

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

    /** No peer is reachable off the phone: returns null and sets the error code. */
    public static Session openSession(String mySessionName, String peerSessionName, String peerDeviceId,
            String groupId, SessionAttribute attribute) {
        errorCode = ERROR_NO_PEER;
        return null;
    }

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
