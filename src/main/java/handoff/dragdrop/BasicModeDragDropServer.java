/*
 * Dispatches items arriving on the basic-mode channel by their tag to the DragDropBasicBusiness
 * held by DragDropService. Each branch does nothing when that business is null or the item is not
 * the expected message class. Tag 1027 carries session info whose code selects a step: 0 announces
 * a file name and count through the business handler, 1 deletes listed files from the cache
 * directory, 2 ends the file list, and 4 flags restricted files. Tags 1539, 1795 and 2307 route to
 * handleNoSpace, to cancellation with a user-cancel report, and to onDragAbort.
 */
package handoff.dragdrop;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.handoff.channel.ModelChannel;
import app.handoff.message.EmptyMessage;
import app.handoff.message.LongMessage;
import app.handoff.message.SessionInfoMessage;
import app.handoff.message.SingleIntMessage;
import app.handoff2.FileNameUtils;
import app.handoff2.TextHelper;
import app.metrics.DragDropReportManager;
import app.tlv.TlvItem;
import com.huawei.pcassistant.service.sink.OnehopSdkServiceMessage;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import util.LogUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础模式拖拽服务端
 */
public final class BasicModeDragDropServer implements ModelChannel.Receiver {

    /**
     * Set by the constructor and nulled by BasicModeDragDropMgr when this server is replaced; the
     * manager synchronizes on this server while reading or clearing it.
     */
    public ModelChannel channel;

    public BasicModeDragDropServer(ModelChannel channel) {
        this.channel = channel;
    }

    /**
     * 处理通道收到的消息
     */
    @Override
    public final void onDataReceived(final TlvItem msg) {
        // The tag selects the branch; the instanceof checks inside each case ignore an item whose
        // tag and class disagree.
        int id = msg.getTag();
        LogUtils.logInfo("handoff-BasicModeDragDropServer"
                , "BasicModeDragDropServer get data. msg: " + msg + " id: " + id);

        switch (id) {
            case 1027: {
                if (msg instanceof SessionInfoMessage) {
                    SessionInfoMessage fileMsg = (SessionInfoMessage) msg;
                    DragDropBasicBusiness business = DragDropService.Holder.instance.basicBusiness;
                    if (business != null) {
                        // While a transfer is running, any session-info message is refused: the
                        // remote is sent release commands 0 and 2, and the message's code is never
                        // examined.
                        if (!business.mIdle) {
                            Log.w("handoff-DragDropBasicModeBusiness",
                                    "handleBasicModeDragFilePcToHosDeviceCmd is transfering, release remote and return!");
                            business.sendReleasedCmd(0);
                            business.sendReleasedCmd(2);
                        } else {
                            int type = fileMsg.code;
                            TextHelper.logDebugStringInt("handleBasicModeDragFilePcToHosDeviceCmd : ", type,
                                    "handoff-DragDropBasicModeBusiness");
                            if (type == 0) {
                                // The count is stored on the business and echoed in the JSON; for
                                // example name "a.txt" with count 3 yields notifyFileType 0,
                                // fileName "a.txt", fileCount 3.
                                business.mFileCount = fileMsg.count;
                                try {
                                    JSONObject object = new JSONObject();
                                    object.put("notifyFileType", 0);
                                    object.put("fileName", fileMsg.name);
                                    object.put("fileCount", business.mFileCount);
                                    Handler handler = business.mHandler;
                                    // Without a handler the JSON is built but never delivered.
                                    if (handler != null) {
                                        handler.sendMessage(handler.obtainMessage(
                                                OnehopSdkServiceMessage.MESSAGE_NOTIFY_AA_DRAG_DROP_DATA.getMsgCode(),
                                                object.toString()));
                                    }
                                } catch (JSONException e) {
                                    Log.e("handoff-DragDropBasicModeBusiness",
                                            "handleBasicModeDragFilePcToHosDeviceCmd parse json fail!");
                                }
                            } else if (type == 1) {
                                String fileNames = fileMsg.name;
                                if (TextUtils.isEmpty(fileNames)) {
                                    Log.w("handoff-DragDropBasicModeBusiness", "fileNames is empty");
                                } else {
                                    // Names arrive in one string separated by '|'; "a.txt|b.png"
                                    // becomes two names, each checked and deleted on its own, so a
                                    // bad name does not stop the rest.
                                    for (String name : fileNames.split("\\|")) {
                                        // An empty result from blockBigFileName is treated as
                                        // invalid and logged instead of deleted.
                                        String fileName = FileNameUtils.blockBigFileName(name);
                                        if (business.cacheDir != null && !TextUtils.isEmpty(fileName)) {
                                            File file = new File(SinkLogHelper.appendTwoStrings(new StringBuilder(),
                                                    business.cacheDir, fileName));
                                            // 只删除缓存目录内的文件
                                            boolean inCacheDir;
                                            try {
                                                // The canonical path resolves ".." and links, so a
                                                // name like "../x" lands outside cacheDir and fails
                                                // the prefix test; an IOException counts as outside.
                                                inCacheDir = file.getCanonicalPath().startsWith(business.cacheDir);
                                            } catch (IOException e) {
                                                Log.e("handoff-DragDropBasicModeBusiness",
                                                        "deleteFileIfExists IOException");
                                                inCacheDir = false;
                                            }
                                            // Deletion needs an existing regular file inside the
                                            // cache directory; missing files and directories are
                                            // skipped silently, and only a failed delete is
                                            // logged.
                                            if (file.exists() && file.isFile() && inCacheDir && !file.delete()) {
                                                Log.e("handoff-DragDropBasicModeBusiness",
                                                        "[deleteFileIfExists]failed to delete file!");
                                            }
                                        } else {
                                            Log.e("handoff-DragDropBasicModeBusiness",
                                                    "mCacheDir or fileName is not valid");
                                        }
                                    }
                                }
                            } else if (type == 2) {
                                // Code 2 passes the whole message to the business to close out the
                                // list.
                                business.handleFileListEnd(fileMsg);
                            } else if (type == 4) {
                                // Type 4: the peer's drag held restricted files, which are
                                // reported once.
                                business.hasRestrictedFile = true;
                                business.notifyRestrictedFiles();
                            } else {
                                // Any other code, including 3, is only logged.
                                TextHelper.logDebugStringInt("invalid drag drop type : ", type,
                                        "handoff-DragDropBasicModeBusiness");
                            }
                        }
                    }
                }
                break;
            }
            case 1539: {
                if (msg instanceof LongMessage) {
                    DragDropBasicBusiness business = DragDropService.Holder.instance.basicBusiness;
                    if (business != null) {
                        // Tag 1539 expects a LongMessage, which is handed whole to handleNoSpace.
                        business.handleNoSpace((LongMessage) msg);
                    }
                }
                break;
            }
            case 1795: {
                if (msg instanceof SingleIntMessage) {
                    SingleIntMessage cancelMsg = (SingleIntMessage) msg;
                    DragDropBasicBusiness business = DragDropService.Holder.instance.basicBusiness;
                    if (business != null) {
                        // The cancel reason is only logged; it does not change what follows.
                        LogUtils.logInfo("handoff-DragDropBasicModeBusiness",
                                "handleBasicModeDragCancelTransferPcToHosDeviceCmd reason : " + cancelMsg.value);
                        // The report is built before stopTransferService and releaseSession run,
                        // so createFileStatusInfo reads the business before those two calls.
                        DragDropReportManager.getInstance().reportDragDropData(
                                business.createFileStatusInfo(business.mIsDragToPc, "user-cancel"));
                        business.stopTransferService();
                        business.releaseSession();
                    }
                }
                break;
            }
            case 2307: {
                if (msg instanceof EmptyMessage) {
                    DragDropBasicBusiness business = DragDropService.Holder.instance.basicBusiness;
                    if (business != null) {
                        // Tag 2307 carries no payload; its arrival alone triggers onDragAbort.
                        business.onDragAbort();
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
