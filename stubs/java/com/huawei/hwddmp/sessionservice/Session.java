// Stand-in for the phone's distributed session SDK (hwddmp sessionservice, not available off the phone): one opened session to a peer;
// one of a pair SessionService opened carries its bytes and its close to the other end's server
package com.huawei.hwddmp.sessionservice;

import java.util.List;

public class Session {
    private final String mySessionName;
    private final String peerSessionName;
    private final String peerDeviceId;
    private final boolean serverSide;
    private final long channelId;
    private boolean alive = true;
    /** The other end of a pair SessionService opened, and the server it reports to; none for a session made otherwise. */
    private Session other;
    private ISessionListener otherServer;
    /** Kept so a run can drive the file events. */
    public IFileSendListener fileSendListener;
    public IFileReceiveListener fileReceiveListener;
    public String fileReceiveDir;

    public Session(String mySessionName, String peerSessionName, String peerDeviceId, boolean serverSide, long channelId) {
        this.mySessionName = mySessionName;
        this.peerSessionName = peerSessionName;
        this.peerDeviceId = peerDeviceId;
        this.serverSide = serverSide;
        this.channelId = channelId;
    }

    public String getMySessionName() {
        return mySessionName;
    }

    public String getPeerSessionName() {
        return peerSessionName;
    }

    public String getPeerDeviceId() {
        return peerDeviceId;
    }

    public long getChannelId() {
        return channelId;
    }

    public boolean isServerSide() {
        return serverSide;
    }

    public boolean isAlive() {
        return alive;
    }

    void link(Session other, ISessionListener otherServer) {
        this.other = other;
        this.otherServer = otherServer;
    }

    void close() {
        alive = false;
        if (other != null && other.alive) {
            other.alive = false;
            if (otherServer != null) {
                otherServer.onSessionClosed(other);
            }
        }
    }

    /** No Wi-Fi P2P link behind the session off the phone. */
    public int getP2pBand() {
        return -1;
    }

    public String getMyIp() {
        return null;
    }

    public String getPeerIp() {
        return null;
    }

    /** Returns 0 on success: the bytes reach the other end's server; with no other end or once closed, it fails. */
    public int sendBytes(byte[] data) {
        if (!alive || otherServer == null) {
            return -1;
        }
        otherServer.onBytesReceived(other, data);
        return 0;
    }

    public int sendFile(List<String> paths, List<String> names) {
        return -1;
    }

    public boolean setFileSendListener(IFileSendListener listener) {
        this.fileSendListener = listener;
        return true;
    }

    public boolean setFileReceiveListener(IFileReceiveListener listener, String receiveDir) {
        this.fileReceiveListener = listener;
        this.fileReceiveDir = receiveDir;
        return true;
    }
}
