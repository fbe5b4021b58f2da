/*
 * Routes tagged items arriving on a model channel to the sink or the source side of a continuity
 * session, and sends session and file-transfer parameters back over the same channel. Items with
 * tag 2307 first stop the sink's pending close countdown. The sink's continuity object then
 * handles the item and decides whether the connection stays open, and so whether the countdown
 * restarts or a disconnect is posted. Items with tag 2563 carry a command code and JSON text. They
 * drive the source side: it checks free storage on the peer, then sends files by session or by
 * socket, or handles a cancel. The channel field is shared by both send methods and release, which
 * detaches it and sets it to null.
 */
package app.onehop2;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import com.huawei.pcassistant.adapter.continuity.ReaderContinuity;
import handoff.filetransfer.ReceiveTransfer;
import app.handoff.message.IntStringMessage2;
import app.handoff2.TextHelper;
import app.continuity.SinkContinuityManager;
import app.tlv.TlvItem;
import util.LogUtils;

import com.huawei.pcassistant.adapter.connection.HandoffPairConnManager;
import com.huawei.pcassistant.adapter.continuity.Continuity;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a ModelChannel.Receiver, each incoming TlvItem reaches onDataReceived, and the outgoing
 * direction goes through the same channel reference.
 */
public final class ContinuityServer implements ModelChannel.Receiver {

    /**
     * Becomes null after release, after which both send methods silently drop their messages.
     */
    public ModelChannel channel;

    public ContinuityServer(ModelChannel channel) {
        this.channel = channel;
    }

    /**
     * Sends only while a channel is attached; unlike release, this check is not made under the
     * lock.
     */
    public void sendContinuityPara(SessionInfo cmd) {
        Objects.toString(this.channel);
        LogUtils.checkModuleLoggable("HandoffContinuityServer");
        if (channel != null) {
            channel.send(cmd);
        }
    }

    /**
     * Same null-guarded send as sendContinuityPara, but for file-transfer commands, and it logs
     * the current channel first.
     */
    public void sendSinkFileTransferPara(IntStringMessage2 cmd) {
        LogUtils.logInfo("HandoffContinuityServer", "sendSinkFileTransferPara cmd. channel is "
                + channel);
        if (channel != null) {
            channel.send(cmd);
        }
    }

    @Override
    public void onDataReceived(TlvItem parcelable) {

        // The tag alone selects the branch; any tag other than the two handled is reported with
        // its id and otherwise ignored.
        int parcelableId = parcelable.getTag();
        TextHelper.logDebugStringInt("receive parcelableId: ", parcelableId, "HandoffContinuityServer");

        switch (parcelableId) {
            case 2307:
                // Stop the close connection count down
                SinkContinuityManager sinkManager = SinkContinuityManager.getInstance();
                LogUtils.logInfo("Handoff-SinkContinuityManager", "close connection count down has be stopped");
                Handler sinkHandler = sinkManager.handler;
                if (sinkHandler != null) {
                    sinkHandler.removeMessages(1);
                }
                LogUtils.checkModuleLoggable("HandoffContinuityServer");
                if (!(parcelable instanceof SessionInfo)) {
                    Log.e("HandoffContinuityServer", "message is not an instance of HandoffContinuityPara");
                    return;
                }
                SessionInfo cmd = (SessionInfo) parcelable;
                SinkContinuityManager current = SinkContinuityManager.getInstance();
                // When business continuation is off, the item is dropped after the countdown was
                // already stopped, so no close timer remains.
                if (!current.businessContinue) {
                    LogUtils.logInfo("Handoff-SinkContinuityManager", "not business continue");
                } else if (current.continuity != null) {
                    // handleData runs before needsReconnect, so the decision to keep the
                    // connection reflects the data just received.
                    current.continuity.handleData(cmd);
                    if (current.continuity != null && current.continuity.needsReconnect()) {
                        // In PC-pad session mode the shared fileTransport is given the session
                        // name, the remote device id and channel type 2, and only then asked to
                        // receive files.
                        if (HandoffSinkConnManager.getInstance().pcPadSessionMode) {
                            ReceiveTransfer transfer = current.fileTransport;
                            String peerId = HandoffSinkConnManager.getInstance().remoteDeviceId;
                            transfer.sessionName = "com.huawei.pcassistant.file-transfer-session";
                            transfer.clientDeviceId = peerId;
                            transfer.channelType = 2;
                            current.fileTransport.prepareAndReceiveFiles(String.valueOf(1));
                        }
                        // Removing message 1 before re-sending it keeps a single countdown
                        // running, now restarted with the delay the continuity supplies.
                        if (current.handler != null) {
                            current.handler.removeMessages(1);
                            current.handler.sendEmptyMessageDelayed(1, current.continuity.getDelay());
                        }
                        LogUtils.logInfo("Handoff-SinkContinuityManager", "read file continuity can not close connection");
                    } else if (current.handler != null) {
                        // The disconnect is posted to the handler rather than called here; if the
                        // handler is null, nothing closes the connection.
                        current.handler.post(current::disconnect);
                    }
                }
                break;
            case 2563:
                if (!(parcelable instanceof IntStringMessage2)) {
                    return;
                }

                IntStringMessage2 transferPara = (IntStringMessage2) parcelable;
                LogUtils.logInfo("HandoffContinuityServer", "source receive sink FileTransfer communication");
                // Code 1 asks the source to send files, code 2 cancels, and any other code is only
                // logged.
                if (transferPara.code == 1) {
                    LogUtils.logInfo("HandoffContinuityServer", "send file cmd...");
                    ContinuityManager manager = ContinuityManager.getInstance();
                    String msgContent = transferPara.text;
                    if (TextUtils.isEmpty(msgContent)) {
                        Log.e("HandoffContinuityManager", "createSendFileConnection, but msgContent null.");
                    } else {
                        JSONObject object;
                        try {
                            // A parse failure returns without notifying the continuity of any
                            // status.
                            object = new JSONObject(msgContent);
                        } catch (JSONException e) {
                            Log.e("HandoffContinuityManager", "createSendFileConnection parse json error");
                            return;
                        }
                        // optLong yields 0 when the key is absent, which fails the storage check
                        // whenever a non-zero size is required.
                        long storageValue = object.optLong("storage_value");
                        Continuity continuity = manager.continuity;
                        // Only a ReaderContinuity imposes a required size; for other types the
                        // limit is 0. Example: storage 500 against a size of 800 gives 500 < 800,
                        // so status 11 is sent and an error code reported.
                        if (storageValue < (continuity instanceof ReaderContinuity ? ((ReaderContinuity) continuity).getTransferFileSize() : 0L)) {
                            Log.e("HandoffContinuityManager", "remote device has not enough storage.");
                            Continuity active = manager.continuity;
                            active.notifyStatus(11, active.filePath);
                            // Record the insufficient storage event
                            DftReporter.InstanceHolder.INSTANCE.reportErrorCode(950010003, 1);
                        } else {
                            HandoffPairConnManager pairManager = HandoffPairConnManager.InstanceHolder.INSTANCE;
                            // While pairing, files go by the session named in the JSON to the
                            // paired device; otherwise they go to the socket port and IP from the
                            // JSON.
                            if (pairManager.isPairing) {
                                String sessionName = object.optString("session_name");
                                if (manager.fileTransferCallback != null) {
                                    Continuity active = manager.continuity;
                                    // Files are sent only when a callback exists and the
                                    // continuity needs a reconnect, and the local paths are set as
                                    // URIs before each send.
                                    if (active != null && active.needsReconnect()) {
                                        manager.fileTransferCallback.setFileUris(1, manager.getLocalFilePaths());
                                        manager.fileTransferCallback.sendFileBySession(sessionName,
                                                pairManager.pairedDeviceId);
                                    }
                                }
                            } else {
                                // Missing keys give port 0 and an empty IP, which are passed on
                                // unchecked.
                                int socketPort = object.optInt("socket_port");
                                String socketIp = object.optString("socket_ip");
                                if (manager.fileTransferCallback != null) {
                                    Continuity active = manager.continuity;
                                    if (active != null && active.needsReconnect()) {
                                        manager.fileTransferCallback.setFileUris(1, manager.getLocalFilePaths());
                                        manager.fileTransferCallback.sendFileBySocket(socketPort, socketIp);
                                    }
                                }
                            }
                        }
                    }
                } else if (transferPara.code == 2) {
                    LogUtils.logInfo("HandoffContinuityServer", "sink cancel file transfer.");
                    // A cancel reports status 7 with the current file path; with no active
                    // continuity it does nothing.
                    Continuity con = ContinuityManager.getInstance().continuity;
                    if (con != null) {
                        con.notifyStatus(7, con.filePath);
                    }
                } else {
                    Log.e("HandoffContinuityServer", "not correct command.");
                }
                break;
            default:
                SinkLogHelper.logErrorWithCode("receive invalid parcelable id. id = ",
                        parcelableId, "HandoffContinuityServer");
                break;
        }
    }

    /**
     * release
     */
    public void release() {
        LogUtils.checkModuleLoggable("HandoffContinuityServer");
        // Locking on this lets only one caller detach the channel; a second release finds null and
        // does nothing.
        synchronized (this) {
            if (channel != null) {
                channel.detach();
                channel = null;
            }
        }

    }
}
