/*
 * Close listener used for the file send after a transfer port arrives; it ignores every close.
 */
package app.metrics;

import handoff.filetransfer.ConnectionCloser;

/**
 * Close listener
 */
public final class TransferPortListener implements ConnectionCloser.CloseListener {

    @Override
    public final void onClosed(ConnectionCloser connectionCloser) {
        // do nothing.
    }
}
