/*
 * Close listener used by receiveFileBySession; it ignores the close event.
 */
package handoff.filetransfer;

public final class SessionReceiveDoneListener implements ConnectionCloser.CloseListener {
    public SessionReceiveDoneListener() {
    }

    @Override
    public final void onClosed(ConnectionCloser connection) {
    }
}
