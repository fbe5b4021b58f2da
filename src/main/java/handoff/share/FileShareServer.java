/*
 * Serves a remote peer's file requests over a data channel: counting and listing files, reading
 * content, deleting single files or batches, batch sharing, cancelling transfers, and receiving
 * uploads sliced into chunks. The peer first proves itself with a token challenge. onDataReceived
 * then routes each tagged item to a handler method while holding the object's lock. Batch deletes
 * and shutdown are posted to a private HandlerThread, which start creates. Most replies go back on
 * the main channel, but when isSupportSyratec is set, content, batch-delete and cancel replies go
 * on syratecChannel instead. renamedUploadFiles ties the slices of one upload to the single file
 * they are written into.
 */
package handoff.share;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import app.handoff12.HandoffConnMgr;
import app.device.HandoffUtils;
import app.handoff8.DisconnectDataNotify;
import app.handoff8.DisconnectDataResponse;
import app.handoff8.PlainMessage;
import app.handoff15.FileUtils;
import app.handoff2.FileNameUtils;
import app.handoff2.TextHelper;
import app.handoff11.AppLogger;
import protocol.BytesMessage;
import protocol.Catalog;
import protocol.ConnectRequest;
import protocol.DetailMessage;
import protocol.DeviceNamePacket;
import protocol.DeviceStatePacket;
import protocol.Download;
import protocol.EmptyMessageOne;
import protocol.FileBatch;
import protocol.FileChunk;
import protocol.FileInfo;
import protocol.FileListMessage;
import protocol.FrameMessage;
import protocol.ListMessage;
import protocol.NameCount;
import protocol.NamedListMessage;
import protocol.StringListMessage;
import protocol.TextMessage;
import protocol.TimedMessage;
import protocol.TokenMessage;
import protocol.Transfer;
import stream.ControlChannel;
import app.tlv.TlvItem;
import util.HandoffSecurity;
import util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as the channel's receiver in start, so every incoming item arrives through
 * onDataReceived; the other handle methods are only reached from that dispatcher or from
 * FileShareHandler.
 */
public final class FileShareServer implements ModelChannel.Receiver {
    /**
     * Main reply channel; set in start under the object lock and cleared to null on shutdown,
     * which is why most handlers check it before replying.
     */
    public ModelChannel channel;
    public ControlChannel callback = null;
    /**
     * Starts true and is cleared by the first file count request; nothing else in this class reads
     * it.
     */
    public volatile boolean countPending = true;
    /**
     * Processes what=1 (batch delete) and what=2 (stop) on handlerThread; it is null until start,
     * so stop and queued batch deletes have no effect before then.
     */
    public FileShareHandler handler = null;
    public HandlerThread handlerThread = null;
    public Context context;
    /**
     * Created on the first batch share request and torn down on shutdown, so a later share request
     * after a stop builds a fresh one.
     */
    public ShareServer batchShareServer;
    public HashMap<String, String> renamedUploadFiles; // key: requested file name, value: name actually written
    /**
     * When true, content, batch-delete and cancel replies are written to syratecChannel instead of
     * channel, and batch content requests select typed browsers.
     */
    public boolean isSupportSyratec = false;
    public ModelChannel syratecChannel = null;
    /**
     * Result of the last token challenge; when the peer supports response version 1 and Syratec is
     * off, requests are only served once this is true.
     */
    public boolean encryptResult = false;

    public FileShareServer(Context context, boolean isSupportSyratec, ModelChannel syratecChannel) {
        this.context = context;
        this.countPending = true;
        // An upload keeps one entry here from its first slice until its last slice arrives.
        this.renamedUploadFiles = new HashMap<>(16);
        this.isSupportSyratec = isSupportSyratec;
        this.syratecChannel = syratecChannel;
    }

    /**
     * Replies with a DisconnectDataResponse carrying reason 0; it does not detach or clear the
     * channel itself, as that is left to the stop path.
     */
    public final void handleDisconnect(PlainMessage disconnectDataRequest) {
        if (this.channel == null) {
            AppLogger.warn("Handoff-FileShareServer", "receive disconnect data request. channel is null.");
            return;
        }

        AppLogger.info("Handoff-FileShareServer",
                TextHelper.startBuilder("receive disconnect data request. channel is ")
                        .append(this.channel)
                        .toString());

        DisconnectDataResponse disconnectDataResponse = new DisconnectDataResponse();
        disconnectDataResponse.reason = 0;
        channel.send(disconnectDataResponse);

        AppLogger.info("Handoff-FileShareServer", "response disconnect data request. channel is " + this.channel);
    }

    @Override
    public final void onDataReceived(TlvItem tlvItem) {
        // The tag alone picks the handler; the instanceof checks below guard against an item whose
        // tag and class disagree, which is only logged.
        LogUtils.logInfo("Handoff-FileShareServer", TextHelper.startBuilder("receive message.getParcelableId():").append(tlvItem.getTag()).toString());
        // The challenge tag is handled before the security gate, because it is the only message
        // that can set encryptResult.
        if (tlvItem.getTag() == 0xC02) {
            if (tlvItem instanceof TokenMessage) {
                // The reply always carries this side's encrypted challenge, with count 1 if the
                // peer's token verified and 0 if not, so the peer learns the outcome before a
                // failure triggers the stop.
                this.encryptResult = HandoffSecurity.verifyChallenge(((TokenMessage) tlvItem).token);
                NameCount dataEncryptListener = new NameCount();
                dataEncryptListener.name = HandoffSecurity.encryptChallenge();
                int i = 1;
                if (!encryptResult) {
                    i = 0;
                }

                dataEncryptListener.count = i;
                this.channel.send(dataEncryptListener);
                TextHelper.logDebugBuilderBoolean(new StringBuilder().append("encrypt result is "), this.encryptResult, "Handoff-FileShareServer");
                if (!this.encryptResult) {
                    // A failed challenge posts an asynchronous stop with code -1, which later
                    // cancels any batch share with -1 and sends the peer a disconnect notify,
                    // because the code is not 2.
                    stop(-1);
                }
            } else {
                Log.w("Handoff-FileShareServer", "file encrypt content request type error");
            }
            return;
        }

        // valid stays true only when Syratec is off, version 1 responses are supported, and the
        // challenge has not passed; in that single case the message is dropped. For example,
        // isSupportSyratec false, version supported and encryptResult false means the item is
        // ignored, while encryptResult true lets it through.
        boolean valid = true;
        if (this.isSupportSyratec ||
                !HandoffUtils.supportsResponseVersion(1) ||
                this.encryptResult) {
            valid = false;
        }

        SinkLogHelper.logStringAndFlag("ValidSecurityNotPass result is ", valid, "Handoff-FileShareServer");

        if (valid) {
            return;
        }

        // Dispatch holds the object lock, so request handling cannot interleave with the shutdown
        // block that detaches and nulls channel, or with the batch delete reply sent from the
        // handler thread.
        synchronized (this) {
            switch (tlvItem.getTag()) {
                case 0x102:
                    if (tlvItem instanceof TextMessage) {
                        this.handleFileCount(((TextMessage) tlvItem));
                        break;
                    }
                    Log.w("Handoff-FileShareServer", "file count request type error");
                    break;
                case 0x202:
                    if (tlvItem instanceof FileChunk) {
                        this.handleFileInfo(((FileChunk) tlvItem));
                        break;
                    }
                    Log.w("Handoff-FileShareServer", "file info request type error");
                    break;
                case 0x302:
                    if (tlvItem instanceof TimedMessage) {
                        this.handleFileContent(((TimedMessage) tlvItem));
                        break;
                    }
                    Log.w("Handoff-FileShareServer", "file content request type error");
                    break;
                case 0x402:
                    if (tlvItem instanceof Download) {
                        this.handleFileUpload(((Download) tlvItem));
                        break;
                    }
                    Log.w("Handoff-FileShareServer", "file upload request type error");
                    break;
                case 0x502:
                    if (tlvItem instanceof DeviceNamePacket) {
                        this.handleFileDelete(((DeviceNamePacket) tlvItem));
                        break;
                    }
                    Log.w("Handoff-FileShareServer", "file delete request type error");
                    break;
                case 0x602:
                    if (tlvItem instanceof ListMessage) {
                        this.handleFileBatchDelete(((ListMessage) tlvItem));
                        break;
                    }
                    Log.w("Handoff-FileShareServer", "file batch delete request type error");
                    break;
                case 0x702:
                    if (tlvItem instanceof StringListMessage) {
                        this.handleFileBatchContent(((StringListMessage) tlvItem));
                        break;
                    }
                    Log.w("Handoff-FileShareServer", "file batch content request type error");
                    break;
                case 0x802:
                    if (tlvItem instanceof FileListMessage) {
                        this.handleCancelFileContent(((FileListMessage) tlvItem));
                        break;
                    }
                    Log.w("Handoff-FileShareServer", "file file content request type error");
                    break;
                case 0xa02:
                    if (tlvItem instanceof DetailMessage) {
                        this.handleFileBatchShare(((DetailMessage) tlvItem));
                        break;
                    }
                    Log.w("Handoff-FileShareServer", "file batch share request type error");
                    break;
                case 0x3002:
                    if (tlvItem instanceof PlainMessage) {
                        this.handleDisconnect(((PlainMessage) tlvItem));
                        break;
                    }
                    Log.w("Handoff-FileShareServer", "file disconnect data request type error");
                    break;
                // The heart beat reply uses a local copy of channel and a BytesMessage with code
                // 0; if channel is null nothing is sent.
                case 0x3102: // heart beat request
                    if (tlvItem instanceof EmptyMessageOne) {
                        EmptyMessageOne heartBeatRequest = (EmptyMessageOne) tlvItem;
                        ModelChannel heartBeatChannel = channel;
                        if (heartBeatChannel == null) {
                            AppLogger.warn("Handoff-FileShareServer", "receive heart beat request. channel is null.");
                            break;
                        }
                        BytesMessage heartBeatResponse = new BytesMessage();
                        heartBeatResponse.code = 0;
                        heartBeatChannel.send(heartBeatResponse);
                        break;
                    } else {
                        Log.w("Handoff-FileShareServer", "data heart beat request type error");
                        break;
                    }
                default:
                    AppLogger.error("Handoff-FileShareServer", "receive invalid message. parcelable id is " + tlvItem.getTag());
                    break;
            }
        }
        LogUtils.logInfo("Handoff-FileShareServer", "receive message.getParcelableId() end !");
    }

    /**
     * Picks a browser from request.name and asks it to stream the requested batch back on the main
     * channel; the response is produced inside the browser, not here.
     */
    public final void handleFileBatchContent(StringListMessage request) {
        LogUtils.logInfo("Handoff-FileShareServer", TextHelper.startBuilder("receive file batch content request. channel is ").append(this.channel).toString());
        TextHelper.logDebugBuilderBoolean(new StringBuilder().append("onRecvFileBatchContentRequest mIsSupportSyratec:"), this.isSupportSyratec, "Handoff-FileShareServer");
        boolean isSupportSyratec = this.isSupportSyratec;
        if (isSupportSyratec) {
            String photo = request.name;
            Context context = this.context;
            ModelChannel syratecChannel = this.syratecChannel;

            VideoBrowser browser;

            // Marker names select a typed browser; the image, video and document browsers first
            // get syratecChannel and the Syratec flag set on the instance returned by getInstance,
            // then getInstance is called again for the browser used.
            if (photo.equals("<PHOTO>")) {
                browser = HandoffMediaController.getInstance(context);
            } else if (photo.equals("<IMAGE>")) {
                FileImageBrowser fileImageBrowser = FileImageBrowser.getInstance(context);
                fileImageBrowser.listener = syratecChannel;
                fileImageBrowser.supportsSyratec = isSupportSyratec;
                browser = FileImageBrowser.getInstance(context);
            } else if (photo.equals("<AUDIO>")) {
                browser = AudioFileManager.getInstance(context);
            } else if (photo.equals("<VIDEO>")) {
                FileVideoBrowser fileVideoBrowser = FileVideoBrowser.getInstance(context);
                fileVideoBrowser.callback = syratecChannel;
                fileVideoBrowser.fastMode = isSupportSyratec;
                browser = FileVideoBrowser.getInstance(context);
            } else if (photo.equals("<DOCUMENT>")) {
                FileDocumentBrowser fileDocumentBrowser = FileDocumentBrowser.getInstance(context);
                Boolean supportsSyratec = isSupportSyratec;
                fileDocumentBrowser.listener = syratecChannel;
                fileDocumentBrowser.mIsSupportSyratec = supportsSyratec;
                browser = FileDocumentBrowser.getInstance(context);
            } else {
                // Any name other than the five markers falls back to a fresh HandoffUtils instance
                // as the browser.
                browser = new HandoffUtils();
            }

            browser.requestBatchContent(request, this.channel);
        } else {
            // Without Syratec, HandoffUtils.createFileBrowser maps the name to a browser in one
            // step.
            HandoffUtils.createFileBrowser(request.name, this.context).requestBatchContent(request, this.channel);
        }
    }

    /**
     * With a non-null item list the work is handed to the handler thread, which sends the reply
     * later; only the failure paths reply here, always with code -19 and the request's title.
     */
    public final void handleFileBatchDelete(ListMessage fileListMessage) {
        if (this.channel == null) {
            AppLogger.warn("Handoff-FileShareServer", "receive file batch delete request. channel is null.");
        } else {
            AppLogger.info("Handoff-FileShareServer", TextHelper.startBuilder("receive file batch delete request. channel is ")
                    .append(channel)
                    .toString());

            NamedListMessage response = new NamedListMessage();
            if (fileListMessage.items != null) {
                Handler handler = this.handler;
                if (handler != null) {
                    // The request object itself travels as obj on a what=1 message, so
                    // handleMessageBatchDeleteFile runs off the receiving thread.
                    handler.sendMessage(handler.obtainMessage(1, 0, 0, fileListMessage));
                } else {
                    // No handler means start has not run or shutdown has already cleared it, so
                    // the request is refused at once instead of queued.
                    response.code = -19;
                    response.name = fileListMessage.title;
                    if (this.isSupportSyratec) {
                        TextHelper.logDebugStringInt("onRecvFileBatchDeleteRequest mChannelwrite:",
                                this.syratecChannel.send(response), "Handoff-FileShareServer");
                    } else {
                        this.channel.send(response);
                    }
                    Log.w("Handoff-FileShareServer", "onRecvFileBatchDeleteRequest: mFileShareServerHandler is null");
                }
            } else {
                Log.w("Handoff-FileShareServer", "onRecvFileBatchDeleteRequest: request is null");
                response.code = -19;
                response.name = fileListMessage.title;
                if (this.isSupportSyratec) {
                    TextHelper.logDebugStringInt("onRecvFileBatchDeleteRequest mChannelwrite:",
                            this.syratecChannel.send(response), "Handoff-FileShareServer");
                } else {
                    this.channel.send(response);
                }
                // Returning here skips the final "response" log, which is only written when the
                // delete was queued or refused for lack of a handler.
                return;
            }
            AppLogger.info("Handoff-FileShareServer", TextHelper.startBuilder("response file batch delete request. channel is ").append(this.channel).toString());
        }
    }

    /**
     * Lazily creates and starts the batch share server on the current channel, then queues the
     * request on it; this method sends no reply itself.
     */
    public final void handleFileBatchShare(DetailMessage detailMessage) {
        AppLogger.info("Handoff-FileShareServer", TextHelper.startBuilder("receive file batch share request. channel is ").append(channel).toString());
        if (batchShareServer == null) {
            Log.w("Handoff-FileShareServer", "OnRecvFileBatchShareRequest: file batch share server is null");
            batchShareServer = new ShareServer();
            batchShareServer.start(channel, context);
        }
        batchShareServer.addRequest(detailMessage);
        AppLogger.info("Handoff-FileShareServer", TextHelper.startBuilder("response file batch share request. channel is ").append(this.channel).toString());
    }

    /**
     * Looks up the file named by timedMessage.recipient in the browser chosen by
     * timedMessage.sender and replies with one frame holding its data; type is 0 on success, -19
     * if the file is not found, and -18 if no data could be loaded.
     */
    public final void handleFileContent(TimedMessage timedMessage) {
        if (this.channel == null) {
            AppLogger.warn("Handoff-FileShareServer", "receive file content request. channel is null.");
        } else {
            AppLogger.info("Handoff-FileShareServer", TextHelper.startBuilder("receive file content request. channel is ").append(channel).toString());

            FrameMessage frameMessage = new FrameMessage();
            VideoBrowser fileBrowser = HandoffUtils.createFileBrowser(timedMessage.sender, this.context);
            FileInfo fileInfo = fileBrowser.findFileByPath(timedMessage.recipient);
            int code = 0;
            if (fileInfo == null) {
                Log.w("Handoff-FileShareServer", "onRecvFileContentRequest: file info is null");
                code = -19;
            } else {
                // timestamp and status from the request are passed to the browser as they stand;
                // timestamp is also echoed back in duration so the peer can match the reply to its
                // request.
                byte[] loadFileData = fileBrowser.loadFileData(fileInfo.name, timedMessage.timestamp, timedMessage.status);
                if (loadFileData == null) {
                    Log.w("Handoff-FileShareServer", "onRecvFileContentRequest: content is null");
                    code = -18;
                } else {
                    frameMessage.tag = fileInfo.name;
                    // width holds the byte count of the loaded data, for example 4096 for a
                    // 4096-byte read, with height fixed at 1 and depth at 0.
                    frameMessage.width = loadFileData.length;
                    frameMessage.height = 1;
                    frameMessage.depth = 0;
                    frameMessage.duration = timedMessage.timestamp;
                    frameMessage.body = loadFileData;
                }
            }

            // type and name are set on every path, so an error reply still names the sender's
            // browser even though the body fields stay unset.
            frameMessage.type = code;
            frameMessage.name = timedMessage.sender;
            TextHelper.logDebugBuilderBoolean(TextHelper.startBuilder("onRecvFileContentRequest isSupportSyratec"), this.isSupportSyratec, "Handoff-FileShareServer");
            if (!this.isSupportSyratec) {
                this.channel.send(frameMessage);
            } else {
                TextHelper.logDebugStringInt("onRecvFileContentRequest mChannelwriteResult",
                        this.syratecChannel.send(frameMessage), "Handoff-FileShareServer");
            }
            AppLogger.info("Handoff-FileShareServer", TextHelper.startBuilder("response file content request. channel is ").append(this.channel).toString());
        }
    }

    /**
     * Replies with the browser's file count in retryCount; state is 0 for a count of zero or more
     * and -2 for a negative count, so for example -1 is sent as state -2.
     */
    public final void handleFileCount(TextMessage textMessage) {
        if (this.channel == null) {
            AppLogger.warn("Handoff-FileShareServer", "receive file count request. channel is null.");
        } else {
            AppLogger.info("Handoff-FileShareServer", TextHelper.startBuilder("receive file count request. channel is ").append(this.channel).toString());

            if (this.countPending) {
                this.countPending = false;
            }

            VideoBrowser fileBrowser = HandoffUtils.createFileBrowser(textMessage.text, this.context);
            DeviceStatePacket fileCountResponse = new DeviceStatePacket();
            fileCountResponse.retryCount = fileBrowser.getFileCount();
            if (fileCountResponse.retryCount >= 0) {
                fileCountResponse.state = 0;
            } else {
                fileCountResponse.state = -2;
            }
            this.channel.send(fileCountResponse);
            AppLogger.info("Handoff-FileShareServer", "response file count request. file count is " + fileCountResponse.retryCount
                    + ". channel is " + this.channel);
        }
    }

    /**
     * Deletes one file and replies with a code: -19 for a null or rejected path, -18 when the file
     * is not found or not on disk, -10 when the browser refuses to remove it, and 0 on success.
     * The reply echoes deviceName as token and deviceModel as host.
     */
    public final void handleFileDelete(DeviceNamePacket deviceNamePacket) {
        if (this.channel == null) {
            AppLogger.warn("Handoff-FileShareServer", "receive file delete request. channel is null.");
        } else {
            AppLogger.info("Handoff-FileShareServer", TextHelper.startBuilder("receive file delete request. channel is ").append(this.channel).toString());

            ConnectRequest deleteResponse = new ConnectRequest();
            int code = -18;
            // deviceModel carries the file path and deviceName the browser selector; the path must
            // pass checkExternalFilePath before any lookup happens.
            if (deviceNamePacket.deviceModel != null && FileNameUtils.checkExternalFilePath(deviceNamePacket.deviceModel)) {
                VideoBrowser fileBrowser = HandoffUtils.createFileBrowser(deviceNamePacket.deviceName, this.context);
                FileInfo fileInfo = fileBrowser.findFileByPath(deviceNamePacket.deviceModel);
                if (fileInfo == null) {
                    Log.w("Handoff-FileShareServer", "OnRecvFileDeleteRequest: file info is null");
                } else {
                    File file = new File(fileInfo.name);
                    if (!file.exists()) {
                        Log.w("Handoff-FileShareServer", "OnRecvFileDeleteRequest: file not exist");
                    } else if (!fileBrowser.removeFile(fileInfo)) {
                        Log.w("Handoff-FileShareServer", "OnRecvFileDeleteRequest: file deleteOneFile error");
                        code = -10;
                    } else {
                        // The canonical path is only used in the warning below; failing to resolve
                        // it leaves it null but does not stop the delete.
                        String canonicalPath = null;
                        try {
                            canonicalPath = file.getCanonicalPath();
                        } catch (IOException e) {
                            Log.e("Handoff-FileShareServer", "getCanonicalPath excetion:");
                        }

                        // A failed delete on disk is only logged, and the reply still reports 0
                        // because the browser entry was already removed.
                        if (!file.delete()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("3: fail to delete file. path is ");
                            sb.append(canonicalPath);
                            AppLogger.warn("Handoff-FileShareServer", sb.toString());
                        }

                        ArrayList<FileInfo> fileList = new ArrayList<>(16);
                        fileList.add(fileInfo);
                        // deleteFiles gets a one-element list so the single delete goes through
                        // the same browser call the batch path uses.
                        fileBrowser.deleteFiles(this.context, fileList);
                        code = 0;
                    }
                }
            } else {
                code = -19;
            }

            deleteResponse.code = code;
            deleteResponse.token = deviceNamePacket.deviceName;
            deleteResponse.host = deviceNamePacket.deviceModel;
            this.channel.send(deleteResponse);
            AppLogger.info("Handoff-FileShareServer", "response file delete request. channel is " + this.channel);
        }
    }

    /**
     * Lists files from the browser chosen by fileChunk.name, starting at fileChunk.offset and
     * covering fileChunk.length, and replies with a Catalog whose version is 0 on success and -2
     * when the browser returns null.
     */
    public final void handleFileInfo(FileChunk fileChunk) {
        boolean isThumb = false;
        if (this.channel == null) {
            AppLogger.warn("Handoff-FileShareServer", "receive file info request. channel is null.");
            return;
        }

        // Thumbnails are requested when any byte of fileChunk.data equals 3, wherever it appears;
        // for example data {1, 3} sets isThumb, while {1, 2} does not.
        for (byte b : fileChunk.data) {
            if (b == 3) {
                isThumb = true;
                break;
            }
        }

        AppLogger.info("Handoff-FileShareServer",
                TextHelper.startBuilder("receive file info request. channel is ")
                        .append(this.channel)
                        .toString());

        List<FileInfo> fileList = HandoffUtils.createFileBrowser(fileChunk.name, this.context).getFileList(fileChunk.offset, fileChunk.length, isThumb);
        Catalog fileListMessage = new Catalog();
        if (fileList != null) {
            fileListMessage.label = fileChunk.name;
            fileListMessage.items = fileList;
            fileListMessage.version = 0;
        } else {
            fileListMessage.version = -2;
        }

        this.channel.send(fileListMessage);
        AppLogger.info("Handoff-FileShareServer", "response file info request. file list size is " + fileListMessage.items.size() + ". channel is " + this.channel);
    }

    /**
     * flags == 1 is a negotiation step that only computes a target path in Downloads and reports
     * how many bytes already exist there; any other flags value carries one data slice, which is
     * written at its offset into the upload file.
     */
    public final void handleFileUpload(Download download) {
        boolean existFileWithSameName = true;
        if (this.channel == null) {
            AppLogger.warn("Handoff-FileShareServer", "receive file upload request. channel is null.");
        } else {
            int uploadFlags = download.flags;
            String key = "";
            int flag = -1;
            if (uploadFlags == 1) {
                AppLogger.info("Handoff-FileShareServer", TextHelper.startBuilder("receive file upload request. channel is ").append(this.channel).toString());

                Transfer fileUploadResponse = new Transfer();
                int code = 0;
                // An empty or null label gives code -1 and skips path creation, so owner echoes
                // whatever path the request carried.
                if (download.label == null || download.label.isEmpty()) {
                    code = -1;
                } else {
                    try {
                        // If the Downloads directory cannot be resolved, key stays empty and the
                        // derived path below becomes just the hashed name.
                        key = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();

                        key += File.separator;
                        File file = new File(key);
                        if (!file.exists() && !file.mkdirs()) {
                            AppLogger.error("Handoff-FileShareServer", "mkdir error");
                        }
                    } catch (IOException e) {
                        AppLogger.error("Handoff-FileShareServer", "getUniqueUploadFile error");
                    }

                    StringBuilder sb = new StringBuilder();

                    sb.append(download.label).append(download.mimeType);

                    // The target name is the SHA-256 hex of label followed by mimeType, so the
                    // same label and type always map to the same file, which is how a retried
                    // upload finds its partial file. An empty hash falls back to the label itself.
                    String mimeTypeCrc = FileUtils.sha256Hex(sb.toString().getBytes(StandardCharsets.UTF_8));

                    if (mimeTypeCrc.isEmpty()) {
                        mimeTypeCrc = download.label;
                    }

                    sb = new StringBuilder();

                    // The final path is Downloads directory, separator, hash, a dot, and the
                    // extension that FileUtils derives from mimeType.
                    sb.append(key).append(mimeTypeCrc).append(".").append(FileUtils.getFileExtension(download.mimeType));
                    download.path = sb.toString();
                }

                if (download.path != null) {
                    // File.length returns 0 for a missing file, so deadline is 0 for a new upload
                    // and the existing size for a partial one, which tells the peer where to
                    // resume.
                    fileUploadResponse.deadline = new File(download.path).length();
                }
                fileUploadResponse.id = code;
                fileUploadResponse.owner = download.path;
                // state -1 in this reply means no file was added to a browser, matching the
                // default of flag on the slice path.
                fileUploadResponse.state = -1;
                fileUploadResponse.name = download.url;
                fileUploadResponse.retries = download.errorCode;
                fileUploadResponse.progress = download.status;
                this.channel.send(fileUploadResponse);
                AppLogger.info("Handoff-FileShareServer", "response file upload request negotiation. channel is " + this.channel);
            } else {
                Transfer fileUploadResponse = new Transfer();
                // A non-empty path means the peer names the destination, checked later to lie in
                // Downloads; otherwise mimeType serves as the raw file name.
                boolean isUploadPictureBySavaPath = download.path != null && !download.path.isEmpty();
                String rawFileName = isUploadPictureBySavaPath ? download.path : download.mimeType;
                StringBuilder receiveLog = TextHelper.startBuilder("receive file upload request. offset is ");
                receiveLog.append(download.lastModified);
                receiveLog.append(" curSliceNum is ");
                receiveLog.append(download.errorCode);
                receiveLog.append(", totalSlicesNum is ");
                receiveLog.append(download.status);
                AppLogger.info("Handoff-FileShareServer", receiveLog.toString());
                String uploadFileName = rawFileName;
                // errorCode is the current slice and status the total slice count; the first
                // slice, or an index at or past the total, always asks for a fresh unique file,
                // while later slices reuse the name stored on the first slice.
                if (download.errorCode == 0 || download.errorCode >= download.status) {
                    existFileWithSameName = false;
                } else {
                    // Without a stored mapping, existFileWithSameName stays true and the slice is
                    // written to the raw name as it stands.
                    String renamedFileName = this.renamedUploadFiles.get(rawFileName);
                    if (renamedFileName != null) {
                        uploadFileName = renamedFileName;
                        existFileWithSameName = true;
                    }
                }

                File uploadFile;
                if (isUploadPictureBySavaPath) {
                    uploadFile = FileUtils.getUniqueUploadFile(uploadFileName, existFileWithSameName);
                    // Only save-path uploads are held to the Downloads directory; a file outside
                    // it is dropped to null, which makes the reply id -22.
                    if (uploadFile != null && !isInDownloadDirectory(uploadFile)) {
                        AppLogger.error("Handoff-FileShareServer", "upload path is outside download directory");
                        uploadFile = null;
                    }
                } else {
                    uploadFile = FileUtils.getUniqueUploadFile(uploadFileName, existFileWithSameName);
                }
                // id stays -22 unless the slice is written and the file's path resolved.
                int id = -22;

                if (uploadFile == null) {
                    AppLogger.error("Handoff-FileShareServer", "get uniquepicunload file null");
                } else {

                    try {
                        String uploadedPath;
                        // Only the slice that picked a fresh file records a mapping, and only if
                        // the chosen name differs from the raw one. Save-path uploads store the
                        // full canonical path; other uploads store just the file name.
                        if (!existFileWithSameName) {
                            if (isUploadPictureBySavaPath) {
                                uploadedPath = uploadFile.getCanonicalPath();
                            } else {
                                uploadedPath = uploadFile.getName();
                            }

                            if (uploadedPath != null && !uploadedPath.equals(rawFileName)) {
                                this.renamedUploadFiles.put(rawFileName, uploadedPath);
                            }
                        }

                        RandomAccessFile raf = null;
                        try {

                            // Mode "rw" creates the file if needed, and seeking to lastModified
                            // (the slice offset) lets slices land in place even if the file is
                            // still shorter.
                            raf = new RandomAccessFile(uploadFile, "rw");

                            raf.seek(download.lastModified);
                            raf.write(download.checksum);
                            raf.close();
                        } catch (IOException e2) {
                            if (raf != null) {
                                try {
                                    raf.close();
                                } catch (IOException e) {
                                    AppLogger.error("Handoff-FileShareServer", "IOException e1:" + e.getMessage());
                                }
                            }
                            // The exception is rethrown after closing so the outer catch logs it
                            // and the reply keeps id -22.
                            throw e2;
                        }

                        uploadedPath = uploadFile.getCanonicalPath();

                        VideoBrowser fileBrowser = HandoffUtils.createFileBrowser(download.url, this.context);
                        // The last slice is detected as errorCode + 1 == status; for example with
                        // status 3, slice 2 finishes the upload while slices 0 and 1 only write
                        // data.
                        if (download.errorCode + 1 == download.status) {
                            this.renamedUploadFiles.remove(rawFileName);
                            // With flags == 2 the finished file is renamed to a unique name built
                            // from mimeType; if the rename fails, the file keeps its upload name.
                            if (download.flags == 2) {
                                File toFile = FileUtils.getUniqueUploadFile(download.mimeType, false);
                                if (toFile != null) {
                                    try {
                                        if (!uploadFile.renameTo(toFile)) {
                                            uploadedPath = uploadFile.getCanonicalPath();
                                            AppLogger.error("Handoff-FileShareServer", "rename error");
                                        } else {
                                            uploadedPath = toFile.getCanonicalPath();
                                        }
                                    } catch (IOException ex) {
                                        AppLogger.error("Handoff-FileShareServer", "IOException:" + ex.getMessage());
                                    }
                                } else {
                                    AppLogger.error("Handoff-FileShareServer", "toFile is Null");
                                }

                            }
                            // Only a completed upload is announced to the browser, and
                            // addOneFile's result is returned to the peer as state.
                            fileBrowser.notifyFileChange(this.context, uploadedPath);
                            flag = fileBrowser.addOneFile(uploadedPath);
                            AppLogger.info("Handoff-FileShareServer",
                                    "receive file upload request. add one photo. fullPath is " + uploadedPath);
                        }
                        fileUploadResponse.state = flag;
                        fileUploadResponse.owner = uploadedPath;
                        // startedAt reports the file's modification time after this slice's write.
                        fileUploadResponse.startedAt = uploadFile.lastModified();
                        id = 0;
                    } catch (IOException e) {
                        AppLogger.error("Handoff-FileShareServer", "write file error");
                    }
                }

                fileUploadResponse.id = id;
                fileUploadResponse.name = download.url;
                fileUploadResponse.retries = download.errorCode;
                fileUploadResponse.progress = download.status;

                this.channel.send(fileUploadResponse);
                AppLogger.info("Handoff-FileShareServer", "response file upload request. channel is " + this.channel);
            }
        }
    }

    /**
     * The separator appended to the base means the Downloads directory itself and a sibling such
     * as "DownloadsX" are both rejected; only paths strictly inside it pass, and any resolve
     * failure counts as outside.
     */
    private static boolean isInDownloadDirectory(File file) {
        try {
            String base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Registers with the connection manager, attaches as the channel's receiver under the lock,
     * and creates the handler thread and handler only if they are missing;
     * handleMessageStopFileShareServer nulls both, so a start after a stop builds new ones.
     */
    public final void start(ModelChannel channel, ControlChannel dataChannelCallback) {
        AppLogger.info("Handoff-FileShareServer", "FileShareServer Start");
        HandoffConnMgr.getInstance().startUseDataPath(this);
        this.callback = dataChannelCallback;

        synchronized (this) {
            this.channel = channel;
            channel.setReceiver(this);
        }
        if (this.handlerThread == null) {
            this.handlerThread = new HandlerThread("Handoff-FileShareServer");
            this.handlerThread.start();
            // The uncaught exception handler is set after start() has already been called on the
            // thread.
            this.handlerThread.setUncaughtExceptionHandler(new UncaughtHandler());
        }
        if (this.handler == null) {
            this.handler = new FileShareHandler(this.handlerThread.getLooper());
        }
    }

    /**
     * Shutdown is asynchronous and runs on the handler thread as what=2 with the reason in arg1;
     * if start has not run or a stop already finished, there is no handler and the call does
     * nothing.
     */
    public final void stop(int reason) {
        LogUtils.logInfo("Handoff-FileShareServer", "send Msg stopFileShareServer");
        Handler handler = this.handler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(2, reason, 0));
        }
    }

    /**
     * Asks the browser to cancel the listed batch content, replies with kind 0 or -1, and returns
     * only the listed entries whose type is -1.
     */
    public final void handleCancelFileContent(FileListMessage fileListMessage) {
        StringBuilder receiveLog = TextHelper.startBuilder("receive cancel file content request. channel is ");
        receiveLog.append(this.channel);
        AppLogger.info("Handoff-FileShareServer", receiveLog.toString());
        boolean status = HandoffUtils.createFileBrowser(fileListMessage.name, this.context).cancelBatchContent(fileListMessage, this.channel);
        FileBatch fileBatchResponse = new FileBatch();
        if (status) {
            fileBatchResponse.kind = 0;
        } else {
            fileBatchResponse.kind = -1;
        }

        fileBatchResponse.name = fileListMessage.name;
        fileBatchResponse.files = new ArrayList<>(16);
        // The list is cast to ArrayList, so the request must carry an ArrayList of FileInfo here.
        for (FileInfo fileInfo : (ArrayList<FileInfo>) fileListMessage.files) {
            if (fileInfo.type == -1) {
                fileBatchResponse.files.add(fileInfo);
            }
        }
        // Either channel may be null after shutdown; in that case no reply is sent.
        if (!this.isSupportSyratec) {
            ModelChannel channel = this.channel;
            if (channel != null) {
                channel.send(fileBatchResponse);
            }
        } else {
            ModelChannel channel = this.syratecChannel;
            if (channel != null) {
                TextHelper.logDebugStringInt("onRecvCancelFileContentRequest mChannelwrite:",
                        channel.send(fileBatchResponse), "Handoff-FileShareServer");
            }
        }
        StringBuilder responseLog = TextHelper.startBuilder("response cancel file content request. channel is ");
        responseLog.append(this.channel);
        AppLogger.info("Handoff-FileShareServer", responseLog.toString());
    }

    /**
     * Runs on handlerThread's looper, so batch deletes and shutdown are handled one after another
     * and never overlap each other.
     */
    public final class FileShareHandler extends Handler {
        public FileShareHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public final void handleMessage(Message message) {
            if (message == null) {
                Log.w("Handoff-FileShareServer", "FileShareHandler msg is null !");
                return;
            }
            int i = message.what;
            // what 1 is the batch delete posted by handleFileBatchDelete and what 2 is the stop
            // posted by stop; any other value is only logged.
            if (i != 1) {
                if (i != 2) {
                    TextHelper.logDebugBuilderInt(TextHelper.startBuilder("FileShareHandler msg.what:"), message.what, "Handoff-FileShareServer");
                    return;
                }
                int stopCode = message.arg1;
                TextHelper.logDebugStringInt("MSG_STOP_FILE_SHARE_SERVER stopCode : ", stopCode, "Handoff-FileShareServer");
                FileShareServer.this.handleMessageStopFileShareServer(stopCode);
                return;
            }
            LogUtils.logInfo("Handoff-FileShareServer", "FileShareHandler MSG_BATCH_DELETE_FILE");
            final Object fileListMessageObj = message.obj;
            if (fileListMessageObj instanceof ListMessage) {
                FileShareServer.this.handleMessageBatchDeleteFile((ListMessage) fileListMessageObj);
            } else {
                Log.w("Handoff-FileShareServer", "file batch delete request type error");
            }
        }
    }

    /**
     * 处理数据通道停止消息
     */
    private void handleMessageStopFileShareServer(int stopCode) {
        // Runs on the handler thread. It cancels any batch share, notifies the peer unless
        // stopCode is 2, detaches the channel, and disposes of its own thread and handler, so
        // start must be called again before this server can serve requests.
        AppLogger.info("Handoff-FileShareServer", "FileShareServer Stop");
        HandoffConnMgr.getInstance().stopUseDataPath(this);
        ShareServer shareServer = this.batchShareServer;
        if (shareServer != null) {
            // stopCode 2 cancels with -6 and suppresses the disconnect notify; every other code
            // cancels with -1 and notifies the peer with reason -3.
            if (stopCode == 2) {
                AppLogger.info("Handoff-ShareServer", "stop pc wifi is closed !");
                shareServer.cancelShare(-6);
            } else {
                shareServer.cancelShare(-1);
            }

            shareServer.channel = null;
            Handler shareServerHandler = shareServer.handler;
            if (shareServerHandler != null) {
                // Pending share work is discarded before the share worker thread quits, so queued
                // share requests are dropped rather than run.
                shareServerHandler.removeCallbacksAndMessages(null);
                shareServer.workerThread.quit();
            }
            this.batchShareServer = null;
        }

        DisconnectDataNotify notify = new DisconnectDataNotify();
        notify.reason = -3;
        // Holding the lock means no dispatched request can be using channel while it is detached
        // and set to null.
        synchronized (this) {
            if (this.channel != null) {
                HandoffUtils.stopBatchContentRequest(this.context, this.channel);
                AppLogger.info("Handoff-FileShareServer", "notify pc disconnect data channel.");
                if (stopCode != 2) {
                    this.channel.send(notify);
                } else {
                    AppLogger.info("Handoff-FileShareServer", "stop pc wifi is closed !");
                }

                this.channel.detach();
                this.channel = null;
            }

            this.callback = null;
        }

        if (this.handlerThread != null) {
            // quitSafely lets this current message finish, since this method runs on that thread,
            // while later messages are dropped by the removal below.
            this.handlerThread.quitSafely();
            this.handlerThread = null;
        }

        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        AppLogger.info("Handoff-FileShareServer", "notify pc disconnect data channel end !");
    }

    /**
     * 处理批量删除文件消息
     */
    private void handleMessageBatchDeleteFile(ListMessage request) {
        // Each listed path must pass the path check, be found in the browser, exist on disk and be
        // removed from the browser; only then is it counted as deleted, even if deleting it on
        // disk then fails. For example, with three items where one path is rejected and one is
        // missing, fileList ends with one entry.
        ArrayList<FileInfo> fileList = new ArrayList<>(16);
        VideoBrowser fileBrowser = HandoffUtils.createFileBrowser(request.title, this.context);
        // items is cast to ArrayList, so the queued request must carry an ArrayList of FileInfo.
        for (FileInfo file : (ArrayList<FileInfo>) request.items) {
            if (file.name == null || !FileNameUtils.checkExternalFilePath(file.name)) {
                AppLogger.warn("Handoff-FileShareServer", "receive invalid file batch delete request. path is null.");
            } else {
                FileInfo fileInfo = fileBrowser.findFileByPath(file.name);
                if (fileInfo == null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("1: fail to find file. can't delete file: ");
                    sb.append(file.name);
                    AppLogger.warn("Handoff-FileShareServer", sb.toString());
                } else {
                    File localFile = new File(fileInfo.name);
                    if (!localFile.exists()) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("2: fail to find file. can't delete file: ");
                        sb2.append(file.name);
                        AppLogger.warn("Handoff-FileShareServer", sb2.toString());
                    } else if (fileBrowser.removeFile(fileInfo)) {
                        fileBrowser.notifyFileChange(this.context, fileInfo.name);
                        if (!localFile.delete()) {
                            StringBuilder sb3 = new StringBuilder();
                            sb3.append("4: fail to delete file. path is ");
                            sb3.append(file.name);
                            AppLogger.warn("Handoff-FileShareServer", sb3.toString());
                        }

                        fileList.add(fileInfo);
                        StringBuilder sb4 = new StringBuilder();
                        sb4.append("delete file: ");
                        sb4.append(file.name);
                        AppLogger.info("Handoff-FileShareServer", sb4.toString());
                    } else {
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append("3: fail to delete file. path is ");
                        sb5.append(file.name);
                        AppLogger.warn("Handoff-FileShareServer", sb5.toString());
                    }
                }
            }
        }
        StringBuilder sb6 = TextHelper.startBuilder("total ");
        sb6.append(request.items.size());
        sb6.append(" files, delete ");
        sb6.append(fileList.size());
        sb6.append(" files.");
        AppLogger.info("Handoff-FileShareServer", sb6.toString());
        // When nothing was deleted the reply carries null entries instead of an empty list, while
        // code stays 0 either way.
        if (fileList.size() != 0) {
            fileBrowser.deleteFiles(this.context, fileList);
        } else {
            AppLogger.warn("Handoff-FileShareServer", "delete file: fileList.size() is 0");
            fileList = null;
        }
        NamedListMessage list = new NamedListMessage();
        list.code = 0;
        list.entries = fileList;
        list.name = request.title;
        // The reply is sent under the lock so it cannot race with shutdown nulling channel.
        synchronized (this) {
            if (!this.isSupportSyratec) {
                this.channel.send(list);
            } else {
                StringBuilder sb7 = new StringBuilder();
                sb7.append("onRecvFileBatchDeleteRequest mChannelwrite:");
                sb7.append(this.syratecChannel.send(list));
                LogUtils.logInfo("Handoff-FileShareServer", sb7.toString());
            }
        }

    }
}
