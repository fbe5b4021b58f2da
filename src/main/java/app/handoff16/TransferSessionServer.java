/*
 * Serves drag commands over a session channel: start registers a server session, and when the peer
 * opens it SessionCallback wraps the Channel in a TransferSessionChannel whose parsed commands
 * come back to receiveCommandMsgFromPc. That method routes each command code to the drag file,
 * text, droppable or cancel handlers, while command 4 parses session connection details from the
 * payload and opens an outgoing client session for the file transfer. onClosed and stop each undo
 * part of the setup.
 */
package app.handoff16;

import android.util.Log;

import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import app.handoff2.FileInput;
import app.handoff2.FileTransportManager;
import app.metrics.DragCmdService;
import app.session.SessionServerManager;
import channel.Channel;
import channel.ChannelBase;
import dragdrop.transfer.DragFileManager;
import dragdrop.transfer.SinkHolderTwo;
import handoff.drag.DragTextManager;
import handoff4.ChannelConfig;
import util.LogUtils;

public final class TransferSessionServer extends DragCmdService {
    private static final String TAG = "Handoff-TransferSessionServer";
    private static final String HANDOFF_SESSION_NAME = "com.huawei.pcassistant.file-session";

    public String name;
    public ChannelType channelType;

    public ServiceListener listener;

    public TransferSessionChannel session;

    public TransferSessionServer(String name, ChannelType channelType) {
        this.name = name;
        this.channelType = channelType;
    }

    @Override
    public void start(final ServiceListener listener) {
        this.listener = listener;
        // The session is identified by HANDOFF_SESSION_NAME, which stop later passes to
        // removeManager; a failure to create it is only logged.
        ChannelConfig config = new ChannelConfig(name, HANDOFF_SESSION_NAME, channelType, new int[]{3});
        boolean result = SessionServerManager.createServerSession(config, this.new SessionCallback());
        if (!result) {
            Log.e(TAG, "startServer createSessionAccept error.");
        }
    }

    private class SessionCallback implements ChannelBase.ChannelCallback {
        @Override
        public void onClosed() {
            // Does nothing without an open session, so a repeated close runs the cleanup only once
            // per opened session.
            if (session != null) {
                LogUtils.logInfo(TAG, "server is closed.");
                DragFileManager.scanCacheDir();
                DragFileManager.dismissWaitingDialog();
                DragFileManager.unregisterScreenListener();
                session.stop();
                session = null;
                listener = null;
            }
        }

        @Override
        public void onChannelOpened(Channel channel) {
            if (channel == null) {
                return;
            }
            session = new TransferSessionChannel(channel);
            session.start();
            // Set right after start registers the sink, routing parsed commands into this server's
            // dispatcher.
            session.transportInput = new TransportInput() {
                @Override
                public void receiveCommandMsgFromPc(short cmdType, byte[] commonMsg) {
                    TransferSessionServer.this.receiveCommandMsgFromPc(cmdType, commonMsg);
                }
            };
            if (listener != null) {
                listener.onChannelReady(session);
            }
            LogUtils.logInfo(TAG, "File message channel started in server.");
        }
    }

    private void receiveCommandMsgFromPc(short cmdType, byte[] commonMsg) {
        LogUtils.logInfo(TAG, "receiveCommandMsgFromPc CMD_TYPE = " + (int) cmdType);
        switch (cmdType) {
            case 2:
                DragFileManager.onDragFile(commonMsg);
                break;
            case 3:
                DragTextManager.handleDragText(commonMsg);
                break;
            case 4: {
                if (commonMsg == null || commonMsg.length == 0) {
                    Log.e(DragFileManager.TAG, "onGetTransferPort buffer is null.");
                    break;
                }
                // The large-file check runs before the payload is checked, so it takes effect even
                // when command 200 is sent back.
                DragFileManager.checkLargeFile();
                // files is null when getFileNew returns empty, and is passed on to the session
                // callback as is.
                FileInput[] files = (FileInput[]) DragFileManager.getFileNew().orElse(null);
                // Link type 4 is chosen when checkLargeFile left largeTransfer set, otherwise 2.
                int linkType = DragFileManager.largeTransfer ? 4 : 2;
                String peerName = DragFileManager.deviceId;
                // payload: channel type (4), name length (4), extra length (4), name bytes
                Optional<ChannelConfig> optional;
                // Example: a 20-byte payload with nameLength 8 and extraLength 0 passes, since 20
                // >= 8 + 12 + 0, and the name is bytes 12 to 19; extra bytes are only counted,
                // never read.
                if (commonMsg.length < 12) {
                    optional = Optional.empty();
                } else {
                    int channelTypeValue = HandoffUtils.readInt(commonMsg, 0);
                    int nameLength = HandoffUtils.readInt(commonMsg, 4);
                    int extraLength = HandoffUtils.readInt(commonMsg, 8);
                    // The sum is computed as a long, so two lengths of 2,000,000,000 give
                    // 4,000,000,012 and fail the check instead of wrapping to a negative int.
                    if (nameLength < 0 || extraLength < 0
                            || commonMsg.length < (long) nameLength + 12 + extraLength) {
                        optional = Optional.empty();
                    } else {
                        String sessionName = new String(commonMsg, 12, nameLength, StandardCharsets.UTF_8);
                        optional = Optional.of(new ChannelConfig(peerName, sessionName,
                                ChannelType.valueOf(channelTypeValue), new int[]{3}, linkType));
                    }
                }
                ChannelConfig connectConfig = optional.orElse(null);
                FileTransportManager transportManager = FileTransportManager.getInstance();
                SinkHolderTwo resultHandler = new SinkHolderTwo();
                // Every malformed payload ends here: command 200 carrying the UTF-16LE text of 2
                // goes back through DragFileManager and no session is opened.
                if (connectConfig == null) {
                    Log.e("HandoffFileTransportNew", "session connect info is null");
                    DragFileManager.sendToChannel((short) 200, Integer.toString(2).getBytes(StandardCharsets.UTF_16LE));
                } else {
                    // The outgoing session is created with a callback holding the config, the file
                    // list and a fresh SinkHolderTwo.
                    SessionServerManager.createClientSession(connectConfig,
                            transportManager.new SendSessionCallback(connectConfig, files, resultHandler));
                }
                break;
            }
            case 5:
                DroppableHandler.onDroppableData(commonMsg);
                break;
            case 6:
                DragFileManager.onDragFileListNew(commonMsg);
                break;
            // Codes 11 and 12 both go to onCancel with the same payload.
            case 11:
                DragFileManager.onCancel(commonMsg);
                break;
            case 12:
                DragFileManager.onCancel(commonMsg);
                break;
            // Unknown codes are only logged.
            default:
                app.handoff2.TextHelper.logDebugStringInt("receiveCommandMsgFromPc unknown command code: ", cmdType, TAG);
                break;
        }
    }

    @Override
    public void stop() {
        // Removes the server session by name; session and listener are cleared only in onClosed.
        SessionServerManager.removeManager(HANDOFF_SESSION_NAME);
    }
}
