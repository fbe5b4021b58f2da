/*
 * Gives a permitted client a binder to register a callback and exchange strings, bundles and files
 * with the peer device. Each binder method checks the caller's permission, then either posts to
 * the service's own VelteLioHandler, which runs on a dedicated HandlerThread, or sends JSON to the
 * sink manager's handler for the peer. VelteLioHandler turns msg.what into a
 * VelteLioServiceMessage constant whose process() does the work. The static callback and
 * pendingFileUris are the state those constants share: message 5 sets or clears the callback, and
 * messages 1, 2 and 4 deliver to it. Creating the service publishes its handler to
 * VelteLioSourceManager; destroying it clears pending URIs, quits the handler's looper and, on a
 * PAD, deletes the cached config files.
 */
package com.huawei.pcassistant.adapter.veltelio;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

import app.handoff16.HandoffUtils;
import veltelio.VelteLioCallback;
import veltelio.OnehopVelteLioStub;
import handoff.sink2.HandoffSinkManager;
import app.handoff2.TextHelper;
import util.CommUtils;
import util.LogUtils;

public class VelteLioService extends Service {
    private static final String TAG = "Handoff-mw-VelteLioService";

    /**
     * Keyed by msg_type; each list collects the URIs of one received batch until the callback gets
     * them, after which the entry is removed. onDestroy clears it from the main thread while the
     * handler thread fills it.
     */
    public static ConcurrentHashMap<Integer, List<Uri>> pendingFileUris = new ConcurrentHashMap<>();

    /**
     * Static so the enum constants, which have no service instance, can reach it; while it is
     * null, messages 1, 2 and 3 return early and message 4 builds the files but sends nothing.
     */
    public static VelteLioCallback callback;

    /**
     * Created in onCreate; binder methods check it for null before posting.
     */
    public VelteLioHandler handler;

    @Override
    public final IBinder onBind(Intent intent) {
        LogUtils.logInfo(TAG, "magic window service onbind method enter...");
        return new VelteLioBinder();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        LogUtils.logInfo(TAG, "magic window service onCreate...");
        // The binder's permission check reads this field, so binder calls made outside the span
        // from onCreate to onDestroy return early.
        context = this;
        HandlerThread handlerThread = new HandlerThread("VelteLioServiceHandlerThread");
        handlerThread.start();
        handler = new VelteLioHandler(handlerThread.getLooper());
        VelteLioSourceManager.getInstance().serviceHandler = handler;
        HandoffSinkManager.getInstance();
    }

    @Override
    public final void onDestroy() {
        // Cleared first, so binder calls that arrive during teardown already fail the permission
        // check.
        context = null;
        if (pendingFileUris != null) {
            pendingFileUris.clear();
        }
        if (handler != null && handler.getLooper() != null) {
            // quitSafely lets messages already due run, drops later ones, and ends the handler
            // thread.
            handler.getLooper().quitSafely();
        }
        // 在服务被杀之前清理掉缓存的配置文件
        if ("PAD".equals(CommUtils.getDeviceType())) {
            clearCacheConfigFiles();
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Set to this service in onCreate and to null in onDestroy; the inner binder reads it for the
     * permission check and the package manager.
     */
    public VelteLioService context;

    /**
     * The same six names are recreated empty by makeConfigFiles and deleted by
     * clearCacheConfigFiles, both in the application cache directory; Arrays.asList gives a
     * fixed-size list.
     */
    public static final List<String> configFileNames = Arrays.asList("velteLioFeature_magic_window_application_list.xml",
        "velteLioFeature_multiscreen_projection_limit.xml",
        "magic_window_application_list.xml", "magic_window_system_config.xml",
        "magic_window_setting_config.xml", "magic_window_setting_config-backup.xml");


    /**
     * Missing files are skipped and each delete result is logged; nothing is deleted when no
     * current application is available.
     */
    private void clearCacheConfigFiles() {
        Context application = HandoffUtils.getCurrentApplication();
        if (application == null) {
            Log.e(TAG, "application is null");
            return;
        }
        String path = application.getCacheDir().toString() + File.separator;
        for (String name : configFileNames) {
            File file = new File(SinkLogHelper.concatStrings(path, name));
            if (file.exists()) {
                boolean ret = file.delete();
                SinkLogHelper.logStringAndFlag("clearCacheConfigFiles delete result: ", ret, TAG);
            }
        }
        LogUtils.logInfo(TAG, "clearCacheConfigFiles success");
    }

    public final class VelteLioBinder extends OnehopVelteLioStub {
        public final boolean hasVelteLioPermission() {
            // Returns false when the service is not created or the caller lacks the permission;
            // every binder method below stops on false without telling the caller.
            Context serviceContext = context;
            if (serviceContext == null) {
                Log.e(TAG, "mContext is null!");
                return false;
            }
            if (serviceContext.checkCallingPermission("com.huawei.pcassistant.permisssion.MAGIC_WINDOW_SERVICE")
                != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG,
                    "permission is not allowed. require permission: com.huawei.pcassistant.permisssion.MAGIC_WINDOW_SERVICE");
                return false;
            }
            return true;
        }

        /**
         * Message 5 hands the callback to the service handler. On the source side the sink is
         * then told that magic window registered (SourceHandler message 5, sent as 1002).
         */
        public final void registerCallback(VelteLioCallback velteLioCallback) {
            if (!hasVelteLioPermission()) {
                return;
            }
            // The first package of the calling uid becomes the package that getConfigFileUri
            // grants URI access to; a uid with no packages leaves the previous name in place.
            String[] packages = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
            if (packages != null && packages.length > 0) {
                VelteLioConstants.MAGIC_WINDOW_PACKAGE_NAME = packages[0];
            }
            LogUtils.logInfo(TAG, "registerCallback");
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(
                        VelteLioServiceMessage.MESSAGE_MW_SET_ONEHOP_CALLBACK.getMsgCode(), velteLioCallback));
            }
            Handler sourceHandler = VelteLioSourceManager.getInstance().handler;
            if (sourceHandler != null) {
                sourceHandler.sendEmptyMessage(5);
            }
        }

        public final void unRegisterCallback(VelteLioCallback velteLioCallback) {
            if (!hasVelteLioPermission()) {
                return;
            }
            LogUtils.logInfo(TAG, "unRegisterCallback");
            if (handler != null) {
                // A null callback in message 5 also clears every pending file list.
                handler.sendMessage(handler.obtainMessage(
                        VelteLioServiceMessage.MESSAGE_MW_SET_ONEHOP_CALLBACK.getMsgCode(), null));
            }
        }

        /**
         * Sent to the peer as {"msg_type", "msg_content"} through the sink manager (message 2).
         */
        public final void sendDeviceMsg(String content, int msgType) {
            if (!hasVelteLioPermission()) {
                return;
            }
            Handler sinkHandler = HandoffSinkManager.getInstance().handler;
            if (sinkHandler == null) {
                Log.e(TAG, "sendDeviceMsg, sink handler is null");
                return;
            }
            // The string goes to the peer unchanged inside msg_content; a JSON error drops the
            // message.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msg_type", msgType);
                jsonObject.put("msg_content", content);
            } catch (JSONException e) {
                Log.e(TAG, "sendDeviceMsg json put error");
                return;
            }
            sinkHandler.sendMessage(sinkHandler.obtainMessage(2, jsonObject.toString()));
        }

        public final void sendBundle(Bundle bundle) {
            if (!hasVelteLioPermission()) {
                return;
            }
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(
                        VelteLioServiceMessage.MESSAGE_MW_RECEIVE_BUNDLE.getMsgCode(), bundle));
            }
        }

        /**
         * The files wait in VelteLioFileTransfer; the peer is asked (1004 with the msg_type) to
         * open the receive side, and its answer starts the transfer.
         */
        public final void sendFileMsg(int msgType, List<Uri> uris) {
            if (!hasVelteLioPermission()) {
                return;
            }
            // Each call overwrites the singleton's stored list and type, so only the latest
            // request's files wait; they are stored even when the sink handler is missing and no
            // request goes out.
            VelteLioFileTransfer fileTransfer = VelteLioFileTransfer.getInstance();
            fileTransfer.fileUris = uris;
            fileTransfer.msgType = msgType;
            Handler sinkHandler = HandoffSinkManager.getInstance().handler;
            if (sinkHandler == null) {
                Log.e(TAG, "sendFileMsg, sink handler is null");
                return;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msg_type", msgType);
            } catch (JSONException e) {
                Log.e(TAG, "sendFileMsg json put error");
                return;
            }
            sinkHandler.sendMessage(sinkHandler.obtainMessage(5, jsonObject.toString()));
        }
    }

    // 异步线程来创建文件
    public static final class VelteLioHandler extends Handler {
        public VelteLioHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("VelteLioServiceHandler receive handler msg, msg.what = "),
                    msg.what, TAG);
            // An unmapped code, such as 7, becomes MESSAGE_UNKNOWN, which only logs it.
            VelteLioServiceMessage msgType = VelteLioServiceMessage.valueOf(msg.what);
            msgType.process(msg);
        }
    }

    /**
     * Each constant's msgCode is the msg.what that selects it in valueOf(int); binder methods
     * build their messages with the same codes through getMsgCode().
     */
    public enum VelteLioServiceMessage {
        MESSAGE_MW_RECEIVE_STRING(1) {
            @Override
            public void process(Message msg) {
                LogUtils.logInfo(TAG, "receive msg type is string");
                if (callback == null) {
                    LogUtils.logInfo(TAG, "receive msg type is string, mwCallback is null");
                    return;
                }
                if (!(msg.obj instanceof String)) {
                    LogUtils.logInfo(TAG, "receive msg type is not string");
                    return;
                }
                // Both msg_type and msg_content must be present, since getInt and getString throw
                // JSONException otherwise and the callback is not called; the content is logged
                // only after delivery.
                JSONObject jsonObj = null;
                String jsonStr = (String) msg.obj;
                try {
                    jsonObj = new JSONObject(jsonStr);
                    int msgType = jsonObj.getInt("msg_type");
                    String content = jsonObj.getString("msg_content");
                    callback.onReceiveString(msgType, content);
                    StringBuilder buffer = new StringBuilder("IRecieverCallback call");
                    buffer.append(" msg type = ");
                    buffer.append(msgType);
                    buffer.append(" , content = ");
                    buffer.append(content);
                    LogUtils.logInfo(TAG, buffer.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "receive jsonObj exception ");
                } catch (RemoteException e) {
                    Log.e(TAG, "sCallback.onReceive exception ");
                }
            }
        },
        MESSAGE_MW_RECEIVE_FILE(2) {
            @Override
            public void process(Message msg) {
                if (callback == null) {
                    LogUtils.logInfo(TAG, "receive msg type is file, mwCallback is null");
                    return;
                }
                Bundle bundle = msg.getData();
                if (bundle == null) {
                    LogUtils.logInfo(TAG, "bundle is null");
                    return;
                }
                // A missing msg_type reads as 0 under Bundle defaults.
                int msgType = bundle.getInt("msg_type");
                ArrayList<String> paths = bundle.getStringArrayList("send_file_name_list");
                if (paths == null) {
                    LogUtils.logInfo(TAG, "receive fils msg, paths is null");
                    return;
                }
                Application application = HandoffUtils.getCurrentApplication();
                if (application == null) {
                    LogUtils.logInfo(TAG, "get application failed.");
                    return;
                }
                // Paths whose file does not exist are skipped.
                for (String path : paths) {
                    File pathFile = new File(path);
                    if (pathFile.exists()) {
                        Uri uri = FileProvider.b(application, pathFile);
                        // A URI already listed under the same msg_type is not added again.
                        pendingFileUris.computeIfAbsent(msgType, k -> new ArrayList<>());
                        if (!pendingFileUris.get(msgType).contains(uri)) {
                            pendingFileUris.get(msgType).add(uri);
                        }
                        pendingFileUris.computeIfAbsent(msgType, k -> new ArrayList<>());
                        if (!pendingFileUris.get(msgType).contains(uri)) {
                            pendingFileUris.get(msgType).add(uri);
                        }
                    }
                }
                try {
                    LogUtils.logInfo(TAG, "send file call back is called msgType = " + msgType);
                    // If none of the paths existed, no entry was made and the callback receives
                    // null for this type.
                    callback.onReceiveFiles(msgType, pendingFileUris.get(msgType));
                    // The entry is removed after the call whether or not it threw, so each batch
                    // is delivered at most once.
                    pendingFileUris.remove(msgType);
                } catch (RemoteException e) {
                    pendingFileUris.remove(msgType);
                    Log.e(TAG, "sCallback.onReceive exception " + e.getMessage());
                }
            }
        },
        MESSAGE_MW_RECEIVE_BUNDLE(3) {
            @Override
            public void process(Message msg) {
                LogUtils.logInfo(TAG, "receive msg type is bundle");
                if (callback == null) {
                    LogUtils.logInfo(TAG, "receive msg type is bundle, mwCallback is null");
                    return;
                }
            }
        },
        MESSAGE_MW_SET_CONFIG_FILE(4) {
            @Override
            public void process(Message msg) {
                LogUtils.logInfo(TAG,
                    TextHelper.startBuilder("msg type MSG_TYPE_SET_CONFIG_FILE = ").append(msg.what).toString());
                // The config files are recreated empty on every request and sent with msgType 3;
                // with no callback they are still created and granted.
                List<Uri> uris = getConfigFileUri();
                // Reading callback once keeps the null check and the call on the same object.
                VelteLioCallback currentCallback = callback;
                if (currentCallback != null) {
                    try {
                        currentCallback.onReceiveFiles(3, uris);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onReceiveFile get RemoteException");
                    }
                }
            }
        },
        MESSAGE_MW_SET_ONEHOP_CALLBACK(5) {
            @Override
            public void process(Message msg) {
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("msg type MSG_TYPE_SET_MAGIC_WINDOW_CALLBACK = "),
                        msg.what, TAG);
                // A null obj means unregistering, so the callback is dropped and all pending file
                // lists with it; any other object that is not a callback is ignored and the
                // current callback stays.
                if (msg.obj == null) {
                    LogUtils.logInfo(TAG, "set sVelteLioCallback null.");
                    callback = null;
                    if (pendingFileUris != null) {
                        pendingFileUris.clear();
                    }
                    return;
                }
                if (msg.obj instanceof VelteLioCallback) {
                    callback = (VelteLioCallback) msg.obj;
                    return;
                }
                LogUtils.logInfo(TAG, "ignore.");

            }
        },
        MESSAGE_UNKNOWN(-1) {
            @Override
            public void process(Message msg) {
                TextHelper.logDebugBuilderInt(TextHelper.startBuilder("msg type error, msg content = "),
                        msg.what, TAG);
            }
        };

        private final int msgCode;

        VelteLioServiceMessage(int msgCode) {
            this.msgCode = msgCode;
        }

        /**
         * For each name, an existing file is deleted and a fresh empty one is created only if the
         * delete succeeded; the File is added either way, so the result has one entry per name in
         * configFileNames unless createNewFile throws, which aborts the whole list.
         */
        public final List<File> makeConfigFiles(String path) throws IOException {
            List<File> result = new ArrayList<>();
            for (String name : configFileNames) {
                File file = new File(SinkLogHelper.concatStrings(path, name));
                boolean ok = true;
                if (file.exists()) {
                    ok = file.delete();
                    SinkLogHelper.logStringAndFlag("makeConfigFiles delete result: ", ok, TAG);
                }
                if (ok) {
                    LogUtils.logInfo(TAG, "createNewFile ret: " + file.createNewFile() + ", name: " + name);
                }
                result.add(file);
            }
            return result;
        }

        /**
         * 获取mw的配置文件
         *
         * @return 配置文件的uri列表
         */
        public List<Uri> getConfigFileUri() {
            // Returns an empty list when no application is available or file creation fails;
            // otherwise one URI per config file, each granted read and write access for
            // MAGIC_WINDOW_PACKAGE_NAME.
            List<Uri> result = new ArrayList<>();
            Context application = HandoffUtils.getCurrentApplication();
            if (application == null) {
                Log.e(TAG, "application is null");
                return result;
            }
            String path = application.getCacheDir().toString() + File.separator;
            try {
                result = makeConfigFiles(path)
                    .stream()
                    .map(file -> FileProvider.b(application, file))
                    .collect(Collectors.toList());
            } catch (IOException e) {
                Log.e(TAG, "makeConfigFiles exception ");
                return new ArrayList<>();
            }
            result.forEach(uri -> {
                application.grantUriPermission(VelteLioConstants.MAGIC_WINDOW_PACKAGE_NAME,
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            });

            return result;
        }

        public abstract void process(Message msg);

        public int getMsgCode() {
            return msgCode;
        }

        /**
         * Overloads the enum's built-in valueOf(String) with a linear scan of the codes; -1
         * returns MESSAGE_UNKNOWN through the match itself, and any other unmatched code through
         * the fallback.
         */
        public static VelteLioServiceMessage valueOf(int msgId) {
            for (VelteLioServiceMessage msgType : values()) {
                if (msgType.getMsgCode() == msgId) {
                    return msgType;
                }
            }
            return MESSAGE_UNKNOWN;
        }
    }
}
