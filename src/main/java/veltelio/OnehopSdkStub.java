/*
 * Serves the assistant interface over Android Binder. It checks each call's interface token, reads
 * the call's arguments from the Parcel, and hands them to process-wide singletons: the session
 * callback slot, a numbered handler table, the outgoing byte channels and the drag-and-drop
 * service. Calls 1 and 2 set and clear OnehopAssistantService.sCurrentSession, call 3 routes a
 * string to a handler, call 4 forwards bytes to the peer, and call 5 turns a command number plus
 * JSON text into drag-and-drop actions. Every handler reads all of its arguments before it checks
 * permission, so the Parcel is fully consumed even when the call is ignored.
 */
package veltelio;

import app.handoff2.TextHelper;

import android.content.ClipData;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.handoff14.ChannelServiceManager;
import app.handoff14.PayloadConsumer;
import app.handoff14.TransparentTransmissionManager;
import app.metrics.DragDropReportEntry;
import app.metrics.DragDropReportManager;

import com.huawei.pcassistant.adapter.connection.BusinessParallelManager;
import com.huawei.pcassistant.adapter.connection.SuspendTaskObject;
import com.huawei.pcassistant.adapter.sinkadapter.connection.HandoffSinkConnManager;
import com.huawei.pcassistant.service.sink.OnehopAssistantService;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import handoff8.SessionTimer;

import handoff.dragdrop.DragDropBasicBusiness;
import handoff.dragdrop.DragDropCastMode;
import handoff.dragdrop.DragDropService;

import handoff.window.WindowHelper;

import java.util.Optional;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtils;

/**
 * Server side of the assistant interface. Every call handler casts this to
 * OnehopAssistantService.OnehopBinder, so only that subclass can serve calls 1 to 5. Every
 * handled call returns normally, even when permission is missing or the input is bad, so the
 * caller cannot tell whether the call took effect.
 */
public abstract class OnehopSdkStub extends Binder implements IInterface {

    /**
     * Same value as IBinder.INTERFACE_TRANSACTION, the platform's code for asking a binder which
     * interface it implements. It lies outside the FIRST_CALL to LAST_CALL range, so no token
     * check runs for it.
     */
    private static final int INTERFACE_TRANSACTION = 0x5f4e5446;
    /**
     * Token that a proxy must write first into every call's Parcel. It is also returned to
     * interface queries.
     */
    private static final String DESCRIPTOR = "com.huawei.onehopassistantsdk.IOnehopAssistantInterface";
    private static final String LOG_TAG = "HANDoff-OnehopSdkService";

    /**
     * attachInterface lets queryLocalInterface hand back this object to callers in the same
     * process, so they skip Parcel marshalling.
     */
    public OnehopSdkStub() {
        this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * The stub is its own binder, so the IInterface and IBinder views are the same object.
     */
    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only user call codes carry the interface token. If the token does not match DESCRIPTOR,
        // enforceInterface throws before any argument is read.
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
        }
        switch (code) {
            case INTERFACE_TRANSACTION -> {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // register callback
            case 1 -> {
                // Read before the permission check, so a refused call still consumes its argument.
                var callback = IOnehopCallback2.CallbackStub.asInterface(data.readStrongBinder());
                if (!((OnehopAssistantService.OnehopBinder) this).hasPermission()) {
                    Log.e(LOG_TAG, "registerCallback has no permission");
                } else if (callback != null) {
                    LogUtils.logInfo(LOG_TAG, "register Callback success");
                    // sCurrentSession is a single static slot, so a later registration silently
                    // replaces an earlier one.
                    OnehopAssistantService.sCurrentSession = callback;
                    BusinessParallelManager.InstanceHolder.INSTANCE.notifyTaskNodeState(SuspendTaskObject.TaskNode.STRAT_AA, true);
                    SessionTimer timer = SessionTimer.InstanceHolder.INSTANCE;
                    // 0 means unset, so only the first registration records the time the
                    // service was ready for the session.
                    if (timer.aaEndTime == 0L) {
                        timer.aaEndTime = SystemClock.elapsedRealtime();
                    }
                }
                // Writing the no-exception header lets the proxy's exception check pass. The
                // caller sees success whether or not registration happened.
                reply.writeNoException();
                return true;
            }
            // unregister callback
            case 2 -> {
                var callback = IOnehopCallback2.CallbackStub.asInterface(data.readStrongBinder());
                // The passed callback only has to be non-null. The stored session is cleared
                // without comparing it to the one that was registered.
                if (((OnehopAssistantService.OnehopBinder) this).hasPermission() && callback != null) {
                    OnehopAssistantService.sCurrentSession = null;
                    BusinessParallelManager.InstanceHolder.INSTANCE.notifyTaskNodeState(SuspendTaskObject.TaskNode.STRAT_AA, false);
                }
                reply.writeNoException();
                return true;
            }
            // dispatch a message to its registered handler
            case 3 -> {
                // Arguments are read in the order the proxy writes them: a message number, then
                // its string payload.
                var dataNum = data.readInt();
                var dataAbc = data.readString();
                var binder = (OnehopAssistantService.OnehopBinder) this;
                if (binder.hasPermission()) {
                    // Handlers are looked up by the message number. An unregistered number only
                    // logs a warning, and the payload is dropped.
                    Consumer<String> handler = binder.handlers.get(dataNum);
                    if (handler == null) {
                        String message = TextHelper.concatStringInt("Unknown Message ", dataNum);
                        Log.w(LOG_TAG, message);
                    } else {
                        handler.accept(dataAbc);
                    }
                }
                reply.writeNoException();
                return true;
            }
            // async send request to remote
            case 4 -> {
                // createByteArray yields null when the writer sent a null array. Both null and
                // zero-length input end in the error log below.
                byte[] message = data.createByteArray();
                if (((OnehopAssistantService.OnehopBinder) this).hasPermission()) {
                    if (message != null && message.length != 0) {
                        // The connection manager's mode picks the route: the bulk channel sends
                        // through the transmission server, otherwise the bytes go to the current
                        // channel service.
                        var bulkChannelEnabled = HandoffSinkConnManager.getInstance().bulkChannelMode;
                        SinkLogHelper.logStringAndFlag("asyncSendRequestToRemote isUsingBulkCmdChannel : ", bulkChannelEnabled, LOG_TAG);
                        if (bulkChannelEnabled) {
                            var hwServer = TransparentTransmissionManager.server;
                            // If the transmission server is not set up yet, the bytes are dropped
                            // and only an info line is logged.
                            if (hwServer == null) {
                                LogUtils.logInfo(TransparentTransmissionManager.TAG, "asyncSendToRemote  transmissionServer is null");
                            } else {
                                hwServer.sendBytes(message);
                            }
                        } else {
                            // If no channel is current, the Optional is empty, the consumer never
                            // runs, and nothing is sent or logged.
                            Optional.ofNullable(ChannelServiceManager.SingletonHolder.INSTANCE.currentChannel).ifPresent(new PayloadConsumer(message, 0));
                        }
                    } else {
                        Log.e(LOG_TAG, "asyncSendRequestToRemote message is null");
                    }
                }
                reply.writeNoException();
                return true;
            }
            // send clip data
            case 5 -> {
                var command = data.readInt();
                var cmdData = data.readString();
                // A non-zero int flag says a ClipData follows in the Parcel. A zero flag means no
                // clip, and the command handlers then receive null.
                ClipData clipData = data.readInt() != 0 ? ClipData.CREATOR.createFromParcel(data) : null;
                var binder = (OnehopAssistantService.OnehopBinder) this;
                // All three arguments are already consumed here, so the early return leaves
                // nothing unread.
                if (!binder.hasPermission()) {
                    Log.e(LOG_TAG, "sendClipData has no permission");
                    reply.writeNoException();
                    return true;
                }

                // Arrow cases do not fall through: each command runs only its own block. Unknown
                // commands reach the empty default and still reply normally.
                switch (command) {
                    // basic mode drag file
                    case 51 -> {
                        DragDropService dragDropService = DragDropService.Holder.instance;
                        if (dragDropService.basicBusiness == null) {
                            Log.e("handoff-DragDropService", "handleBasicModeDragFile mDragDropBasicModeBusiness is null");
                        } else {
                            LogUtils.logInfo("handoff-DragDropService", "handleBasicModeDragFile");
                            try {
                                JSONObject object = new JSONObject(cmdData);
                                // sendFileType 0 starts a drag: for example
                                // {"sendFileType":0,"dragHash":12,"bitmap":"..."} sets
                                // mDragSessionId to 12 and stores the clip before onDragFileStart.
                                // Any other value reads the peer fields instead and starts the
                                // transfer.
                                if (object.getInt("sendFileType") == 0) {
                                    int dragHash = object.getInt("dragHash");
                                    String bitmap = object.getString("bitmap");
                                    DragDropBasicBusiness business = dragDropService.basicBusiness;
                                    LogUtils.logInfo("handoff-DragDropBasicModeBusiness",
                                            "hashCode: " + dragHash + " data: " + clipData);
                                    // The session id and clip are stored before onDragFileStart,
                                    // so the started drag can use them.
                                    business.mDragSessionId = dragHash;
                                    business.mClipData = clipData;
                                    dragDropService.basicBusiness.onDragFileStart(bitmap);
                                } else {
                                    int deviceType = object.getInt("deviceType");
                                    boolean isThreeDeviceDrag = object.getBoolean("isThreeDeviceDrag");
                                    String dropPackageName = object.getString("dropPackageName");
                                    // Peer info is set before transferToPeer. A missing key throws
                                    // before either call, so nothing changes.
                                    dragDropService.basicBusiness.setPeerInfo(deviceType, isThreeDeviceDrag, dropPackageName);
                                    dragDropService.basicBusiness.transferToPeer();
                                }
                            } catch (JSONException e) {
                                Log.e("handoff-DragDropService", "handleBasicModeDragFile parse json fail!");
                            }
                        }
                    }
                    // drag file from pad to phone
                    case 163 -> {
                        LogUtils.logInfo(LOG_TAG, "drag file from pad to phone");
                        try {
                            // A missing x or y makes getInt throw JSONException. The catch only
                            // logs, and no file list is sent.
                            JSONObject object = new JSONObject(cmdData);
                            int x = object.getInt("x");
                            int y = object.getInt("y");
                            DragDropService.Holder.instance.sendFileList(x, y, clipData);
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "sendDragFile parse json fail!");
                        }
                    }
                    case 180 -> {
                        // The flag is set only when cast mode is active. With no cast business the
                        // command does nothing.
                        DragDropCastMode castMode = DragDropService.Holder.instance.castBusiness;
                        if (castMode != null) {
                            castMode.mIsTransFerStart = true;
                        }
                    }
                    // text drag report
                    case 247 -> {
                        // The drop package is recorded even when no clip arrives. The text length
                        // is reported only for a non-empty first item.
                        DragDropReportManager.getInstance().setDropPackage(cmdData);
                        if (clipData != null && clipData.getItemAt(0) != null) {
                            CharSequence text = clipData.getItemAt(0).getText();
                            if (!TextUtils.isEmpty(text)) {
                                DragDropReportManager.getInstance().setTransferTextMsg(text.length());
                                DragDropReportManager.getInstance().reportCastData("text", 1);
                            }
                        }
                    }
                    case 53 -> {
                        LogUtils.logInfo(LOG_TAG, "onBasicModePadDragReleased");
                        try {
                            JSONObject object = new JSONObject(cmdData);
                            int x = object.getInt("x");
                            int y = object.getInt("y");
                            int displayId = object.getInt("displayId");
                            int scene = object.getInt("scene");
                            DragDropService dragDropService = DragDropService.Holder.instance;
                            // All four values are read before this point, so bad JSON leaves the
                            // session state unchanged.
                            dragDropService.setSessionState(scene);
                            DragDropBasicBusiness business = dragDropService.basicBusiness;
                            if (business != null) {
                                LogUtils.logInfo("handoff-DragDropBasicModeBusiness", "setDragReleasedPoint");
                                // The package under the release point is stored as the peer
                                // package. When no package is found there, the empty string is
                                // stored instead of null.
                                if ((business.mPeerPackageName = WindowHelper.getPackageNameAtPoint(x, y, displayId)) == null) {
                                    LogUtils.logInfo("handoff-DragDropBasicModeBusiness",
                                            "setDragReleasedPoint mCurrentPackName is null");
                                    business.mPeerPackageName = "";
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "onBasicModePadDragReleased parse json fail!");
                        }
                    }
                    case 54 -> {
                        LogUtils.logInfo(LOG_TAG, "onBasicModePcDragReleased");
                        try {
                            JSONObject object = new JSONObject(cmdData);
                            int scene = object.getInt("scene");
                            DragDropService dragDropService = DragDropService.Holder.instance;
                            // setSessionState runs before the transfer keys are read. If, say,
                            // deviceId is then missing, the scene is already applied when the
                            // JSONException is caught.
                            dragDropService.setSessionState(scene);
                            // The sessionName key picks the form. With it, the session name,
                            // device id and buffer size are saved with -1 as the last value.
                            // Without it, {"scene":2,"port":8000} saves ("", "", -1, 8000).
                            if (object.has("sessionName")) {
                                dragDropService.saveTransferParams(object.getString("sessionName"),
                                        object.getString("deviceId"), object.getInt("bufferSize"), -1);
                            } else {
                                dragDropService.saveTransferParams("", "", -1, object.getInt("port"));
                            }
                            DragDropBasicBusiness business = dragDropService.basicBusiness;
                            if (business != null) {
                                business.transferToPeer();
                            }
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "onBasicModePcDragReleased parse json fail!");
                        }
                    }
                    case 57 -> {
                        // The raw command text is used as the drag package name, without JSON
                        // parsing.
                        DragDropService.Holder.instance.setDragPackageName(cmdData);
                    }
                    case 58 -> {
                        LogUtils.logInfo(LOG_TAG, "onBasicModeDragTextBigDataReport");
                        try {
                            JSONObject object = new JSONObject(cmdData);
                            int deviceType = object.getInt("deviceType");
                            boolean isThreeDeviceDrag = object.getBoolean("isThreeDeviceDrag");
                            int scene = object.getInt("scene");
                            String dragPackageName = object.getString("dragPackageName");
                            String dropPackageName = object.getString("dropPackageName");
                            int textLength = object.getInt("textLength");
                            boolean isDragReceiver = object.getBoolean("isDragReceiver");
                            DragDropService dragDropService = DragDropService.Holder.instance;
                            // Session state and drag package name are updated even when
                            // basicBusiness is null. Only the peer info and the report need it.
                            dragDropService.setSessionState(scene);
                            dragDropService.setDragPackageName(dragPackageName);
                            DragDropBasicBusiness business = dragDropService.basicBusiness;
                            if (business != null) {
                                business.setPeerInfo(deviceType, isThreeDeviceDrag, dropPackageName);
                            }
                            DragDropBasicBusiness reportBusiness = dragDropService.basicBusiness;
                            if (reportBusiness != null) {
                                DragDropReportManager reportManager = DragDropReportManager.getInstance();
                                // The int length is widened to long for the report API. For
                                // example, textLength 42 becomes 42 bytes of transferred text and
                                // the entry's total size.
                                long length = textLength;
                                reportManager.setTransferTextMsg(length);
                                DragDropReportManager entryReportManager = DragDropReportManager.getInstance();
                                // A text drag is reported with zero files, zero duration and
                                // result "success", whatever the receiver flag.
                                DragDropReportEntry entry = reportBusiness.createStatusInfo(isDragReceiver);
                                entry.dragType = "text";
                                entry.dragFileCount = 0;
                                entry.dragTotalSize = length;
                                entry.dragDuration = 0L;
                                entry.result = "success";
                                entryReportManager.reportDragDropData(entry);
                            }
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "onBasicModeDragTextBigDataReport parse json fail!");
                        }
                    }
                    case 175 -> {
                        try {
                            // Expects {"cmdCode":n,"content":"..."}. Both are passed unchanged to
                            // sendDragData.
                            JSONObject object = new JSONObject(cmdData);
                            int cmdCode = object.getInt("cmdCode");
                            String content = object.getString("content");
                            DragDropService.Holder.instance.sendDragData(cmdCode, content);
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "sendDragToServer parse json fail!");
                        }
                    }
                    // drag file from phone to pad
                    case 176 -> {
                        LogUtils.logInfo(LOG_TAG, "drag file from phone to pad");
                        try {
                            JSONObject object = new JSONObject(cmdData);
                            int x = object.getInt("x");
                            int y = object.getInt("y");
                            int displayId = object.getInt("displayId");
                            // Unlike command 163, this path carries a display id and passes no
                            // clip data.
                            DragDropService.Holder.instance.prepareAndReceiveFiles(x, y, displayId);
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "sendDragFile parse json fail!");
                        }
                    }
                    default -> {
                    }
                }
                // Every command, known or not and parsed or not, reaches this success reply.
                reply.writeNoException();
                return true;
            }
            default -> {
                // Codes this stub does not handle go to the platform Binder, which answers its own
                // system codes and returns false for the rest.
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
