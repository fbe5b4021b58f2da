/*
 * Handles OneHopNfcShareManager messages picked by id. Id 0 toasts from the message, 1 handles a
 * DeviceDetail notification from the PC, 2 handles synced data carried as a String, and any other
 * id forwards an AckResponse cancel to the manager's callback. Ids 1 to 3 ignore a message whose
 * obj is null or of another type. The notification branch either ends the share or fills the
 * report entry and starts a transfer: the last queued upload batch for server ack 1, or a posted
 * download for ack 2. The sync branch turns JSON into queued upload inputs or a WPS share file,
 * gated by mIsCancelled (also mIsWaitingSave for documents).
 */
package app.handoff6;

import app.handoff2.FileTransportManager;
import app.handoff2.TextHelper;
import app.handoff2.FileInput;
import app.handoff15.AnimationUtils2;
import app.handoff15.DialogUtils;
import app.handoff15.FileThumbnailTask;
import app.handoff15.HandoffManager;
import app.handoff5.PhoneConnStateMachine;
import protocol.AckResponse;
import protocol.DeviceDetail;
import protocol.WpsShareFile;
import report.FileTransReportEntry;
import util.CommUtils;
import util.LogUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareMessageHandler implements Consumer {
    public final int id;
    public final OneHopNfcShareManager manager;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        boolean unsupported;
        String progress;
        int progressType;
        boolean docSupported;
        try {
            int id = this.id;
            // aborted is cleared only when the P2P state is not -1. i3 is the running key index
            // for the media-path loop.
            boolean aborted = true;
            int i3 = 0;
            if (id == 0) {
                OneHopNfcShareManager.toastFromMessage(this.manager, (Message) obj);
            } else if (id == 1) {
                OneHopNfcShareManager oneHopNfcShareManager = this.manager;
                Message message = (Message) obj;
                Objects.requireNonNull(oneHopNfcShareManager);
                Object payload = message.obj;
                // The notification packs its data into DeviceDetail fields: type is the server
                // ack, name the share URI, width the P2P state, height the file type, rotation and
                // path the progress, flags the PC status and count the no-transfer code.
                if (payload != null && (payload instanceof DeviceDetail)) {
                    DeviceDetail deviceDetail = (DeviceDetail) payload;
                    LogUtils.logInfo("handoff-OneHopNFCShareManager", "handleMessage: MESSAGE_RECV_NFCSHARE_NOTIFICATION");
                    int serverAck = deviceDetail.type;
                    String nfcShareUri = deviceDetail.name;
                    int picNum = deviceDetail.size;
                    int p2pState = deviceDetail.width;
                    int fileType = deviceDetail.height;
                    int fileProgressType = deviceDetail.rotation;
                    String fileProgress = deviceDetail.path;
                    int pcStatus = deviceDetail.flags;
                    int noTransferImage = deviceDetail.count;
                    StringBuilder sb = new StringBuilder();
                    sb.append("RecvInfoNotifcation recv Gallery status : ");
                    sb.append(serverAck);
                    sb.append(" the nfcShareUri is ");
                    sb.append(nfcShareUri);
                    sb.append(" The picNum is ");
                    SinkLogHelper.appendFiveParts(sb, picNum, " NFCShare_P2P_STATE is ", p2pState, " fileType:");
                    SinkLogHelper.appendFiveParts(sb, fileType, " fileProgressType:", fileProgressType, " fileProgress:");
                    sb.append(fileProgress);
                    sb.append(" ; pcStatus: ");
                    sb.append(pcStatus);
                    sb.append("; nfcSharePcNoTransferImage :");
                    sb.append(noTransferImage);
                    LogUtils.logInfo("handoff-OneHopNFCShareManager", sb.toString());
                    // Waiting flags and any pending message 7 are cleared before the codes are
                    // examined, so this happens even when the share then ends.
                    oneHopNfcShareManager.resetWaitingFlags();
                    Handler handler = oneHopNfcShareManager.mHandler;
                    if (handler != null) {
                        handler.removeMessages(7);
                    }
                    TextHelper.logDebugStringInt("nfcSharePcNoTransferImage : ", noTransferImage, "handoff-OneHopNFCShareManager");
                    // count values 1 to 4 end the share here. For 1, the user guide is notified
                    // before the share is finished below.
                    if (noTransferImage == 1) {
                        LogUtils.logInfo("handoff-ConnectStateManager", "notifyShowUserGuide");
                        PhoneConnStateMachine.notifyDeviceStatus(7, "");
                        unsupported = true;
                    } else if (noTransferImage == 2) {
                        oneHopNfcShareManager.showToast(oneHopNfcShareManager.mContext.getResources().getString(R.string.toast_failed));
                        unsupported = true;
                    } else if (noTransferImage == 3) {
                        oneHopNfcShareManager.showToast(oneHopNfcShareManager.mContext.getResources().getString(R.string.toast_mulit_open));
                        unsupported = true;
                    } else if (noTransferImage == 4) {
                        oneHopNfcShareManager.showToast(oneHopNfcShareManager.mContext.getResources().getString(R.string.toast_use_viewer));
                        unsupported = true;
                    } else {
                        unsupported = false;
                    }
                    if (unsupported) {
                        Log.w("handoff-OneHopNFCShareManager", "current pc don't support screenShot");
                        oneHopNfcShareManager.mTransport.onFinish();
                    } else {
                        // The conflict dialog opens only when pcStatus is 2 and
                        // isTransferScenariosConflict returns false for this context.
                        if (pcStatus == 2 && !HandoffManager.getInstance().isTransferScenariosConflict(oneHopNfcShareManager.mContext)) {
                            DialogUtils.getInstance().startDialog(oneHopNfcShareManager.mContext, "showTransferScenariosConflictDialog");
                        }
                        // ensureStartEntry is called before mStartEntry is written. Ack 1 maps to
                        // transType 0 and ack 2 to 1; any other ack leaves transType unchanged.
                        oneHopNfcShareManager.ensureStartEntry();
                        if (serverAck == 1) {
                            oneHopNfcShareManager.mStartEntry.transType = 0;
                        } else if (serverAck == 2) {
                            oneHopNfcShareManager.mStartEntry.transType = 1;
                        }
                        // A width of -1 aborts: queued inputs are discarded, the share is
                        // finished, and aborted stays true, so no report fields or paths are set.
                        if (p2pState != -1) {
                            aborted = false;
                        } else {
                            Log.e("handoff-OneHopNFCShareManager", "nfcShare wifi p2p failed");
                            oneHopNfcShareManager.mFileInputs.clear();
                            oneHopNfcShareManager.mTransport.onFinish();
                        }
                        if (!aborted) {
                            // fileType 0 labels the report IMAGE and 1 labels it DOCUMENT; other
                            // types keep the previous businessType.
                            if (fileType == 0) {
                                oneHopNfcShareManager.mStartEntry.businessType = "IMAGE";
                            }
                            if (fileType == 1) {
                                oneHopNfcShareManager.mStartEntry.businessType = "DOCUMENT";
                            }
                            // Holds the single path recorded in the report. It stays null when no
                            // branch below fills it, for example when the ack is unknown.
                            String[] strArr = new String[1];
                            // Ack 1 sends only the last batch in mFileInputs, and the whole list
                            // is cleared afterward, so any earlier batches are discarded.
                            if (serverAck == 1) {
                                LogUtils.logInfo("handoff-OneHopNFCShareManager", "RecvInfoNotifcation , mFileTransportInputsList.size():" + oneHopNfcShareManager.mFileInputs.size());
                                if (oneHopNfcShareManager.mFileInputs.size() != 0) {
                                    FileInput[] transportInputArr = (FileInput[]) oneHopNfcShareManager.mFileInputs.get(oneHopNfcShareManager.mFileInputs.size() - 1);
                                    LogUtils.checkModuleLoggable("handoff-OneHopNFCShareManager");
                                    FileTransportManager fileTransportManager = FileTransportManager.getInstance();
                                    Handler handler2 = fileTransportManager.handler;
                                    // Without the transport handler the send is skipped, but the
                                    // thumbnail, animation and list clearing still happen.
                                    if (handler2 == null) {
                                        Log.e("HandoffFileTransportNew", "mFileTransportHandler is null");
                                    } else {
                                        // businessType 3 is written on the shared transport
                                        // manager before message 11 with the batch is posted to
                                        // its handler.
                                        fileTransportManager.businessType = 3;
                                        Message downloadMessage = handler2.obtainMessage(11, transportInputArr);
                                        fileTransportManager.handler.sendMessage(downloadMessage);
                                    }
                                    // The last batch is read again; its first path becomes the
                                    // report path, and images also get a thumbnail.
                                    FileInput[] transportInputArr2 = (FileInput[]) oneHopNfcShareManager.mFileInputs.get(oneHopNfcShareManager.mFileInputs.size() - 1);
                                    if (!(transportInputArr2 == null || transportInputArr2[0] == null)) {
                                        strArr[0] = transportInputArr2[0].path;
                                        if (fileType == 0) {
                                            Context context = oneHopNfcShareManager.mContext;
                                            String filePath = transportInputArr2[0].path;
                                            // Under the AnimationUtils2 class lock, any pending
                                            // clearTask is removed before the thumbnail task is
                                            // posted. Null input is only logged, and the task is
                                            // still posted.
                                            synchronized (AnimationUtils2.class) {
                                                if (filePath == null || context == null) {
                                                    StringBuilder sb2 = new StringBuilder();
                                                    sb2.append("PrepareAnimation Failed with input param is null! ");
                                                    sb2.append(context);
                                                    sb2.append(";filePath:");
                                                    sb2.append(filePath);
                                                    Log.e("anim-AnimationUtils", sb2.toString());
                                                }
                                                AnimationUtils2.handler.removeCallbacks(AnimationUtils2.clearTask);
                                                AnimationUtils2.handler.post(new FileThumbnailTask(context, filePath));
                                            }
                                        }
                                    }
                                    // Documents animate with the manager's stored bitmap rather
                                    // than a thumbnail built from the file.
                                    if (fileType == 1) {
                                        AnimationUtils2.startAnimation(oneHopNfcShareManager.mContext, oneHopNfcShareManager.mAnimBitmap);
                                    }
                                    oneHopNfcShareManager.mFileInputs.clear();
                                    LogUtils.checkModuleLoggable("handoff-OneHopNFCShareManager");
                                }
                            } else if (serverAck == 2) {
                                // For ack 2, P2P state 0 only starts the Wi-Fi P2P wait; no
                                // download is posted and the report path stays null.
                                if (p2pState == 0) {
                                    LogUtils.logInfo("handoff-OneHopNFCShareManager", "RecvInfoNotifcation , pc manual send to phone!");
                                    oneHopNfcShareManager.setWaitingWifiP2p();
                                } else if (nfcShareUri != null) {
                                    // Download type defaults to 8, which covers fileType 0 and any
                                    // unlisted type. fileTypes 1 and 2 use 10 and keep the PC's
                                    // progress string in mPcDocProgress when it is present.
                                    int inputType = 8;
                                    if (fileType != 0) {
                                        if (fileType == 1 || fileType == 2) {
                                            inputType = 10;
                                            if (fileProgress != null) {
                                                try {
                                                    oneHopNfcShareManager.mPcDocProgress = fileProgress;
                                                } catch (NumberFormatException e2) {
                                                    Log.e("handoff-OneHopNFCShareManager", TextHelper.startBuilder("RecvInfoNotifcation , NumberFormatException:").append(e2.getMessage()).toString());
                                                }
                                            }
                                        }
                                    }
                                    strArr[0] = nfcShareUri;
                                    LogUtils.logInfo("handoff-OneHopNFCShareManager", " filePath:" + nfcShareUri + "  fileType:" + inputType);
                                    LogUtils.logInfo("handoff-OneHopNFCShareManager", "+++recvNFCShareImage +++" + nfcShareUri + "  fileType:" + inputType);
                                    FileInput transportInput = new FileInput();
                                    transportInput.path = nfcShareUri;
                                    transportInput.type = inputType;
                                    transportInput.callback = oneHopNfcShareManager.new FileTransportListener();
                                    LogUtils.checkModuleLoggable("handoff-OneHopNFCShareManager");
                                    // The second argument 3 matches the businessType set on the
                                    // upload path above.
                                    FileTransportManager.getInstance().postDownloadRequest(transportInput, 3);
                                } else {
                                    Log.e("handoff-OneHopNFCShareManager", "RecvInfoNotifcation , nfcShareUri is null !");
                                    // A missing URI reports a transport error and ends the share,
                                    // but the report path below is still written, as null.
                                    oneHopNfcShareManager.mCallback.sendTransportError("nfcShareUri is null");
                                    oneHopNfcShareManager.mTransport.onFinish();
                                }
                            } else {
                                SinkLogHelper.logErrorWithCode("unknown nServerAck: ", serverAck, "handoff-OneHopNFCShareManager");
                            }
                            // Runs for every notification that was not aborted, unknown acks
                            // included. copyOf gives the report its own new one-element array.
                            FileTransReportEntry fileTransReportEntry = oneHopNfcShareManager.mStartEntry;
                            Objects.requireNonNull(fileTransReportEntry);
                            fileTransReportEntry.filePaths = (String[]) Arrays.copyOf(strArr, 1);
                        }
                    }
                }
            } else if (id == 2) {
                OneHopNfcShareManager oneHopNfcShareManager = this.manager;
                Message message = (Message) obj;
                Objects.requireNonNull(oneHopNfcShareManager);
                Object payload = message.obj;
                if (payload != null && (payload instanceof String)) {
                    int dataType = message.arg1;
                    String syncData = (String) payload;
                    // arg1 picks the payload kind: 1 describes a single file, 3 lists media paths,
                    // and other values are ignored.
                    if (dataType != 1) {
                        if (dataType == 3) {
                            LogUtils.checkModuleLoggable("handoff-OneHopNFCShareManager");
                            // Media data is accepted only while mIsCancelled is set, as dispatcher
                            // step 4 sets it before querying the front app.
                            if (oneHopNfcShareManager.mIsCancelled) {
                                LogUtils.checkModuleLoggable("handoff-OneHopNFCShareManager");
                                try {
                                    JSONObject jSONObject = new JSONObject(syncData);
                                    int mediaFileNum = jSONObject.getInt("handoff_media_file_num");
                                    LogUtils.checkModuleLoggable("handoff-OneHopNFCShareManager");
                                    // The count must lie in 1..500. For example, 0 or 501 clears
                                    // mIsCancelled and returns before any path is read.
                                    if (mediaFileNum < 1 || mediaFileNum > 500) {
                                        Log.e("handoff-OneHopNFCShareManager", "getFilesFromPathPara. mediaFileNum error,  mediaFileNum: " + mediaFileNum);
                                        oneHopNfcShareManager.mIsCancelled = false;
                                        return;
                                    }
                                    ArrayList arrayList = new ArrayList(0);
                                    String mediaFilePath = "";
                                    // Path keys are numbered from 1
                                    while (i3 < mediaFileNum) {
                                        i3++;
                                        mediaFilePath = jSONObject.getString("handoff_media_file_path" + i3);
                                        if (new File(mediaFilePath).exists()) {
                                            if (CommUtils.checkFilePath(mediaFilePath)) {
                                                arrayList.add(mediaFilePath);
                                            } else {
                                                Log.e("handoff-OneHopNFCShareManager", "getFilesFromPathPara mediaFilePath illegal,mediaFilePath:" + mediaFilePath);
                                            }
                                        } else {
                                            LogUtils.logInfo("handoff-OneHopNFCShareManager", "getFilesFromPathPara " + mediaFilePath + " is invalid !");
                                        }
                                    }
                                    // Example: with mediaFileNum 3 and one file missing, size is 2
                                    // and buildFileInputs receives the two remaining paths.
                                    int size = arrayList.size();
                                    FileInput[] buildFileInputs = oneHopNfcShareManager.buildFileInputs(size, arrayList);
                                    arrayList.clear();
                                    String fileNames = oneHopNfcShareManager.getFilesFromInputs(buildFileInputs);
                                    LogUtils.logInfo("handoff-OneHopNFCShareManager", "start sendNfcShareResult");
                                    oneHopNfcShareManager.setWaitingWifiP2p();
                                    // mediaFilePath holds the value of the last key read. If that
                                    // value is the literal text "null", a download status is sent
                                    // instead of queuing an upload.
                                    if ("null".equals(mediaFilePath)) {
                                        LogUtils.logInfo("handoff-OneHopNFCShareManager", "sendNfcShareResult: download");
                                        oneHopNfcShareManager.sendNfcShareStatus(2, 1, null, 0);
                                    } else if (size == 0 || buildFileInputs[0] == null) {
                                        Log.e("handoff-OneHopNFCShareManager", "getFilesFromPathPara. fileUploadInput is null !");
                                        oneHopNfcShareManager.mCallback.sendUiToast(oneHopNfcShareManager.mContext.getResources().getString(R.string.toast_galley_file_damage));
                                        oneHopNfcShareManager.resetWaitingFlags();
                                        Handler handler3 = oneHopNfcShareManager.mHandler;
                                        if (handler3 != null) {
                                            handler3.removeMessages(7);
                                        }
                                        oneHopNfcShareManager.mTransport.onFinish();
                                    } else {
                                        LogUtils.logInfo("handoff-OneHopNFCShareManager", "sendNfcShareResult: upload");
                                        // The batch is queued for the ack-1 upload in the
                                        // notification branch and announced to the peer with its
                                        // count and file names.
                                        oneHopNfcShareManager.mFileInputs.add(buildFileInputs);
                                        oneHopNfcShareManager.sendNfcShareStatus(1, size, fileNames, 0);
                                    }
                                } catch (JSONException unused) {
                                    Log.e("handoff-OneHopNFCShareManager", "sendUri2FileMoudle getFilesFromPathPara. exception occurred !");
                                }
                            } else {
                                Log.w("handoff-OneHopNFCShareManager", "+++ nfcShareSendMediaData:: invalid sync data");
                            }
                            // Reached after every gated or rejected attempt, including a JSON
                            // error, so each sync message consumes the flag.
                            oneHopNfcShareManager.mIsCancelled = false;
                        }
                    } else {
                        LogUtils.checkModuleLoggable("handoff-OneHopNFCShareManager");
                        // Document transfer requires byte 7 of mPreviewBytes to equal 1. A null
                        // array or one shorter than 8 bytes counts as unsupported; for example,
                        // length 8 with byte 7 set to 1 passes and length 7 fails.
                        if (oneHopNfcShareManager.mPreviewBytes == null || oneHopNfcShareManager.mPreviewBytes.length - 1 < 7 || oneHopNfcShareManager.mPreviewBytes[7] != 1) {
                            docSupported = false;
                        } else {
                            docSupported = true;
                        }
                        if (!docSupported) {
                            oneHopNfcShareManager.sendNfcShareStatus(2, 1, null, 0);
                            Log.w("handoff-OneHopNFCShareManager", "nfcShareSendFileData this pc version is not support nfc touch to transport document !");
                            oneHopNfcShareManager.mIsCancelled = false;
                        } else if (oneHopNfcShareManager.mIsCancelled || oneHopNfcShareManager.mIsWaitingSave) {
                            // Starts at 0 so parseWpsSaveStatus still receives a value when
                            // parsing fails before the status is read.
                            int saveStatus = 0;
                            try {
                                JSONObject jSONObject = new JSONObject(syncData);
                                int fileType = jSONObject.getInt("handoff_file_type");
                                saveStatus = jSONObject.getInt("handoff_file_save_status");
                                // Progress type is read only for fileType 1 and is parsed from a
                                // string. A non-numeric value throws NumberFormatException, which
                                // is caught below, and no WPS file is stored.
                                if (fileType == 1) {
                                    if (jSONObject.has("handoff_file_progress_type")) {
                                        progressType = Integer.parseInt(jSONObject.getString("handoff_file_progress_type"));
                                    } else {
                                        LogUtils.logInfo("handoff-OneHopNFCShareManager", "sendUriDocMoudle HANDOFF_FILE_PROGRESS_TYPE is not exits !");
                                        progressType = 0;
                                    }
                                } else {
                                    progressType = 0;
                                }
                                // A missing progress value defaults to the string "1".
                                if (jSONObject.has("handoff_file_progress")) {
                                    progress = jSONObject.getString("handoff_file_progress");
                                } else {
                                    LogUtils.logInfo("handoff-OneHopNFCShareManager", "sendUriDocMoudle HANDOFF_FILE_PROGRESS is not exits !");
                                    progress = "1";
                                }
                                String filePath = jSONObject.getString("handoff_file_path");
                                // An empty path, or one failing checkFilePath, passes null to
                                // setWpsShareFile instead of building a WpsShareFile.
                                if (filePath == null || "".equals(filePath)) {
                                    oneHopNfcShareManager.setWpsShareFile(null);
                                } else if (CommUtils.checkFilePath(filePath)) {
                                    oneHopNfcShareManager.setWpsShareFile(new WpsShareFile(filePath, progressType, progress, fileType, saveStatus));
                                } else {
                                    Log.e("handoff-OneHopNFCShareManager", "sendUriDocMoudle file path is illegal,filePath:" + filePath);
                                    oneHopNfcShareManager.setWpsShareFile(null);
                                }
                            } catch (JSONException | NumberFormatException e3) {
                                Log.e("handoff-OneHopNFCShareManager", "sendUriDocMoudle Exception :" + e3.getMessage());
                            } catch (Throwable th) {
                                oneHopNfcShareManager.parseWpsSaveStatus(saveStatus);
                                throw th;
                            }
                            oneHopNfcShareManager.parseWpsSaveStatus(saveStatus);
                            oneHopNfcShareManager.mIsCancelled = false;
                        } else {
                            Log.w("handoff-OneHopNFCShareManager", "+++ nfcShareSendFileData:: invalid sync data +++");
                        }
                    }
                }
            } else {
                OneHopNfcShareManager oneHopNfcShareManager = this.manager;
                Message message = (Message) obj;
                Objects.requireNonNull(oneHopNfcShareManager);
                Object payload = message.obj;
                if (payload != null && (payload instanceof AckResponse)) {
                    AckResponse ackResponse = (AckResponse) payload;
                    LogUtils.logInfo("handoff-OneHopNFCShareManager", "handleMessage: MESSAGE_RECV_NFCSHARE_NOTIFICATION");
                    int code = ackResponse.code;
                    int value = ackResponse.value;
                    LogUtils.checkModuleLoggable("handoff-OneHopNFCShareManager");
                    // The ack's code and value are passed unchanged to the callback's
                    // server-cancel handler.
                    oneHopNfcShareManager.mCallback.recvServerCancel(code, value);
                }
            }
        } catch (Throwable th) {
            throw th;
        }
    }

    public ShareMessageHandler(OneHopNfcShareManager oneHopNfcShareManager, int id) {
        this.id = id;
        this.manager = oneHopNfcShareManager;
    }
}
