package app.handoff;

/**
 * Connect info saved for one PC, kept in ConnectPcManager.connectInfos under the PC's info key:
 * the capability bytes the PC announced. A new entry has no capability (null).
 */
public final class ConnectInfo2 {
    public byte[] capability;

    public ConnectInfo2() {
    }
}
