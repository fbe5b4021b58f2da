// Stand-in for the phone's distributed session SDK (hwddmp sessionservice, not available off the phone): session events
package com.huawei.hwddmp.sessionservice;

public interface ISessionListener {
    int onSessionOpened(Session session);

    void onSessionClosed(Session session);

    void onBytesReceived(Session session, byte[] bytes);

    void onMessageReceived(Session session, byte[] bytes);

    boolean onDataAvailable(Session session, int length);
}
