/*
 * Runs a blocking accept loop on the FileShareManager's server socket. Each accepted socket
 * becomes a transport channel that gets a HandoffCallback and is wrapped as a ModelChannel. A
 * FileShareServer is then started on it and added to the manager's client list. The loop repeats
 * until running is cleared, which happens only when accept itself throws one of the caught
 * exceptions.
 */
package handoff.share;

import android.util.Log;

import app.onehop.handoff.HandoffChannelAdapter;
import handoff8.HandoffCallback;
import handoff11.HicomApi;
import handoff10.UsbChannel;
import handoff10.WifiChannel;
import app.handoff.channel.ModelChannel;
import protocol.MessageRegistry;
import stream.ControlChannel;
import app.handoff2.TextHelper;

import java.io.IOException;
import java.net.Socket;

public final class SocketAcceptTask implements Runnable {
    public final FileShareManager manager;
    public final int socketType;
    /**
     * Set on entry to run and cleared only by an accept failure. A second run while it is true
     * logs and returns at once.
     */
    public boolean running;

    public SocketAcceptTask(FileShareManager manager, int socketType) {
        this.manager = manager;
        this.socketType = socketType;
        this.running = false;
    }

    @Override
    public final void run() {
        if (this.running) {
            Log.e("Handoff-FileShareManager", "thread already running.");
            return;
        }
        this.running = true;
        while (this.running) {
            Log.e("Handoff-FileShareManager", "startConnectSocket is true");
            Socket socket = null;
            try {
                socket = this.manager.serverSocket.accept();
                Log.i("Handoff-FileShareManager", "thread accept success.");
                ControlChannel controlChannel;
                // Socket type 2 selects UsbChannel. Any other value, including unknown ones,
                // selects WifiChannel.
                if (this.socketType == 2) {
                    controlChannel = new UsbChannel(socket);
                } else {
                    controlChannel = new WifiChannel(socket);
                }
                controlChannel.addListener(new HandoffCallback(this.manager, controlChannel, 7));
                byte[] statusFrame = HicomApi.getStatusFrame();
                MessageRegistry registry = MessageRegistry.INSTANCE;
                MessageRegistry registryAgain = MessageRegistry.INSTANCE;
                ModelChannel modelChannel = HandoffChannelAdapter.createModelChannel(controlChannel, statusFrame);
                // Unlike the session path in CmdSessionListener, these servers start with
                // listening false and no transfer session.
                FileShareServer fileShareServer = new FileShareServer(this.manager.context, false, null);
                fileShareServer.start(modelChannel, controlChannel);
                // Only USB channels get startTransfer, called after the server has been started on
                // the channel.
                if (controlChannel instanceof UsbChannel) {
                    ((UsbChannel) controlChannel).startTransfer();
                }
                // Locks on the client list, the same lock CmdSessionListener uses, so servers from
                // both paths can be registered from different threads.
                synchronized (this.manager.clients) {
                    this.manager.clients.add(fileShareServer);
                }
            } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException e) {
                if (socket != null) {
                    // A failure after accept ends only this connection; its socket is closed.
                    try {
                        socket.close();
                    } catch (IOException closeError) {
                        Log.e("Handoff-FileShareManager", "socket close failed.");
                    }
                    continue;
                }
                // An exception from accept ends the whole loop. Clearing
                // the flag lets run() be started again.
                this.running = false;
                Log.e("Handoff-FileShareManager", TextHelper.startBuilder("thread exception isRunning: ").append(this.running).toString());
            }
        }
    }
}
