/*
 * Close listener used by sendFileBySession; the sending side takes no action on close.
 */
package handoff.filetransfer;

public final class SessionSendDoneListener implements ConnectionCloser.CloseListener {
    public SessionSendDoneListener() {}

    @Override
    public final void onClosed(ConnectionCloser closer) {
        // 发送端无需处理
    }
}
