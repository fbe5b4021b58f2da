/*
 * Close listener for the drag file receive; it ignores every close event.
 */
package app.metrics;

import handoff.filetransfer.ConnectionCloser;

public final class FileTransferListener implements ConnectionCloser.CloseListener {

    @Override
    public final void onClosed(ConnectionCloser connectionCloser) {
        // do nothing.
    }
}
