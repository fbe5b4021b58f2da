/*
 * Accepts the drag-command session from the peer and dispatches each incoming command. start
 * registers a server session whose callback does the work when the channel opens: it wraps the
 * channel in a DragCmdChannel, installs a handler that switches on the message id, and reports the
 * channel to the ServiceListener. The handler passes payloads on to DragFileManager,
 * DroppableHandler, the file transport or the report managers. onClosed tears down the channel and
 * drops the listener. stop removes the session manager and cancels transport 7, the value that
 * both file transfers below are started with.
 */
package app.metrics;

import android.content.ClipData;
import android.content.ClipDescription;
import android.util.Log;

import handoff4.ChannelConfig;
import handoff4.Ipv4Util;
import handoff4.PadCommonUtils;
import app.device.DragDataReportManager;
import app.handoff16.DroppableHandler;
import app.handoff16.HandoffUtils;
import app.handoff.channel.HandoffChannel;
import app.handoff.channel.ModelChannel;
import app.handoff.message.IntAndBytesMessage;
import handoff11.HicomApi;
import util.LogUtils;
import handoff2.HandoffCreatorRegistry;
import app.session.SessionServerManager;
import android.os.Environment;
import app.handoff2.FileInput;
import app.handoff2.HandoffFileTransport;
import app.handoff2.TextHelper;
import app.handoff12.HandoffConnMgr;
import channel.Channel;
import channel.ChannelBase;
import com.huawei.android.app.HiTrace;
import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import dragdrop.transfer.DragFileManager;

import java.nio.charset.StandardCharsets;

/**
 * Server side of the drag command channel.
 */
public final class DragCmdServer extends DragCmdService {
    private static final String TAG = "Handoff-DragCmdCreateServer";

    public String sessionName;
    public ChannelType channelType;
    /**
     * Set when a channel opens and cleared on close. The onClosed cleanup runs only while it is
     * non-null, so a second close does nothing.
     */
    public DragCmdChannel channel;
    public ServiceListener listener;

    public DragCmdServer(String sessionName, ChannelType channelType) {
        this.sessionName = sessionName;
        this.channelType = channelType;
    }

    @Override
    public final void start(DragCmdService.ServiceListener listener) {
        this.listener = listener;
        boolean handoffStarted = HandoffPairConnManager.InstanceHolder.INSTANCE.isHandoffStarted;
        // The protocol types depend on whether handoff has started. The service name given here is
        // the same string that stop passes to removeManager.
        boolean createSessionRes = SessionServerManager.createServerSession(
                new ChannelConfig(sessionName, "com.huawei.pcassistant.file-session", channelType, Ipv4Util.getProtocolTypesV4(handoffStarted)), new ChannelBase.ChannelCallback() {
                    @Override
                    public final void onClosed() {
                        if (channel != null) {
                            LogUtils.logInfo(TAG, "server is closed");
                            DragFileManager.scanCacheDir();
                            DragFileManager.dismissWaitingDialog();
                            DragFileManager.unregisterScreenListener();
                            channel.stop();
                            channel = null;
                            // Once the listener is cleared, a later channel open skips
                            // onChannelReady until start sets a listener again.
                            DragCmdServer.this.listener = null;
                        }
                    }

                    @Override
                    public final void onChannelOpened(Channel handoffChannel) {
                        // The raw channel is wrapped twice: first as a HandoffChannel, then as a
                        // ModelChannel transport built with the shared creator registry and the
                        // registered frame.
                        ModelChannel modelChannel = HandoffConnMgr.buildChannelTransport(new HandoffChannel(handoffChannel), HandoffCreatorRegistry.INSTANCE, HicomApi.getRegisterFrame());
                        DragCmdChannel dragChannel = new DragCmdChannel(modelChannel);
                        channel = dragChannel;
                        // Locks the same monitor that DragCmdChannel.send and stop use, so
                        // registration cannot interleave with a concurrent stop that nulls the
                        // session.
                        synchronized (dragChannel) {
                            LogUtils.logInfo("Handoff-DragCmdChannel", "start...");
                            if (dragChannel.session != null) {
                                dragChannel.session.setReceiver(dragChannel);
                            }
                        }
                        // The handler is installed only after the channel is registered as the
                        // receiver. A message that arrives in between reaches onDataReceived with
                        // no listener and is dropped.
                        channel.receiver = new ChannelMessageListener() {
                            @Override
                            public final void handle(IntAndBytesMessage message) {
                                int cmdType = message.id;
                                byte[] payload = message.payload;
                                // A null payload becomes an empty array, so each case's length
                                // check also covers null. The copy keeps the handler's bytes
                                // independent of the message.
                                byte[] tmpPayload = payload != null ? payload.clone() : new byte[0];
                                TextHelper.logDebugStringInt("Receive CMD_TYPE = ", cmdType, TAG);
                                switch (cmdType) {
                                    case 2: {
                                        LogUtils.logInfo("HANDoff-SourceDragFileMgr", "onSourceReceiveFile");
                                        // While a cancel is in effect, incoming receive requests
                                        // are only logged.
                                        if (DragFileManager.cancelled) {
                                            LogUtils.logInfo("HANDoff-SourceDragFileMgr", "onSourceReceiveFile when cancel");
                                        } else if (tmpPayload.length == 0) {
                                            Log.e("HANDoff-SourceDragFileMgr", "onSourceReceiveFile buffer is null.");
                                        } else {
                                            // The drop position is parsed from the payload before
                                            // the single file input is built.
                                            DragFileManager.parseDragPosition(tmpPayload);
                                            FileInput[] fileInputs = {DragFileManager.buildDragFile()};
                                            LogUtils.logInfo("HANDoff-SourceDragFileMgr", "dropFileNew connecting...");
                                            HandoffPairConnManager connManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
                                            boolean started = connManager.isHandoffStarted;
                                            ChannelType type = ChannelType.DEFAULT_CHANNEL;
                                            ChannelConfig config = new ChannelConfig(connManager.pairedDeviceId,
                                                    "com.huawei.pcassistant.file-transfer-session", type,
                                                    Ipv4Util.getProtocolTypesV4(started));
                                            // receiveFile gets a new file-transfer session config
                                            // for the paired device. If it fails, DragFileManager
                                            // is told the connect failed and a failure code is
                                            // reported. Otherwise the config's hotspot address and
                                            // channel type are sent to the peer, and a waiting
                                            // dialog may be shown.
                                            if (!HandoffFileTransport.getInstance().receiveFile(config, fileInputs, 7, new FileTransferListener())) {
                                                DragFileManager.onConnectFailed();
                                                DftReporter.InstanceHolder.INSTANCE.reportFailInfo(950010001, 8);
                                            } else {
                                                DragFileManager.sendSessionToClient(config.hotspotAddress, type.getType());
                                                DragFileManager.showWaitDialogIfNeeded();
                                                HiTrace.clearId();
                                            }
                                        }
                                        break;
                                    }
                                    case 3: {
                                        LogUtils.logInfo("HANDoff-SourceDragTextMgr", "onDragText.");
                                        // The header read below holds three ints: x at offset 1, y
                                        // at offset 5 and the text byte length at offset 9. Byte 0
                                        // is not read.
                                        int x = 0;
                                        int y = 0;
                                        int textLength = 0;
                                        // A payload shorter than 13 bytes cannot hold the header,
                                        // so the command is ignored.
                                        if (tmpPayload.length < 13) {
                                            Log.e("HANDoff-SourceDragTextMgr", "onDragText buffer is too short.");
                                            break;
                                        }
                                        try {
                                            x = HandoffUtils.readInt(tmpPayload, 1);
                                            y = HandoffUtils.readInt(tmpPayload, 5);
                                            textLength = HandoffUtils.readInt(tmpPayload, 9);
                                        } catch (NumberFormatException e) {
                                            Log.e("HANDoff-SourceDragTextMgr", "[NumberFormatException]");
                                        }
                                        // Limits the text to the bytes after the header. With a
                                        // 17-byte payload, a length of 4 passes (4 <= 17 - 13) and
                                        // decodes to two UTF-16 characters, while a length of 5 is
                                        // rejected.
                                        if (textLength < 0 || textLength > tmpPayload.length - 13) {
                                            Log.e("HANDoff-SourceDragTextMgr", "onDragText text length is invalid.");
                                            break;
                                        }
                                        int displayId = DragFileManager.getDisplayId();
                                        String[] mimeTypes = {"text/plain"};
                                        // the text follows a 13-byte header
                                        String text = new String(tmpPayload, 13, textLength, StandardCharsets.UTF_16LE);
                                        ClipData data = new ClipData(new ClipDescription("drag text", mimeTypes), new ClipData.Item(text));
                                        float posX = x;
                                        float posY = y;
                                        // Four events, with actions 1 to 4 in that order, are sent
                                        // with the same position, display and clip data.
                                        HandoffUtils.sendDragEvent(1, posX, posY, displayId, data);
                                        HandoffUtils.sendDragEvent(2, posX, posY, displayId, data);
                                        HandoffUtils.sendDragEvent(3, posX, posY, displayId, data);
                                        HandoffUtils.sendDragEvent(4, posX, posY, displayId, data);
                                        // The text report reuses the shared task: it is reset, its
                                        // start and end times are both set to now, its type
                                        // becomes text with no files, and it is then reported.
                                        SourceDragTextManager.textTask.reset();
                                        SourceDragTextManager.textTask.startTime = System.currentTimeMillis();
                                        SourceDragTextManager.textTask.endTime = System.currentTimeMillis();
                                        DragDataReportManager textTask = SourceDragTextManager.textTask;
                                        textTask.fileTypes = "text";
                                        textTask.dragFileCount = 0;
                                        textTask.dropMode = 0;
                                        textTask.reportDragAndDrop();
                                        // In cast mode the drop package and the text byte length
                                        // are also stored in the DragDropReportManager entry, and
                                        // reportCastData sends that entry with direction 2 and
                                        // then discards it.
                                        if (PadCommonUtils.isPcCastMode()) {
                                            DragDropReportManager.getInstance().setDropPackage(PadCommonUtils.getCurrentPackageName());
                                            DragDropReportManager.getInstance().setTransferTextMsg(textLength);
                                            DragDropReportManager.getInstance().reportCastData("text", 2);
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (tmpPayload.length == 0) {
                                            Log.e("HANDoff-SourceDragFileMgr", "onGetTransferPort buffer is null.");
                                        } else {
                                            DragFileManager.checkLargeFile();
                                            // If the optional is empty, the file list becomes null
                                            // and is passed on as null, and the same holds for the
                                            // parsed session info below.
                                            FileInput[] fileInputs = DragFileManager.getFileNew().orElse(null);
                                            // The limit is available space passed through
                                            // a clamp with the bounds 0 and 17179869184,
                                            // which is 16 x 2^30.
                                            HandoffFileTransport.getInstance().transferLimit = Math.max(0L, Math.min(17179869184L,
                                                    DragFileManager.getAvailableSpace(Environment.getDataDirectory().getPath())));
                                            boolean started = HandoffPairConnManager.InstanceHolder.INSTANCE.isHandoffStarted;
                                            // The session info that the peer sent in the payload
                                            // is parsed according to whether handoff has started,
                                            // and the file inputs are sent over that session.
                                            HandoffFileTransport.getInstance().sendFile(
                                                    HandoffUtils.parseSessionInfo(tmpPayload, started).orElse(null),
                                                    fileInputs, 7, new TransferPortListener());
                                        }
                                        break;
                                    }
                                    // The cases for commands 5, 6, 11 and 246 pass the whole
                                    // payload copy on without any length check here.
                                    // setDragPackage decodes the bytes of 246 as UTF-8.
                                    case 5:
                                        DroppableHandler.onDroppableData(tmpPayload);
                                        break;
                                    case 6:
                                        DragFileManager.onDragFileListNew(tmpPayload);
                                        break;
                                    case 11:
                                        DragFileManager.onCancel(tmpPayload);
                                        break;
                                    case 246:
                                        DragDropReportManager.getInstance().setDragPackage(tmpPayload);
                                        break;
                                    // Ids not listed above are logged with their code and
                                    // otherwise ignored.
                                    default:
                                        SinkLogHelper.logErrorWithCode("unknown command code: ", cmdType, TAG);
                                        break;
                                }
                            }

                        };
                        // The listener is told only after the handler is installed, so anything it
                        // sends in reply can be received.
                        if (DragCmdServer.this.listener != null) {
                            DragCmdServer.this.listener.onChannelReady(channel);
                        }
                        LogUtils.logInfo(TAG, "File message channel started in server.");
                    }
                });
        // If the server session cannot be created, the error is logged and reported with the same
        // codes used when a file connect fails.
        if (!createSessionRes) {
            Log.e(TAG, "startServer createSessionAccept error.");
            DftReporter.InstanceHolder.INSTANCE.reportFailInfo(950010001, 8);
        }
    }

    @Override
    public final void stop() {
        // The channel fields are not touched here; they are cleaned up in onClosed when the
        // session closes.
        SessionServerManager.removeManager("com.huawei.pcassistant.file-session");
        HandoffFileTransport.getInstance().cancelTransport(7);
    }

}
