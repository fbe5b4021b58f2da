/*
 * Routes drag and drop on this device to one of two businesses: a basic-mode business built by
 * initBasicMode and a cast-mode business built by initForCastMode. Each is torn down by its own
 * uninit method and guarded by its own initialized flag. In cast mode, handleReceivedMessage
 * decodes commands from the peer, checks them against the channel validation result, and updates
 * the cast business state, its dialog manager and the UI handler. sendFileList,
 * prepareAndReceiveFiles and sendDragData drive the outgoing side, and some values stored by one
 * incoming command are read later by prepareAndReceiveFiles. Statistics counters live in the
 * shared report manager and are cleared after each report or reset.
 */
package handoff.dragdrop;

import app.handoff2.FileInput;
import app.handoff2.FileTransportManager;
import app.handoff2.HandoffFileTransport;
import app.handoff11.AppLogger;
import app.handoff16.DragEventHandler;
import app.handoff16.HandoffUtils;
import app.handoff.dfx.BdReporter;
import app.metrics.DragDropReportManager;
import app.metrics.DragDropStatisticReportEntry;
import app.projection.device.OneHopDeviceStatus;
import app.session.SessionServerManager;
import handoff.auth2.HandoffDeviceAuthManager;
import handoff.dragdrop.DragDropDialogManager.TransferState;
import dragdrop.transfer.DragFileManager;
import handoff4.ChannelConfig;
import handoff4.Ipv4Util;
import handoff4.PadCommonUtils;
import handoff7.ScreenStatusManager;
import app.metrics.ChannelDataListener;
import util.HandoffSecurity;
import util.LogUtils;

import android.content.ClipData;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.PhoneKeyMouseConnManager;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkP2pConnManager;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drag and drop entry point, working either through the basic mode business or the cast mode business.
 */
public final class DragDropService {
    /**
     * Set by initBasicMode and cleared by uninitBasicMode. A second init while it is set only
     * refreshes the file manager and returns, so the business and its dialog manager are built
     * once per init/uninit pair.
     */
    public final AtomicBoolean basicInitialized = new AtomicBoolean(false);

    /**
     * Same guard for cast mode. While it is set, initForCastMode only swaps the channel listener
     * on the running business.
     */
    public final AtomicBoolean castInitialized = new AtomicBoolean(false);

    /**
     * Handler given to each business when it is created: uiHandler in cast mode, mHandler in basic
     * mode. It must be assigned before either init for the new business to get it.
     */
    public OnehopAssistantService.ServiceHandler listener;

    /**
     * Null until initBasicMode and again after uninitBasicMode. Methods that use it copy it to a
     * local and null-check it first.
     */
    public DragDropBasicBusiness basicBusiness;

    /**
     * Null outside cast mode. Every cast-mode entry point returns early when it is null.
     */
    public DragDropCastMode castBusiness;

    /**
     * The instance is created when Holder is first loaded (the lazy holder idiom), so only one
     * service exists per class loader.
     */
    public static final class Holder {
        public static final DragDropService instance = new DragDropService();
    }

    public void handleReceivedMessage(short cmdType, byte[] buffer) {
        // The field is read once, so a concurrent uninitCastMode cannot null it partway through.
        // Without a cast business every command is dropped.
        DragDropCastMode castMode = castBusiness;
        if (castMode == null) {
            return;
        }
        LogUtils.logInfo("handoff-DragDropCastModeBusiness", "receiveFileTransMsgFromServer cmd:" + cmdType);
        // only the validator request may pass before the business channel is validated
        if (cmdType != 247 && !HandoffSinkConnManager.getInstance().pcPadSessionMode && HandoffSecurity.enabled
                && !castMode.paused) {
            LogUtils.logInfo("handoff-DragDropCastModeBusiness", "drag drop security fail cmd:" + cmdType);
            return;
        }
        switch (cmdType) {
            case 165: {
                // droppable event: "isDroppable#hasDrop"
                String[] args = (new String(buffer, StandardCharsets.UTF_16LE)).split("#");
                if ((args != null) && (args.length > 1)) {
                    // For the payload "true#false", isDroppable is true and hasDrop is false.
                    // Boolean.parseBoolean gives false for anything other than "true" (ignoring
                    // case), so malformed fields read as false.
                    boolean isDroppable = Boolean.parseBoolean(args[0]);
                    boolean hasDrop = Boolean.parseBoolean(args[1]);
                    // Throttles droppable updates. The first event after mIsFirstDroppable is set
                    // always passes and zeroes the count. The next ten pass while the count climbs
                    // to 10. After that, only a value that differs from the last forwarded one,
                    // kept in finished, is sent. Events with hasDrop skip this path.
                    if ((castMode.mIsFirstDroppable || isDroppable != castMode.finished || castMode.mDroppableCount < 10)
                            && !hasDrop) {
                        LogUtils.logInfo("handoff-DragDropCastModeBusiness", new StringBuilder("mIsFirstDroppable = ")
                            .append(castMode.mIsFirstDroppable).append(",mDroppableCount = ").append(castMode.mDroppableCount)
                            .append(",isDroppable = ").append(isDroppable).toString());
                        if (castMode.mIsFirstDroppable) {
                            castMode.mDroppableCount = 0;
                        } else if (castMode.mDroppableCount < 10) {
                            castMode.mDroppableCount++;
                        }
                        castMode.mIsFirstDroppable = false;
                        castMode.finished = isDroppable;
                        Handler handler = castMode.uiHandler;
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(
                                OnehopSdkServiceMessage.MESSAGE_NOTIFY_DROPPABLE_EVENT.getMsgCode(), String.valueOf(isDroppable)));
                        }
                    }
                    // A drop is forwarded separately, whatever the throttle decided, with the
                    // droppable flag passed as text.
                    if (hasDrop) {
                        LogUtils.logInfo("handoff-DragDropCastModeBusiness", "handleGetDroppableFromClient drop = " + isDroppable);
                        castMode.notifyDragDrop(cmdType, String.valueOf(isDroppable), null, null);
                    }
                } else {
                    Log.e("handoff-DragDropCastModeBusiness", "args is null or length <= 1");
                }
                break;
            }
            case 166: {
                LogUtils.logInfo("handoff-DragDropCastModeBusiness", "DragDropService drag text from phone to pad");
                castMode.reportDragStart(" Drop In", "text");
                // Layout: 4-byte text length, the text in UTF-16LE, 4-byte shadow length, then the
                // shadow image bytes. The 8-byte minimum covers the two length fields.
                if (buffer.length < 8) {
                    Log.e("handoff-DragDropCastModeBusiness", "buffer.length less than 8");
                    break;
                }
                int textLength = HandoffUtils.readInt(buffer, 0);
                // Example: a 30-byte buffer with textLength 10. The text is bytes 4 to 13,
                // shadowLen is read at 14 and must be at most 30-8-10 = 12, and the shadow is
                // copied from offset 18. These bounds keep every read inside the buffer.
                if ((textLength < 0) || (textLength > buffer.length - 8)) {
                    Log.e("handoff-DragDropCastModeBusiness", "invalid text length");
                    break;
                }
                String text = new String(buffer, 4, textLength, StandardCharsets.UTF_16LE);
                int shadowLen = HandoffUtils.readInt(buffer, textLength + 4);
                if ((shadowLen < 0) || (shadowLen > buffer.length - 8 - textLength)) {
                    Log.e("handoff-DragDropCastModeBusiness", "invalid shadow length");
                    break;
                }
                byte[] shadow = new byte[shadowLen];
                System.arraycopy(buffer, 8 + textLength, shadow, 0, shadowLen);
                // decodeByteArray returns null for data it cannot decode, including a zero-length
                // shadow, so the shadow bitmap passed on may be null.
                castMode.notifyDragDrop(cmdType, text, null, BitmapFactory.decodeByteArray(shadow, 0, shadowLen));
                break;
            }
            case 169: {
                // Layout: file count at 0, serial at 4, 8-byte total size at 8, name length at 16,
                // then the name bytes, a 4-byte shadow length and the shadow. The 20-byte minimum
                // covers the fixed header.
                if (buffer.length < 20) {
                    Log.e("handoff-DragDropCastModeBusiness", "buffer.length less than 20");
                    break;
                }
                LogUtils.logInfo("handoff-DragDropCastModeBusiness", "handleGetFileFromClient drag file from phone to pad");
                int num = HandoffUtils.readInt(buffer, 0);
                int serial = HandoffUtils.readInt(buffer, 4);
                long totalLength = HandoffUtils.readLong(buffer, 8);
                // transferOffset and fileCount are stored before the remaining checks, so they
                // keep this offer's values even when a later check breaks out.
                // prepareAndReceiveFiles later passes them to notifyFileSizes.
                castMode.transferOffset = totalLength;
                int namelen = HandoffUtils.readInt(buffer, 16);
                castMode.fileCount = num;
                if ((namelen < 0) || (namelen > buffer.length - 20)) {
                    break;
                }
                LogUtils.logInfo("handoff-DragDropCastModeBusiness", new StringBuffer("fileNum:").append(num).append(", numSerial:")
                    .append(serial).append(", totalSize:").append(totalLength).append(", fileNameLength:").append(namelen).toString());
                castMode.reportDragStart(" Drop In", "file");
                // Compares the offered total against free space under external storage. When space
                // is short, the dialog gets state 2 with the needed size, an error code is
                // reported, and nothing is forwarded.
                long remainingLen = DragFileManager.getAvailableSpace(Environment.getExternalStorageDirectory().toString());
                if (remainingLen < totalLength) {
                    Log.e("handoff-DragDropCastModeBusiness", new StringBuffer("pad storage not enough. FileLen: ")
                        .append(totalLength).append(", remainLen:").append(remainingLen).toString());
                    DragDropDialogMgrForCastMode dialogMgr = castMode.mDragDropDialogMgr;
                    if (dialogMgr != null) {
                        TransferState.TransferStateSource source = new TransferState.TransferStateSource();
                        source.state = 2;
                        source.totalSize = totalLength;
                        dialogMgr.handleDialogEvent(new TransferState(source));
                    }
                    DftReporter.InstanceHolder.INSTANCE.reportErrorCode(950010001, 6);
                    break;
                }
                // The earlier name-length check reserved only the 20 header bytes; this one also
                // reserves the 4-byte shadow length that follows the name.
                if (namelen > buffer.length - 24) {
                    Log.e("handoff-DragDropCastModeBusiness", "invalid file name length");
                    break;
                }
                // Example: a 100-byte buffer with namelen 16. The shadow length is read at 36, may
                // be up to 100-24-16 = 60, and the shadow is copied from 40. The name bytes
                // themselves are not read here.
                int shadowLength = HandoffUtils.readInt(buffer, namelen + 20);
                if ((shadowLength < 0) || (shadowLength > buffer.length - 24 - namelen)) {
                    Log.e("handoff-DragDropCastModeBusiness", "invalid shadow length");
                    break;
                }
                byte[] shadowByte = new byte[shadowLength];
                System.arraycopy(buffer, namelen + 24, shadowByte, 0, shadowLength);
                LogUtils.logInfo("handoff-DragDropCastModeBusiness", "shadowLength: " + shadowLength);
                Bitmap shadow = BitmapFactory.decodeByteArray(shadowByte, 0, shadowLength);
                String storagePath = castMode.storagePath;
                if (storagePath == null) {
                    Log.e("handoff-DragDropCastModeBusiness", "sCacheDir is null");
                    break;
                }
                // Forwards the cast business storage path as the drop target. Without that path,
                // the offer is dropped after parsing.
                castMode.notifyDragDrop(cmdType, "", Uri.parse(storagePath), shadow);
                break;
            }
            case 199: {
                // Transport type 7 is cancelled and the connection closed before the payload is
                // parsed, so this happens even when the size text is bad.
                HandoffFileTransport.getInstance().cancelTransport(7);
                castMode.closeConnection();
                DragDropDialogManager dialog = castMode.mDragDropDialogMgr;
                if (dialog != null) {
                    dialog.dismissTransferDialog();
                }
                // The payload is the peer's available size as UTF-16LE decimal text; "1024" gives
                // 1024. On a parse error the method returns with no dialog state and no UI
                // message.
                String strLength = new String(buffer, StandardCharsets.UTF_16LE);
                long availLength;
                try {
                    availLength = Long.parseLong(strLength);
                } catch (NumberFormatException ex) {
                    Log.e("handoff-DragDropCastModeBusiness", "parse long error");
                    return;
                }
                DragDropDialogMgrForCastMode dialogMgr = castMode.mDragDropDialogMgr;
                if (dialogMgr != null) {
                    TransferState.TransferStateSource source = new TransferState.TransferStateSource();
                    source.state = 3;
                    source.totalSize = availLength;
                    dialogMgr.handleDialogEvent(new TransferState(source));
                }
                Handler handler = castMode.uiHandler;
                if (handler != null) {
                    handler.sendMessage(
                        handler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_SEND_DRAG_EXCEPTION.getMsgCode(), "storage not enough"));
                }
                break;
            }
            case 200: {
                // The dialog gets state 1 with no size, the connection closes, and the UI handler
                // is told that socket creation failed.
                DragDropDialogMgrForCastMode dialogMgr = castMode.mDragDropDialogMgr;
                if (dialogMgr != null) {
                    TransferState.TransferStateSource source = new TransferState.TransferStateSource();
                    source.state = 1;
                    dialogMgr.handleDialogEvent(new TransferState(source));
                }
                castMode.closeConnection();
                Handler handler = castMode.uiHandler;
                if (handler != null) {
                    handler.sendMessage(
                        handler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_SEND_DRAG_EXCEPTION.getMsgCode(), "socket create fail"));
                }
                break;
            }
            case 246:
                // The payload bytes are handed to the report manager as they arrive.
                DragDropReportManager.getInstance().setDragPackage(buffer);
                break;
            case 247:
                // Outside PC-pad mode with validation on, castMode.paused takes the challenge
                // result; otherwise this command leaves it unchanged.
                if (!HandoffSinkConnManager.getInstance().pcPadSessionMode && HandoffSecurity.enabled) {
                    castMode.paused = HandoffSecurity.verifyChallenge(new String(buffer, StandardCharsets.UTF_8));
                    LogUtils.logInfo("handoff-DragDropCastModeBusiness", "isBusinessChannelValidated:" + castMode.paused);
                }
                break;
            case 171: {
                // Sends the same state 1 dialog event as command 200, but also cancels transport
                // type 7 and sends nothing to the UI handler.
                DragDropDialogMgrForCastMode dialogMgr = castMode.mDragDropDialogMgr;
                if (dialogMgr != null) {
                    TransferState.TransferStateSource source = new TransferState.TransferStateSource();
                    source.state = 1;
                    dialogMgr.handleDialogEvent(new TransferState(source));
                }
                HandoffFileTransport.getInstance().cancelTransport(7);
                castMode.closeConnection();
                break;
            }
            case 172: {
                if (buffer.length < 4) {
                    Log.e("handoff-DragDropCastModeBusiness", "buffer.length less than 4");
                    break;
                }
                // A count of zero ends the transfer here, with dialog state 4 and
                // fileTransferFinished set. Any other count only records that restricted files are
                // present and lets the transfer go on.
                int totalFileNum = HandoffUtils.readInt(buffer, 0);
                LogUtils.logInfo("handoff-DragDropCastModeBusiness", "contain restricted file, total file number:" + totalFileNum);
                if (totalFileNum == 0) {
                    DragDropDialogMgrForCastMode dialogMgr = castMode.mDragDropDialogMgr;
                    if (dialogMgr != null) {
                        TransferState.TransferStateSource source = new TransferState.TransferStateSource();
                        source.state = 4;
                        dialogMgr.handleDialogEvent(new TransferState(source));
                    }
                    castMode.closeConnection();
                    castMode.fileTransferFinished = true;
                    break;
                }
                castMode.mHasRestrictedFile = true;
                break;
            }
            case 173: {
                LogUtils.logInfo("handoff-DragDropCastModeBusiness", "handleGetCoauthBackground...");
                // Layout: 16 leading bytes not read here, a width-field length at 16, that many
                // bytes, a background length, then the background image. Example: a 200-byte
                // buffer with widthLen 8 has its background length at 28, allowed up to 200-24-8 =
                // 168, and copied from 32.
                if (buffer.length < 24) {
                    Log.e("handoff-DragDropCastModeBusiness", "buffer.length less than 24");
                    break;
                }
                int widthLen = HandoffUtils.readInt(buffer, 16);
                if ((widthLen < 0) || (widthLen > buffer.length - 24)) {
                    Log.e("handoff-DragDropCastModeBusiness", "invalid width length");
                    break;
                }
                int backgroundLen = HandoffUtils.readInt(buffer, 20 + widthLen);
                if ((backgroundLen < 0) || (backgroundLen > buffer.length - 24 - widthLen)) {
                    Log.e("handoff-DragDropCastModeBusiness", "invalid background length");
                    break;
                }
                byte[] background = new byte[backgroundLen];
                System.arraycopy(buffer, 24 + widthLen, background, 0, backgroundLen);
                LogUtils.logInfo("handoff-DragDropCastModeBusiness", "bgLength: " + backgroundLen);
                Handler handler = castMode.uiHandler;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(OnehopSdkServiceMessage.MESSAGE_COAUTH_BACKGROUND.getMsgCode(),
                        BitmapFactory.decodeByteArray(background, 0, backgroundLen)));
                }
                break;
            }
            case 174: {
                // An empty payload carries no session info, so the file-transfer session manager
                // is removed and nothing is sent.
                if (buffer.length == 0) {
                    Log.e("handoff-DragDropCastModeBusiness", "onGetFileSession buffer is null.");
                    SessionServerManager.removeManager("com.huawei.pcassistant.file-transfer-session");
                    break;
                }
                // The session info becomes the channel config for the outgoing transfer; an empty
                // result leaves mChannelConfig null.
                castMode.mChannelConfig = (ChannelConfig) HandoffUtils.parseSessionInfo(buffer, HandoffSinkConnManager.getInstance()
                    .coexistHotspot).orElse(null);
                LogUtils.logInfo("handoff-DragDropCastModeBusiness", "SendFileConnectionListener onConnected");
                // Marks this side as the sender, the opposite of what prepareAndReceiveFiles sets
                // in session mode.
                castMode.mIsModeSource = true;
                List<FileInput> inputs = new ArrayList<>(8);
                // Counted before draining, so fileCount includes restricted URIs that will not be
                // sent.
                castMode.fileCount = DragEventHandler.getInstance().mUriQueue.size();
                List<String> restrictedFileList = new ArrayList<>();
                // Drains the shared URI queue until pollUri returns null, so the queue is empty
                // afterwards whichever branch follows.
                while (true) {
                    Uri dataUri = DragEventHandler.getInstance().pollUri();
                    if (dataUri == null) {
                        break;
                    }
                    // Restricted files are kept only by their last path segment, for counting;
                    // every other URI becomes a type 0 input.
                    if (DragFileManager.isRestrictedFileType(dataUri)) {
                        restrictedFileList.add(dataUri.getLastPathSegment());
                    } else {
                        FileInput input = new FileInput();
                        input.type = 0;
                        input.path = dataUri.toString();
                        long totalFileLen = castMode.totalLength;
                        // Each input carries the whole drag total as JSON. If the put fails, the
                        // extra info is an empty JSON object.
                        JSONObject headInfo = new JSONObject();
                        try {
                            headInfo.put("totalLength", totalFileLen);
                        } catch (JSONException ex) {
                            Log.e("handoff-DragDropCastModeBusiness", "prepareAndSendFiles json error");
                        }
                        input.extraInfo = headInfo.toString();
                        input.callback = castMode.receiveTransferListener;
                        inputs.add(input);
                    }
                }
                if (!inputs.isEmpty()) {
                    // Restricted files mixed with sendable ones do not stop the transfer. They
                    // only set restrictedPending, before the transfer starts.
                    if (restrictedFileList.size() > 0) {
                        castMode.mHasRestrictedFile = true;
                    }
                    FileInput[] inputArray = inputs.toArray(new FileInput[0]);
                    long totalFileLenA = castMode.totalLength;
                    long fileCountA = castMode.fileCount;
                    if ((inputArray == null) || (inputArray[0] == null)) {
                        Log.e("handoff-DragDropCastModeBusiness", "launchFileTransport fileInputs is invalid !!!");
                        SessionServerManager.removeManager("com.huawei.pcassistant.file-transfer-session");
                    } else {
                        // The UI is told the total size and the pre-drain file count before the
                        // send starts. supportBatchSend is refreshed from a feature check on every
                        // send.
                        castMode.notifyFileSizes(totalFileLenA, fileCountA);
                        HandoffFileTransport.getInstance().supportBatchSend =
                            AppLogger.isFeatureEnabled(1, 17179869184L, OneHopDeviceStatus.getRunningDeviceType());
                        HandoffFileTransport.getInstance().sendFile(castMode.mChannelConfig, inputArray, 7, castMode.connectionCallback);
                    }
                } else {
                    // When nothing was sendable and some files were restricted, the transfer ends
                    // at once with dialog state 4 and the session manager removed. When there were
                    // no URIs at all, only this log runs.
                    Log.e("handoff-DragDropCastModeBusiness", "SendFileConnectionListener: inputs is empty.");
                    if (restrictedFileList.size() > 0) {
                        castMode.fileTransferFinished = true;
                        LogUtils.logInfo("handoff-DragDropCastModeBusiness",
                            new StringBuilder("send files contains restricted file : ").append(restrictedFileList.size()).toString());
                        DragDropDialogMgrForCastMode dialogMgr = castMode.mDragDropDialogMgr;
                        if (dialogMgr != null) {
                            TransferState.TransferStateSource source = new TransferState.TransferStateSource();
                            source.state = 4;
                            dialogMgr.handleDialogEvent(new TransferState(source));
                        }
                        SessionServerManager.removeManager("com.huawei.pcassistant.file-transfer-session");
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sends the pad's file list to the phone as command 11 messages, then starts the file
     * transfer. All three message kinds join their fields with "||". Kind 0 opens with the drop x,
     * y, the URI count and 0. Kind 1 carries a batch when the name list grows too long. Kind 2
     * closes with the full URI count, the total size and the names not yet sent.
     */
    public void sendFileList(final int sendX, final int sendY, ClipData clipData) {
        DragDropCastMode castMode = castBusiness;
        if (castMode == null) {
            return;
        }
        LogUtils.logInfo("handoff-DragDropCastModeBusiness", "DragDropService drag file from pad to phone");
        castMode.reportDragStart(" Drag Out", "file");
        // The total is computed from clipData before the empty check, but stored on the cast
        // business only once the send goes ahead.
        long totalLength = DragEventHandler.getInstance().computeTotalSize(clipData);
        ConcurrentLinkedQueue<Uri> uriQueue = DragEventHandler.getInstance().mUriQueue;
        if (uriQueue.isEmpty()) {
            Log.e("handoff-DragDropCastModeBusiness", "uri queue is empty!");
            return;
        }
        // If a transfer is already in progress, this call returns silently after the drag-start
        // report.
        if (DragFileManager.transferring) {
            return;
        }
        castMode.totalLength = totalLength;
        int size = uriQueue.size();
        String startMessage = new StringBuilder("0||").append(sendX).append("||").append(sendY).append("||")
            .append(size).append("||").append(0).toString();
        LogUtils.logInfo("handoff-DragDropCastModeBusiness", "sendFileList Start message:" + startMessage);
        castMode.sendMessage(11, HandoffUtils.stringToUtf16Bytes(startMessage));
        // "||" in UTF-16LE is 4 bytes, which matches how listLength counts name bytes.
        int separatorLength = "||".getBytes(StandardCharsets.UTF_16LE).length;
        StringBuilder nameBuilder = new StringBuilder();
        StringBuilder extensionBuilder = new StringBuilder();
        int fileIndex = 0;
        int listLength = 0;
        String fileNames = "";
        for (Uri uri : uriQueue) {
            String lastPathSegment = uri.getLastPathSegment();
            // URIs without a last path segment are skipped and are not counted in fileIndex or
            // added to the names.
            if (lastPathSegment == null) {
                continue;
            }
            int nameLength = lastPathSegment.getBytes(StandardCharsets.UTF_16LE).length;
            String realPath = null;
            // A name with a dot is used directly for its extension. Otherwise content URIs are
            // looked up in the _data column; any other scheme, a missing row or a failed query
            // leaves realPath null and the extension empty.
            if (lastPathSegment.contains(".")) {
                realPath = lastPathSegment;
            } else {
                Context applicationContext = castMode.mAppContext.getApplicationContext();
                if ("content".equals(uri.getScheme())) {
                    // resolve the real file path to find the file extension
                    Cursor cursor = null;
                    try {
                        cursor = applicationContext.getContentResolver()
                            .query(uri, new String[]{"_data"}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow("_data");
                            if (columnIndex > -1) {
                                realPath = cursor.getString(columnIndex);
                            }
                        }
                    } catch (SecurityException | IllegalArgumentException | UnsupportedOperationException ex) {
                        Log.e("Handoff-PAD-CommonUtils", "getContentResolver SecurityException !");
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            int dotIndex = -1;
            if (realPath != null) {
                dotIndex = realPath.lastIndexOf(".");
            }
            String extension;
            // dotIndex must be above 0, so ".profile" yields an empty extension, while "a.tar.gz"
            // yields "gz".
            if (dotIndex > 0) {
                extension = realPath.substring(dotIndex + 1);
            } else {
                extension = "";
            }
            // listLength adds each name's UTF-16LE bytes plus 4 per separator. For "a.txt" then
            // "b.png" it is 10 + 4 + 10 = 24.
            if (fileIndex > 0) {
                nameBuilder.append("||");
                nameBuilder.append(lastPathSegment);
                extensionBuilder.append("||");
                extensionBuilder.append(extension);
                listLength = nameLength + separatorLength + listLength;
            } else {
                nameBuilder.append(lastPathSegment);
                extensionBuilder.append(extension);
                listLength = nameLength + listLength;
            }
            fileIndex++;
            fileNames = nameBuilder.toString();
            // lastFileSuffix holds the extensions joined by "||", in the same order as the names.
            castMode.lastFileSuffix = extensionBuilder.toString();
            // send the names collected so far once the list grows past 1 MiB
            if (listLength > 1048576) {
                LogUtils.logInfo("handoff-DragDropCastModeBusiness",
                    "sendFileList MID, truncate file list length:" + listLength);
                StringBuilder partMessage = new StringBuilder();
                partMessage.append("1||");
                partMessage.append(sendX);
                partMessage.append("||");
                partMessage.append(sendY).append("||").append(fileIndex).append("||");
                // A kind 1 batch carries the number of names in it and the total size. After it is
                // sent, the name list and counters restart, so the end message carries only later
                // names.
                castMode.sendMessage(11,
                    HandoffUtils.stringToUtf16Bytes(partMessage.append(totalLength).append("||").append(fileNames).toString()));
                nameBuilder.delete(0, nameBuilder.length());
                fileIndex = 0;
                listLength = 0;
                fileNames = "";
            }
        }
        // The end message uses the queue's full size, not the count since the last batch.
        String endMessage = new StringBuilder("2||").append(sendX).append("||").append(sendY).append("||")
            .append(uriQueue.size()).append("||").append(totalLength).append("||").append(fileNames).toString();
        LogUtils.logInfo("handoff-DragDropCastModeBusiness", "sendFileList END");
        castMode.sendMessage(11, HandoffUtils.stringToUtf16Bytes(endMessage));
        LogUtils.logInfo("handoff-DragDropCastModeBusiness", "prepareAndSendFiles ...");
        // In PC-pad session mode the files go through the session. Otherwise a socket thread
        // connects to the Wi-Fi P2P local IP (empty when absent) on the cast business port, after
        // the drop point is handed to the sender listener.
        if (HandoffSinkConnManager.getInstance().pcPadSessionMode) {
            castMode.sendFilesBySession(sendX, sendY);
        } else {
            String peerIp = (String) HandoffSinkP2pConnManager.getInstance().getWifiP2pLocalIp().orElse("");
            int port = castMode.port;
            DragDropCastMode.SocketConnectionTask thread = castMode.new SocketConnectionTask(peerIp, port);
            castMode.socketTask = thread;
            DragDropCastMode.CastModeSenderConnectionListener sendListener = castMode.senderListener;
            sendListener.dropX = sendX;
            sendListener.dropY = sendY;
            thread.listener = sendListener;
            // Uncaught exceptions in the thread go to the process-wide default handler.
            thread.setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
            castMode.socketTask.setName("SendFilesThread");
            castMode.socketTask.start();
        }
    }

    /**
     * Prepares this device to receive dragged files from the phone; of the coordinates, only x is
     * stored, as targetX.
     */
    public void prepareAndReceiveFiles(final int x, final int y, final int locationType) {
        DragDropCastMode castMode = castBusiness;
        if (castMode == null) {
            return;
        }
        LogUtils.logInfo("handoff-DragDropCastModeBusiness", "request file content: CMD_TYPE_GET_FILE");
        castMode.targetX = x;
        LogUtils.logInfo("handoff-DragDropCastModeBusiness", "prepareAndReceiveFiles ... ");
        if (HandoffSinkConnManager.getInstance().pcPadSessionMode) {
            LogUtils.logInfo("handoff-DragDropCastModeBusiness", "prepareAndReceiveFiles send pad session name to phone");
            // Marks this side as the receiver and clears the finished flag before the session
            // starts.
            castMode.mIsModeSource = false;
            castMode.fileTransferFinished = false;
            // A single type 1 input points at the storage path, so received files land there.
            FileInput input = new FileInput();
            input.type = 1;
            input.path = castMode.storagePath;
            input.callback = castMode.receiveTransferListener;
            FileInput[] inputs = {input};
            boolean isCFPlus = HandoffSinkConnManager.getInstance().coexistHotspot;
            ChannelType type = ChannelType.DEFAULT_CHANNEL;
            ChannelConfig sessionConfig = new ChannelConfig(HandoffSinkConnManager.getInstance().remoteDeviceId,
                "com.huawei.pcassistant.file-transfer-session", type, Ipv4Util.getProtocolTypesV6(isCFPlus));
            // When binding the receive session fails, the receiver listener gets the error and an
            // error code is reported, and no session info goes to the peer.
            if (!HandoffFileTransport.getInstance().receiveFile(sessionConfig, inputs, 7, castMode.connectionCallback)) {
                castMode.receiverListener.onError("createsessionserver bind fail.");
                DftReporter.InstanceHolder.INSTANCE.reportErrorCode(950010001, 8);
            } else {
                // On success, the local device id and channel type are sent as command 4. The UI
                // then gets the size and count saved from the last command 169.
                castMode.sendMessage(4, ((ByteBuffer) HandoffUtils.sessionConnInfoToByteArray(
                    HandoffDeviceAuthManager.Holder.INSTANCE.getLocalDeviceId().orElse(null), type.getType()).orElse(null)).array());
                castMode.notifyFileSizes(castMode.transferOffset, castMode.fileCount);
            }
        } else {
            // Without session mode, a receiving socket thread is started as in sendFileList, but
            // with the receiver listener.
            String peerIp = (String) HandoffSinkP2pConnManager.getInstance().getWifiP2pLocalIp().orElse("");
            int port = castMode.port;
            DragDropCastMode.SocketConnectionTask thread = castMode.new SocketConnectionTask(peerIp, port);
            castMode.socketTask = thread;
            thread.listener = castMode.receiverListener;
            thread.setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
            castMode.socketTask.setName("ReceiveFilesThread");
            castMode.socketTask.start();
        }
    }

    /**
     * Sends one drag command on a new SendThread. Command 3 is pad-to-phone text, 5 and 246 carry
     * data as UTF-8, and any other command is logged and still sent with an empty payload.
     */
    public void sendDragData(int cmdType, String data) {
        DragDropCastMode castMode = castBusiness;
        if (castMode == null) {
            return;
        }
        // Narrowing to short keeps only the low 16 bits, so values outside the short range wrap
        // around.
        short cmd = (short) cmdType;
        byte[] payload = new byte[0];
        if (cmd != 3) {
            if (cmd != 5 && cmd != 246) {
                LogUtils.logInfo("handoff-DragDropCastModeBusiness", "invalid cmd type: " + cmd);
            } else {
                payload = HandoffUtils.stringToUtf8Bytes(data);
            }
        } else {
            LogUtils.logInfo("handoff-DragDropCastModeBusiness", "DragDropService drag text from pad to phone");
            payload = new byte[0];
            try {
                // data is JSON with "text", "x" and "y". A parse failure or a missing key leaves
                // the payload empty, and the empty payload is still sent.
                JSONObject jsonObject = new JSONObject(data);
                String dragText = jsonObject.getString("text");
                castMode.reportDragStart(" Drag Out", "text");
                if (TextUtils.isEmpty(dragText)) {
                    Log.w("handoff-DragDropCastModeBusiness", "send text invalid!");
                    payload = new byte[0];
                } else {
                    int textLocationX = jsonObject.getInt("x");
                    int textLocationY = jsonObject.getInt("y");
                    byte[] dragTextData = HandoffUtils.stringToUtf16Bytes(dragText);
                    // type byte, x, y, text length, then the text
                    ByteBuffer dragTextBuffer = ByteBuffer.allocate(dragTextData.length + 13);
                    // ByteBuffer writes ints big-endian by default. The extra 13 bytes are the
                    // type byte plus three 4-byte ints, so 6 text bytes make a 19-byte payload.
                    dragTextBuffer.put((byte) 3);
                    dragTextBuffer.putInt(textLocationX);
                    dragTextBuffer.putInt(textLocationY);
                    dragTextBuffer.putInt(dragTextData.length);
                    dragTextBuffer.put(dragTextData);
                    payload = dragTextBuffer.array();
                }
            } catch (JSONException ex) {
                Log.e("handoff-DragDropCastModeBusiness", "sendDragText parse json fail!");
            }
        }
        castMode.new SendThread(cmd, payload).start();
    }

    /**
     * Cast mode is checked first, so when both businesses exist its flag wins. With neither, the
     * result is false.
     */
    public boolean isFileTransferFinished() {
        if (castBusiness != null) {
            LogUtils.logInfo("handoff-DragDropService", "cast mode getFileTransferFinished");
            return castBusiness.fileTransferFinished;
        }
        if (basicBusiness != null) {
            LogUtils.logInfo("handoff-DragDropService", "basic mode getFileTransferFinished");
            return basicBusiness.mTransferFinished;
        }
        LogUtils.logInfo("handoff-DragDropService", "DragDropBusiness is null");
        return false;
    }

    /**
     * The values are stored only when a basic business exists and are dropped otherwise. The
     * network id is masked in the log.
     */
    public void saveTransferParams(String sessionName, String networkId, int rxQueSize, int curPort) {
        DragDropBasicBusiness basicMode = basicBusiness;
        if (basicMode != null) {
            LogUtils.logInfo("handoff-DragDropBasicModeBusiness",
                "saveTransferParams peerSessionName: " + sessionName + " peerDeviceId: " + PadCommonUtils.maskMiddle(networkId)
                + " peerBufferSize: " + rxQueSize + " port: " + curPort);
            basicMode.sessionId = sessionName;
            basicMode.dragSessionKey = networkId;
            basicMode.bufferSize = rxQueSize;
            basicMode.peerPort = curPort;
        }
    }

    /**
     * Ignored outside basic mode.
     */
    public void setDragPackageName(String peerPackageName) {
        DragDropBasicBusiness basicMode = basicBusiness;
        if (basicMode != null) {
            LogUtils.logInfo("handoff-DragDropBasicModeBusiness", "dragPackageName: " + peerPackageName);
            basicMode.mPeerPackageName = peerPackageName;
        }
    }

    /**
     * Stored as the basic business drag mode; ignored when basic mode is off.
     */
    public void setSessionState(int state) {
        DragDropBasicBusiness basicMode = basicBusiness;
        if (basicMode != null) {
            basicMode.mDragMode = state;
        }
    }

    public void initBasicMode(String ipAddress) {
        // The file manager gets the application, and its init runs on every call, even when basic
        // mode is already up.
        if ((DragFileManager.application = HandoffUtils.getCurrentApplication()) == null) {
            Log.e(DragFileManager.TAG, "get application failed.");
        } else {
            DragFileManager.init();
        }
        if (basicInitialized.get()) {
            LogUtils.logInfo("handoff-DragDropService", "basic mode already init");
            return;
        }
        boolean isPhoneMode;
        // Device type 0 always picks the basic-mode business, after requireNonNull checks that the
        // key-mouse manager exists (throwing NullPointerException if it does not). Other devices
        // pick it only in PC-pad session mode and get the socket business otherwise.
        if (OneHopDeviceStatus.getRunningDeviceType() == 0) {
            Objects.requireNonNull(PhoneKeyMouseConnManager.getInstance());
            isPhoneMode = true;
        } else {
            isPhoneMode = HandoffSinkConnManager.getInstance().pcPadSessionMode;
        }
        basicBusiness = isPhoneMode ? new DragDropBasicModeBusiness() : new SocketDragDropBusiness();
        DragDropBasicBusiness basicMode = basicBusiness;
        if ((basicMode.mContext = HandoffUtils.getCurrentApplication()) == null) {
            Log.e("handoff-DragDropBasicModeBusiness", "get application failed.");
        } else {
            // SDK 29 and below use a subfolder of the external cache; later versions use the
            // download path.
            if (Build.VERSION.SDK_INT <= 29) {
                // Without external storage the cache dir is null, and so is cacheDir.
                File externalCacheDir = basicMode.mContext.getExternalCacheDir();
                basicMode.cacheDir = externalCacheDir == null ? null : externalCacheDir + "/dragfile_template/";
            } else {
                basicMode.cacheDir = DragFileManager.getDownloadPath();
            }
            // The dialog manager is registered as a screen listener, which uninitBasicMode
            // removes. Without an application context none of this is set up, but the business
            // still becomes active below.
            DragDropDialogMgrForBasicMode dialogManager = new DragDropDialogMgrForBasicMode(basicMode.mContext);
            basicMode.mDragDropDialogMgr = dialogManager;
            ScreenStatusManager.getInstance().addListener(dialogManager.screenListener);
            FileTransportManager.getInstance().init(basicMode.mContext);
        }
        // The IP and handler are set whether or not the context was found.
        basicBusiness.serverIpAddress = ipAddress;
        basicBusiness.mHandler = listener;
        basicInitialized.set(true);
        LogUtils.logInfo("handoff-DragDropService", "basic mode init");
    }

    public void uninitBasicMode() {
        if (!basicInitialized.get()) {
            return;
        }
        // If the flag is set but the business is null, this returns with the flag still set.
        DragDropBasicBusiness basicMode = basicBusiness;
        if (basicMode == null) {
            return;
        }
        DragDropDialogManager dialogMgr = basicMode.mDragDropDialogMgr;
        if (dialogMgr != null) {
            ScreenStatusManager.getInstance().removeListener(dialogMgr.screenListener);
            basicMode.mDragDropDialogMgr.dismissTransferDialog();
            basicMode.mDragDropDialogMgr = null;
        }
        // The file manager's screen listener is unregistered even when no dialog manager existed.
        DragFileManager.unregisterScreenListener();
        basicInitialized.set(false);
        basicBusiness = null;
        LogUtils.logInfo("handoff-DragDropService", "basic mode uninit");
    }

    /**
     * Sets up cast-mode drag and drop over the file-message channel of the share-screen session;
     * uninitCastMode undoes it. When cast mode is already up, the running business only takes the
     * new channel.
     */
    public void initForCastMode(ChannelDataListener messageChannel) {
        if (castInitialized.get()) {
            LogUtils.logInfo("handoff-DragDropService", "cast mode already init");
            if (castBusiness != null) {
                castBusiness.mChannelDataListener = messageChannel;
            }
            return;
        }
        // A fresh business is built on each init, so no state carries over from an earlier cast
        // session.
        DragDropCastMode castMode = new DragDropCastMode();
        castMode.mChannelDataListener = messageChannel;
        castMode.uiHandler = listener;
        // Without an application context no dialog manager is made, and command handlers then skip
        // their dialog events.
        if ((castMode.mAppContext = HandoffUtils.getCurrentApplication()) == null) {
            Log.e("handoff-DragDropCastMode", "get application failed.");
        } else {
            DragDropDialogMgrForCastMode dialogManager = new DragDropDialogMgrForCastMode(castMode.mAppContext);
            castMode.mDragDropDialogMgr = dialogManager;
            ScreenStatusManager.getInstance().addListener(dialogManager.screenListener);
        }
        castBusiness = castMode;
        castInitialized.set(true);
        LogUtils.logInfo("handoff-DragDropService", "cast mode init");
    }

    public void uninitCastMode() {
        if (!castInitialized.get()) {
            return;
        }
        DragDropCastMode castMode = castBusiness;
        if (castMode == null) {
            return;
        }
        // Resets the droppable throttle and the validation flag on the outgoing business before it
        // is dropped.
        castMode.mIsFirstDroppable = true;
        DragDropDialogManager dialogMgr = castMode.mDragDropDialogMgr;
        if (dialogMgr != null) {
            ScreenStatusManager.getInstance().removeListener(dialogMgr.screenListener);
            castMode.mDragDropDialogMgr.dismissTransferDialog();
            castMode.mDragDropDialogMgr = null;
        }
        castMode.paused = false;
        castInitialized.set(false);
        castBusiness = null;
        LogUtils.logInfo("handoff-DragDropService", "cast mode uninit");
    }

    /**
     * Tears down both modes, then zeroes the three counters without reporting them.
     */
    public void resetStatistics() {
        uninitBasicMode();
        uninitCastMode();
        DragDropReportManager reportManager = DragDropReportManager.getInstance();
        LogUtils.logInfo("HANDoff-DragDropReportManager", "resetStatisticData");
        reportManager.fileSuccessCount.set(0);
        reportManager.textCount.set(0);
        reportManager.fileFailureCount.set(0);
    }

    public void reportStatistics(final int keyMouseUseCount, final int shortcutKeyUseCount) {
        // Without a basic business nothing is reported and the counters are left as they are.
        if (basicBusiness == null) {
            return;
        }
        DragDropStatisticReportEntry entry = new DragDropStatisticReportEntry();
        int deviceType = OneHopDeviceStatus.getRunningDeviceType();
        // Device type 0 reports "phone", 2 reports "pad", and anything else "unknown".
        entry.device = deviceType != 0 ? deviceType != 2 ? "unknown" : "pad" : "phone";
        entry.keyMouseUseCount = keyMouseUseCount;
        entry.shortcutKeyUseCount = shortcutKeyUseCount;
        DragDropReportManager reportManager = DragDropReportManager.getInstance();
        entry.dragFileErrorCount = reportManager.fileFailureCount.get();
        int dropInCount = reportManager.fileSuccessCount.get();
        // The use count is failures plus successes, so 3 successful and 1 failed drop give 4 uses
        // and 1 error.
        entry.dragFileUseCount = reportManager.fileFailureCount.get() + dropInCount;
        entry.dragTextUseCount = reportManager.textCount.get();
        BdReporter.getInstance().reportDragDrop(76, entry);
        // The counters are zeroed after each report, so the next report starts from zero.
        reportManager.fileSuccessCount.set(0);
        reportManager.textCount.set(0);
        reportManager.fileFailureCount.set(0);
    }
}
