/*
 * Callback for a service operation's progress, connection, status and data. Only onFinish must be
 * implemented; every other method does nothing by default, and onQuery returns 0.
 */
package app.handoff.service;

import app.tlv.TlvItem;

public interface ServiceCallback {
    void onFinish();

    default int onQuery(String component,int param) {
        return 0;
    }

    default void onProgress(int action, int maxProgress, int currentProgress) {

    }

    default void onConnect() {

    }

    default void onDisconnect() {

    }

    default void onStatus(int status) {

    }

    default void onData(byte[] buffer, TlvItem tlv) {

    }

    default void onFlags(int code, boolean flag1, boolean flag2) {

    }

    default void onPacket(TlvItem item) {

    }
}
