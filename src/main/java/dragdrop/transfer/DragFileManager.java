/*
 * Moves files between this device and a connected peer by drag and drop, with all drag state in
 * static fields shared by every method and both nested callbacks. Inbound, onDragFileListNew
 * records totals and checks space, onDragFile opens a session or socket for the cache directory,
 * and DragFileCallback drops each received file into the window under the point or moves it to the
 * share directory. Outbound, getFileNew turns queued uris into inputs watched by GetFileCallback,
 * and onDragFileAppToApp copies queued uris into the cache and drops them locally. Long transfers
 * get a waiting dialog and a rotation freeze under lock, and init or setChannel must run first.
 */
package dragdrop.transfer;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.app.HiTrace;
import com.huawei.android.app.HiTraceId;
import com.huawei.android.app.WindowManagerEx;
import com.huawei.android.content.IntentExEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.util.NoExtAPIException;
import com.huawei.android.view.DragEventEx;
import com.huawei.pcassistant.adapter.dft.DftReporter;
import com.huawei.pcassistant.adapter.dft.PadCastHitraceManager;
import com.huawei.pcassistant.adapter.session.ChannelType;
import com.huawei.pcassistant.adapter.sinkadapter.connection.SinkMessageConsumer;
import com.huawei.pcassistant.collaboration.hwmirror.dragdrop.ui.DragDropDialogActivity;
import com.huawei.pcassistant.collaboration.newarchitecture.service.HandoffMultiCastBaseManager;
import com.huawei.pcassistant.collaboration.newarchitecture.service.MultiStreamCastManager;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.handoff2.FileInput;
import app.handoff2.FileNameUtils;
import app.handoff2.FileTransferCallback;
import app.handoff2.FileTransportManager;
import app.handoff2.HandoffFileTransport;
import app.handoff2.TextHelper;
import app.handoff11.AppLogger;
import app.handoff15.FileUtils;
import app.handoff15.HandoffManager;
import app.handoff16.DragEventHandler;
import app.handoff16.DroppableHandler;
import app.handoff16.HandoffUtils;
import app.handoff16.ChannelHolder;
import app.handoff.dfx.BdReporter;
import app.metrics.ChannelDataListener;
import app.metrics.DragDropReportManager;
import app.device.DragDataReportManager;
import app.device.DragFileTypeRecorder;
import app.projection.device.OneHopDeviceStatus;
import app.session.SessionServerManager;
import handoff4.ChannelConfig;
import handoff4.PadCommonUtils;
import handoff4.ThreadPoolUtil;
import handoff7.ScreenStatusManager;
import model.DragDataReportEntry;
import app.handoff12.CastFeatures;
import util.CommUtils;
import util.LogUtils;
import handshake.ColorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class DragFileManager {
    /**
     * Holder of the session channel; closeTransfer closes its channel and then sets this to null,
     * so after that call it must be assigned again before another close has any effect.
     */
    public static ChannelHolder sessionTransfer;

    /**
     * When this is a MultiStreamCastManager, getDisplayId asks it for the display of deviceId and
     * showWaitDialog starts the dialog on that display; any other value, null included, leaves the
     * display at 0 unless the padCast override in getDisplayId applies.
     */
    public static HandoffMultiCastBaseManager service;

    /**
     * Window name passed to MultiStreamCastManager.getDisplayIdByWindowName in getDisplayId.
     */
    public static String deviceId;

    public static String pendingName;

    /**
     * Channel used by sendToChannel for every message to the peer; setChannel assigns it, and
     * while it is null each send is dropped with only a log line.
     */
    public static ChannelDataListener transferChannel;

    /**
     * Drop point for injected drag events, set by parseDragPosition and onDragFileAppToApp and
     * read by the cancel, failure and drop paths; the values are read from the message as ints and
     * stored as floats.
     */
    public static float dragX;

    public static float dragY;

    public static final String TAG = TextHelper.appendSimpleName(DragFileManager.class,
            TextHelper.startBuilder("HANDoff-"));
    /**
     * Evaluated once when the class loads; getAvailableSpace is called on this volume to compare
     * its free space with the size announced for a drag into this device.
     */
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();
    /**
     * Share subdirectory name, wrapped in separators, appended to the external storage path when a
     * received file can't be dropped into an app; which of the two names is used depends on
     * isBrandCust, read once when the class loads.
     */
    public static final String instantShareDir = !isBrandCust() ? TextHelper.concatThreeStrings(File.separator,
            "Huawei Share", File.separator) : File.separator + "Instant Share" + File.separator;
    /**
     * Monitor for the waiting dialog, the rotation freeze and dragDialogActivity;
     * dismissWaitingDialog waits on it for at most 300 ms, and a notify on this object ends that
     * wait early.
     */
    public static final Object lock = new Object();

    /**
     * Added by init and removed by unregisterScreenListener; its callbacks touch the same static
     * transfer flags as the rest of the class.
     */
    public static final ScreenStatusManager.ScreenStateListener screenListener =
            new ScreenStatusManager.ScreenStateListener() {
        @Override
        public final void onScreenOff() {
            LogUtils.logInfo(TAG, "screenOff...");
            TextHelper.logDebugBuilderBoolean(new StringBuilder().append("handleScreenOff isTransferring : "),
                    transferring, TAG);
            // Only the socket path reacts to screen-off: with the session channel, or when
            // ColorUtils.version is 10000 or more, the running transfer is left alone.
            if (useNewChannel || ColorUtils.version >= 10000) {
                return;
            }

            // Setting cancelled makes copyStreamToCache stop at its next chunk and onDragFile
            // ignore further requests; scanCacheDir then deletes every file currently in the cache
            // directory.
            cancelled = true;
            scanCacheDir();
        }

        @Override
        public final void onUserPresent() {
            LogUtils.logInfo(DragFileManager.TAG, "unLockScreen...");
            TextHelper.logDebugBuilderBoolean(new StringBuilder().append("to handleUnLockScreen isTransferring : "),
                    transferring, TAG);
            // A transfer still running at unlock gets its waiting dialog back, which also freezes
            // rotation again if it isn't frozen.
            if (transferring) {
                showWaitDialog();
            }
        }

        @Override
        public final void onScreenOn() { LogUtils.logInfo(DragFileManager.TAG, "screenOn..."); }
    };

    /**
     * Total bytes of the files dragged out of this device; checkLargeFile, getFileNew and both
     * outbound callbacks compare it with 4 MiB, and onDragFileAppToApp uses it as the space it
     * needs. Zeroed by resetState.
     */
    public static long fileTotalSize = 0L;

    /**
     * Sent as totalCount in the extra info of every outbound FileInput built by getFileNew.
     */
    public static int fileCount = 0;

    /**
     * Total length of a drag into this device, parsed by onDragFileListNew and put into
     * buildDragFile's extra info; the free-space check compares against it.
     */
    public static long totalLength = 0L;

    /**
     * File count of a drag into this device, from onDragFileListNew; 2000 or more forces the
     * waiting dialog regardless of size.
     */
    public static int totalCount = 0;

    /**
     * Set on a cancel from the peer, on screen-off, on an unparsable list or on lack of space;
     * cleared when a new list starts (action 0), by onDragFileAppToApp and by resetState.
     */
    public static boolean cancelled = false;

    public static Application application = null;

    /**
     * Directory for received and copied files, always ending in a slash when set, because other
     * code joins it to a file name with no separator; null until init or setChannel runs, or when
     * no external cache exists.
     */
    public static String cacheDir = null;

    /**
     * Package of the window under the drop point; buildClipData uses it to pick a FileProvider or
     * media store uri and to grant uri access.
     */
    public static String targetPackage = null;

    public static String remoteDevice = null;

    /**
     * Activity hosting the waiting dialog; dismissWaitingDialog and onDragFileProgress read it
     * under lock and dismissWaitingDialog clears it.
     */
    public static DragDropDialogActivity dragDialogActivity = null;

    /**
     * Expected number of files in an app-to-app drag; reportDragEnd treats the drag as successful
     * only when dragCount equals it, and buildClipData puts both in the label.
     */
    public static long dragFileTotal = 0L;

    /**
     * Bytes of files delivered so far in the current drag, accumulated in each onSingleSuccess and
     * reported as the successful size.
     */
    public static long dragBytes = 0L;

    /**
     * Files delivered so far; onSingleSuccess sets it to index + 1 and onDragFileAppToApp counts
     * each copied uri.
     */
    public static long dragCount = 0L;

    /**
     * True while a transfer is running: set by showWaitDialog and cleared by success, failure,
     * cancel and connection failure; the unlock handler re-shows the dialog while it is true.
     */
    public static boolean transferring = false;

    /**
     * Decides whether the waiting dialog should appear; set from the file count and size, and
     * dismissWaitingDialog waits for the dialog activity only while it is true.
     */
    public static boolean waitingDialogShown = false;

    /**
     * Records that showWaitDialog froze rotation, so dismissWaitingDialog thaws only a freeze this
     * class made.
     */
    public static boolean rotationFrozenByUs = false;

    /**
     * Snapshot taken in DragFileCallback.onStart of whether the front window accepted drops; it
     * decides for the whole transfer between dropping into the app and saving to the share
     * directory.
     */
    public static boolean frontDroppable = false;

    /**
     * Chooses the session-based channel instead of a raw socket in onDragFile, is reported as
     * connect mode 1, and makes the screen-off handler leave the transfer alone.
     */
    public static boolean useNewChannel = false;

    /**
     * On the session path, selects transfer mode 4 instead of 2 in the ChannelConfig built by
     * onDragFile.
     */
    public static boolean largeTransfer = false;

    public static DragDataReportManager dragReport = DragDataReportManager.getInstance();

    public static Uri parseFileUriFromPath(Context context, String filePath) {
        if (context == null || filePath == null) {
            Log.e(TAG, "parseFileUriFromPath, context or filePath is null");
            return null;
        }

        Uri uri = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    new String[]{"_id"}, "_data=? ", new String[]{filePath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                uri = Uri.withAppendedPath(Uri.parse("content://media/external/file"), "" + id);
            }

            // Not yet known to the media store: insert it
            if (uri == null) {
                // Extension, then MIME type, then media type: "a.jpg" gives jpg, image/jpeg and so
                // 1; an unknown extension gives a null MIME type and so 0.
                String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                int mediaType = getMediaType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                LogUtils.checkModuleLoggable(TAG);
                ContentValues values = new ContentValues();
                values.put("_data", filePath);
                values.put("media_type", String.valueOf(mediaType));
                uri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            }
        } catch (SQLiteException | SecurityException exception) {
            Log.e(TAG, "[SQLiteException | SecurityException]");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri;
    }

    /**
     * Maps a MIME type to the media_type value stored by parseFileUriFromPath, testing in order
     * application/ (0), image/ (1), video/ (3), audio/ (2) and playlist/ (4); null and anything
     * else give 0. Because contains is used, the prefix may sit anywhere in the string, and
     * application/ wins over the later tests.
     */
    public static int getMediaType(String mimeType) {
        if (mimeType == null) {
            return 0;
        }
        if (mimeType.contains("application/")) {
            return 0;
        }
        if (mimeType.contains("image/")) {
            return 1;
        }
        if (mimeType.contains("video/")) {
            return 3;
        }
        if (mimeType.contains("audio/")) {
            return 2;
        }
        if (mimeType.contains("playlist/")) {
            return 4;
        }
        return 0;
    }

    /** Percent-encodes the reserved characters of the last path segment. */
    public static String parsePathString(String path) {
        // Only the text from the last slash on is encoded; that slash stays unencoded because the
        // substring starts at it, and a path with no slash comes back unchanged.
        int lastIndexOf = path.lastIndexOf("/");
        if (lastIndexOf < 0) {
            return path;
        }
        String fileName = path.substring(lastIndexOf);
        String parent = path.substring(0, lastIndexOf);
        StringBuilder builder = new StringBuilder(parent);
        char[] chars = fileName.toCharArray();
        StringBuilder encoded = new StringBuilder();
        String[] parts = new String[chars.length];
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            String value = String.valueOf(ch);
            switch (value) {
                case " ":
                case "#":
                case "%":
                case "&":
                case "(":
                case ")":
                case "+":
                case ",":
                case ";":
                case "=":
                case "@":
                    // Each listed character becomes % plus its hex code from Integer.toHexString,
                    // two digits since all are at or above 0x20 and in lower case, e.g. space to
                    // %20, + to %2b; "/a b#.txt" becomes "/a%20b%23.txt".
                    value = "%" + Integer.toHexString(Integer.valueOf(ch));
                    break;
                default:
                    break;
            }
            parts[i] = value;
            encoded.append(parts[i]);
        }
        builder.append(encoded);
        LogUtils.logInfo(TAG, TextHelper.startBuilder("parsePathString = ").append(builder.toString()).toString());
        return builder.toString();
    }

    /**
     * Copies inputStream into a cache file named after uri in chunks of at most 1 MiB, appending
     * each through writeCacheFile, and stops early when cancelled is set or a read returns -1. The
     * length comes from the FileInputStream's channel; for other stream types it is 0. IOException
     * ends the copy with a log, leaving whatever was already appended in place.
     */
    public static void copyStreamToCache(InputStream inputStream, Uri uri) {
        try {
            long len;
            if (inputStream instanceof FileInputStream) {
                len = ((FileInputStream) inputStream).getChannel().size();
            } else {
                Log.e(TAG, "inputStream is not instanceof FileInputStream");
                len = 0L;
            }

            long copyBufferSize = 1048576L;

            // A file under 1 MiB is read as one chunk of its full size.
            if (len < 1048576L) {
                copyBufferSize = len;
            }

            ArrayList<String> allowedPrefixes = CommUtils.allowedPathPrefixes;
            String fileName = FileUtils.getFileName(OneHopApplication.themeContext, uri);
            String tag = TAG;
            fileName.length();
            LogUtils.checkModuleLoggable(tag);

            long offset = 0L;
            long chunkSize = 0L;

            do {
                if (cancelled) {
                    LogUtils.logInfo(TAG, "getFile cancelled!");
                    return;
                }

                // While at least one full buffer remains the chunk is the whole buffer, else the
                // remainder: 2.5 MiB is read as 1 MiB, 1 MiB and 0.5 MiB, with offset reaching len
                // after the third read.
                if (copyBufferSize != 0L) {
                    long remaining = len - offset;
                    chunkSize = remaining / copyBufferSize >= 1L ? copyBufferSize : remaining % copyBufferSize;
                }

                int size = (int) chunkSize;
                byte[] buffer = new byte[size];

                long readBytes;
                if (inputStream instanceof FileInputStream) {
                    readBytes = inputStream.read(buffer, 0, size);
                } else {
                    Log.e(TAG, "inputStream is not instanceof FileInputStream");
                    readBytes = 0L;
                }

                if (readBytes < 0L) {
                    Log.e(TAG, "read file content failed!");
                    return;
                }

                offset = offset + readBytes;
                // Chunks go to the same cache file, which writeCacheFile opens in append mode, so
                // the order of writes is the order of reads.
                writeCacheFile(fileName, buffer);
            } while (offset < len);
        } catch (IOException exception) {
            Log.e(TAG, "copyFile IOException!");
        }
    }

    /**
     * Chooses the cache directory by API level, up to 29 the app's external cache plus
     * dragfile_template/ and above that the path from getDownloadPath, and then runs scanCacheDir,
     * which deletes whatever files that directory already holds.
     */
    public static void updateCacheDir() {
        if (Build.VERSION.SDK_INT <= 29) {
            // Without external storage the cache dir is null, and so is cacheDir.
            File externalCacheDir = application.getExternalCacheDir();
            // The trailing slash matters: buildClipData, saveToInstantShare and writeCacheFile
            // join cacheDir and a file name directly.
            cacheDir = externalCacheDir == null ? null : externalCacheDir + "/dragfile_template/";
        } else {
            cacheDir = getDownloadPath();
        }

        scanCacheDir();
    }

    /**
     * Puts the per-connection drag state back to its starting values before a new connection:
     * counters, flags and the remote device. The cache directory and screen listener stay.
     */
    public static void resetState() {
        // Counters go to zero before the flags are cleared; application, cacheDir, dragX and dragY
        // keep their values.
        fileTotalSize = 0L;
        fileCount = 0;
        totalLength = 0L;
        totalCount = 0;
        cancelled = false;
        targetPackage = null;
        remoteDevice = null;
        dragFileTotal = 0L;
        dragBytes = 0L;
        dragCount = 0L;
        transferring = false;
        waitingDialogShown = false;
        useNewChannel = false;
        largeTransfer = false;
    }

    /**
     * Must run before anything reading application or cacheDir; it sets both, clears old cached
     * files through updateCacheDir, and registers screenListener and the drag listeners on the
     * current application.
     */
    public static void init() {
        application = HandoffUtils.getCurrentApplication();
        updateCacheDir();
        ScreenStatusManager.getInstance().addListener(screenListener);
        DragEventHandler.getInstance().registerDragListeners(HandoffUtils.getCurrentApplication());
    }

    /**
     * Moves a received file from cacheDir into the share directory on external storage, creating
     * that directory if needed and choosing a free name through getUniqueFile. Both paths are
     * checked with CollaborationUtils.checkFilePath against their own directory; a null name,
     * negative size, missing source or failed check ends it with a log only. A failed rename
     * leaves the file in cacheDir.
     */
    public static void saveToInstantShare(String fileName, long fileSize) {
        String tag = TAG;
        LogUtils.logInfo(tag, "save File To Instant Share");
        if (fileName == null || fileSize < 0L) {
            Log.e(tag, "fileName is null or file size<0.");
            return;
        }

        String sourcePath = SinkLogHelper.appendTwoStrings(new StringBuilder(), cacheDir, fileName);
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            Log.e(tag, "sourceFile is null.");
            return;
        }

        if (!CollaborationUtils.checkFilePath(cacheDir, sourcePath)) {
            Log.e(tag, "saveFileToHuaweiShare source file path is illegal");
            return;
        }

        String destDir = TextHelper.startBuilder(Environment.getExternalStorageDirectory().getPath())
                .append(instantShareDir).toString();
        File destDirFile = new File(destDir);
        if (!destDirFile.exists()) {
            SinkLogHelper.logStringAndFlag("isMakeFileSuccess : ", destDirFile.mkdirs(), tag);
        }

        String destPath = SinkLogHelper.concatStrings(destDir, fileName);
        if (!CollaborationUtils.checkFilePath(destDir, destPath)) {
            Log.e(tag, "saveFileToHuaweiShare dest file path is illegal");
            return;
        }

        File destFile = new File(destPath);
        // getUniqueFile(destFile, destFile) keeps destPath when it is free and otherwise tries
        // name(1).ext, name(2).ext and so on in the same directory.
        File targetFile = getUniqueFile(destFile, destFile);
        targetFile.toString();
        LogUtils.checkModuleLoggable(tag);
        if (!sourceFile.renameTo(targetFile)) {
            Log.e(tag, "copy file fail");
        }
    }

    public static void sendToChannel(short operationDetail, byte[] content) {

        // The channel is read once into a local, and that same reference is both checked and used
        // for the send.
        ChannelDataListener localTransferChannel = transferChannel;

        if (localTransferChannel == null) {
            Log.e(TAG, "transfer channel or content is empty");
            return;
        }

        if (content == null) {
            Log.e(TAG, "transfer channel or content is empty");
            return;
        }

        localTransferChannel.send(operationDetail, content);
    }

    /**
     * Tells the peer which dragged files were refused. Names are joined with "|", and message type
     * 172 carries cnt, fileTotalSize, the byte length of the joined names and the UTF-16LE name
     * bytes, in ByteBuffer's default big-endian order. For a.apk and b.exe the text "a.apk|b.exe"
     * is 22 bytes, so the buffer is 38 bytes.
     */
    public static void sendInvalidFileList(int cnt, List<String> list) {
        StringBuilder stringBuilder = new StringBuilder();
        int index = 0;
        Iterator itr = list.iterator();

        while (itr.hasNext()) {
            String value = (String) itr.next();

            if (index > 0) {
                stringBuilder.append("|");
                stringBuilder.append(value);
            } else {
                stringBuilder.append(value);
            }
            index = index + 1;
        }


        String tempName = stringBuilder.toString();
        Charset charset = Charset.forName("UTF-16LE");
        byte nameBytes[] = tempName.getBytes(charset);

        // 16 fixed bytes precede the names: int count, long size, int name length.
        ByteBuffer byteBuffer = ByteBuffer.allocate(nameBytes.length + 4 /* int */ + 8 /* long */ + 4 /* int */);

        byteBuffer.putInt(cnt);
        byteBuffer.putLong(fileTotalSize);
        byteBuffer.putInt(nameBytes.length);
        byteBuffer.put(nameBytes);

        sendToChannel((short) 172, byteBuffer.array());
    }

    /**
     * Sends message type 174 with the connection info HandoffUtils builds from the session name
     * and channel type, which the peer needs to join the session created in onDragFile; nothing is
     * sent when that info is absent.
     */
    public static void sendSessionToClient(String sessionName, int channelType) {

        Optional sessionInfo = HandoffUtils.sessionConnInfoToByteArray(sessionName, channelType);

        if (!sessionInfo.isPresent()) {
            Log.e(TAG, "sendSessionToClient: invalid content");
            return;
        }

        sendToChannel((short) 174, ((ByteBuffer) sessionInfo.get()).array());
    }

    /**
     * Reads two ints, at offsets 1 and 5 of the message, as the drop point; only
     * NumberFormatException is caught, and on it dragX and dragY keep whatever the first
     * successful read left.
     */
    public static void parseDragPosition(byte message[]) {
        try {
            dragX = HandoffUtils.readInt(message, 1);
            dragY = HandoffUtils.readInt(message, 5);
        } catch (NumberFormatException exception) {
            Log.e(TAG, "[NumberFormatException]");
        }
    }

    /**
     * Besides storing the channel it refreshes application and cacheDir, and through
     * updateCacheDir also deletes files left in the cache directory.
     */
    public static void setChannel(ChannelDataListener channelDataListener) {
        transferChannel = channelDataListener;
        application = HandoffUtils.getCurrentApplication();
        updateCacheDir();
    }

    /**
     * Decides the waiting dialog from fileTotalSize alone: 5,242,880 bytes (5 MiB) sets the flag
     * and shows the dialog, while exactly 4,194,304 bytes does neither.
     */
    public static void checkLargeFile() {

        // More than 4 MB to transfer: show the waiting dialog
        waitingDialogShown = fileTotalSize > 4194304L;

        if (waitingDialogShown) {
            showWaitDialog();
        }

    }

    /**
     * Freezes rotation only when it isn't frozen already and records that in rotationFrozenByUs,
     * marks the transfer as running and starts the dialog, on the cast display when service is a
     * MultiStreamCastManager. All of it runs under lock so it cannot interleave with
     * dismissWaitingDialog.
     */
    public static void showWaitDialog() {
        LogUtils.logInfo(TAG, "begin startWaitingDialog.");

        Object object = lock;
        synchronized (object) {
            if (!isRotationFrozen()) {
                LogUtils.checkModuleLoggable(TAG);
                rotationFrozenByUs = true;
                freezeScreenRotation();
            }

            transferring = true;

            if (service instanceof MultiStreamCastManager) {
                app.device.HandoffUtils.getInstance().startWaitingDialogWithDisplayId(application, getDisplayId());
            } else {
                app.device.HandoffUtils.getInstance().startDialog(application, "showWaitDialog");
            }
        }
    }

    /**
     * Calls the static thawRotation of WindowManagerEx through reflection, so a missing method,
     * access failure or an exception thrown inside it is only logged.
     */
    public static void thawScreenRotation() {
        try {
            Method m = WindowManagerEx.class.getDeclaredMethod("thawRotation", new Class[0]);
            m.invoke(null);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "thawRotation: catch NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "thawRotation: catch IllegalAccessException");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "thawRotation: catch InvocationTargetException");
        }
    }

    /**
     * Ends a drag whose connection could not be set up: clears transferring, injects event 10001
     * with empty clip data at the last drop point and closes the waiting dialog, which also thaws
     * rotation if this class froze it.
     */
    public static void onConnectFailed() {
        Log.e(TAG, "connect failed.");
        transferring = false;
        HandoffUtils.sendDragEvent(10001, (float) dragX, (float) dragY, getDisplayId(), HandoffUtils.createEmptyClipData());
        dismissWaitingDialog();
    }

    /**
     * Fills the end time, result code, message and the success counters dragCount and dragBytes
     * into the shared report, then sends both the drag-and-drop event and the summary event.
     */
    public static void reportDragResult(int resultCode, String errorMsg) {
        dragReport.endTime = System.currentTimeMillis();
        DragDataReportManager report = dragReport;
        report.dropMode = resultCode;
        report.errorMsg = errorMsg;
        report.dragFileSuccessCount = dragCount;
        report.dragFileSuccessTotalSize = dragBytes;
        report.reportDragAndDrop();
        dragReport.reportSummaryEvent();
    }

    /**
     * Builds the outbound transfer list. It resets the counters and the report, then drains the
     * DragEventHandler uri queue, turning each uri into a FileInput of type 0 with the totals as
     * JSON and a GetFileCallback. Restricted types are collected by name and reported through
     * sendInvalidFileList. Returns empty, after sending the refused names with a count of 0, when
     * no file is left to send.
     */
    public static Optional<FileInput[]> getFileNew() {
        dragBytes = 0L;
        dragCount = 0L;
        dragReport.reset();
        DragDataReportManager report = dragReport;
        report.reportType = 46;
        report.startTime = System.currentTimeMillis();
        dragReport.fileTypes = DragFileTypeRecorder.getFileTypes();
        dragReport.dragFileCount = DragEventHandler.getInstance().mFileCount;
        DragDataReportManager report1 = dragReport;
        report1.dragFileTotalSize = fileTotalSize;
        report1.dragDirection = 1;
        report1.setConnectMode(useNewChannel ? 1 : 0);
        ArrayList<FileInput> files = new ArrayList<>();
        ArrayList<String> restrictedFiles = new ArrayList<>();

        Uri uri;
        while ((uri = DragEventHandler.getInstance().pollUri()) != null) {
            int nameLength = 0;
            Context context = application;

            // Resolve a content uri to the file it points to
            if (context == null) {
                Log.e(TAG, "handleContentProviderFromUri context is null");
            } else if ("content".equals(uri.getScheme())) {
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(uri, null, null, null, null);
                    if (cursor == null) {
                        Log.e(TAG, "handleContentProviderFromUri cursor is null, so return contentUri");
                    } else {
                        // The first row's _data path is percent-encoded by parsePathString before
                        // parsing, so a # or space in the file name stays part of the path; an
                        // empty result throws CursorIndexOutOfBoundsException, caught as
                        // IndexOutOfBoundsException, and the content uri is kept.
                        int columnIndex = cursor.getColumnIndexOrThrow("_data");
                        cursor.moveToFirst();
                        uri = Uri.parse(parsePathString("file://" + cursor.getString(columnIndex)));
                    }
                } catch (IllegalArgumentException | IndexOutOfBoundsException | UnsupportedOperationException
                        | SecurityException exception) {
                    Log.e(TAG, "query exception!");
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // A null uri is reported with error type 2 and skipped, so it counts neither as sent
            // nor as refused.
            if (uri == null) {
                DragDataReportManager failReport = dragReport;
                failReport.dragDropErrorType = 2;
                failReport.reportEndEvent();
                continue;
            }

            // Refused files are not sent; only their last path segment is kept to report back to
            // the peer.
            if (isRestrictedFileType(uri)) {
                restrictedFiles.add(uri.getLastPathSegment());
                continue;
            }

            FileInput fileInput = new FileInput();
            fileInput.type = 0;
            fileInput.path = uri.toString();
            if (uri.getLastPathSegment() != null) {
                nameLength = uri.getLastPathSegment().length();
            }
            LogUtils.logInfo(TAG, TextHelper.buildStringIntString("getNewFile, len ", nameLength, " totalSize: ")
                    .append(fileTotalSize).toString());
            JSONObject extraInfo = new JSONObject();
            try {
                // Every FileInput carries the same totals, fileTotalSize and fileCount, rather
                // than values for its own file.
                extraInfo.put("totalLength", fileTotalSize);
                extraInfo.put("totalCount", fileCount);
            } catch (JSONException exception) {
                Log.e(TAG, TextHelper.startBuilder("getFileNew json error, ").append(exception.getMessage()).toString());
            }
            fileInput.extraInfo = extraInfo.toString();
            fileInput.callback = new GetFileCallback();
            files.add(fileInput);
        }

        if (files.size() == 0) {
            LogUtils.logInfo(TAG, "drag out total unsupported types, send msg and return!");
            sendInvalidFileList(0, restrictedFiles);
            return Optional.empty();
        }

        // With some files refused and some accepted, the peer gets the refused names along with
        // the number of files that will still be sent.
        if (restrictedFiles.size() > 0) {
            LogUtils.logInfo(TAG, TextHelper.startBuilder("send invalid file msg to pc restrictedFileCnt : ")
                    .append(restrictedFiles.size()).append(" new total size : ").append(fileTotalSize).toString());
            sendInvalidFileList(files.size(), restrictedFiles);
        }

        FileInput[] fileArray = new FileInput[files.size()];
        files.toArray(fileArray);
        LogUtils.logInfo(TAG, "getFileNew connecting...");
        return Optional.of(fileArray);
    }

    /**
     * Entries from index 3 on are treated as file paths: each is NFKC-normalized, cut to its last
     * path segment by getFileNameFromRemote and recorded as a dragged file type for the report;
     * indices 0 to 2 are skipped.
     */
    public static void checkFileTitles(String[] parts) {
        for (int i = 3; i < parts.length; i++) {
            Optional<String> fileName = getFileNameFromRemote(Normalizer.normalize(parts[i], Normalizer.Form.NFKC));
            if (!fileName.isPresent()) {
                Log.e(TAG, "[checkFileTitleList] arg " + i + "is invalid!");
            } else {
                DragFileTypeRecorder.addFileType(fileName.get());
            }
        }
    }

    /**
     * Shows the dialog only when an earlier step, onDragFileListNew or checkLargeFile, set
     * waitingDialogShown.
     */
    public static void showWaitDialogIfNeeded() {
        if (waitingDialogShown == true) {
            showWaitDialog();
        }
    }

    /**
     * Deletes every entry directly inside cacheDir; an unset cacheDir returns quietly, while a
     * missing path, a non-directory or an unreadable listing is logged and left alone.
     */
    public static void scanCacheDir() {

        if (cacheDir == null) {
            return;
        }

        File file = new File(cacheDir);

        if (!file.exists()) {
            Log.e(TAG, "file is not exists");
            return;
        }

        if (!file.isDirectory()) {
            Log.e(TAG, "file is not a directory");
            return;
        }

        File[] fileList = file.listFiles();

        if (fileList == null) {
            Log.e(TAG, "get file list fail");
            return;
        }

        // Deletion runs on ThreadPoolUtil's pool, so this method returns before the files are
        // gone; an empty directory schedules nothing.
        if (fileList.length > 0) {
            // The files left behind by the cancelled drag are deleted.
            ThreadPoolUtil.InstanceHolder.INSTANCE.execute(() -> {
                for (File cachedFile : fileList) {
                    FileNameUtils.deleteFileSafely(cachedFile.getPath());
                }
            });
        }
    }

    /**
     * Closes the holder's channel and clears it, then drops the holder itself, so a second call
     * finds null and does nothing.
     */
    public static void closeTransfer() {

        ChannelHolder transfer = sessionTransfer;
        if (transfer != null) {
            if (transfer.channel != null) {
                LogUtils.logInfo("Handoff-SessionFileTransfer", "SessionFileTransfer close.");
                transfer.channel.close();
                transfer.channel = null;
            }

            sessionTransfer = null;
        }
    }

    /**
     * Appends content to cacheDir plus fileName, creating cacheDir first; an empty name, a mkdirs
     * failure or a path rejected by checkFilePath drops the chunk with a log, and an IOException
     * loses it after logging.
     */
    public static void writeCacheFile(String fileName, byte[] content) {
        if (TextUtils.isEmpty(fileName)) {
            Log.e(TAG, "copyFile fileName is empty");
            return;
        }

        File dir = new File(cacheDir);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, TextHelper.startBuilder("[mkdirs failure]").append(dir.getName()).toString());
            return;
        }

        // Shorten an over-long name, keeping its extension
        if (fileName.getBytes(Charset.defaultCharset()).length > 225) {
            LogUtils.logInfo(TAG, TextHelper.startBuilder("fileName length > 255,len = ").append(fileName.length()).toString());
            // The limit is 225 bytes in the default charset; the extension is everything from the
            // last dot, or empty when there is none.
            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex < 0) {
                dotIndex = fileName.length();
            }
            String extension = fileName.substring(dotIndex, fileName.length());
            String baseName = fileName.substring(0, dotIndex);
            int extensionLength = extension.getBytes(Charset.defaultCharset()).length;
            int baseLength = baseName.getBytes(Charset.defaultCharset()).length;
            int trim = 1;
            // The base is cut one character at a time until it fits in 225 minus the extension
            // bytes minus 12: a 300-byte ASCII base with ".txt" is cut to 209 bytes, giving a
            // 213-byte name, and a name without a dot keeps 213 bytes of base.
            while (baseLength > 225 - extensionLength - 12) {
                baseName = fileName.substring(0, dotIndex - trim);
                baseLength = baseName.getBytes(Charset.defaultCharset()).length;
                trim++;
            }
            String shortName = SinkLogHelper.concatStrings(baseName, extension);
            File shortFile = new File(SinkLogHelper.appendTwoStrings(new StringBuilder(), cacheDir, shortName));
            // The shortened name is used as it is, so every chunk of the same file appends to the
            // same cache file.
            fileName = shortFile.getName();
            LogUtils.checkModuleLoggable(TAG);
        }

        String filePath = SinkLogHelper.appendTwoStrings(new StringBuilder(), cacheDir, fileName);
        if (!CollaborationUtils.checkFilePath(cacheDir, filePath)) {
            Log.e(TAG, "copyFile file path is illegal");
            return;
        }

        File file = new File(filePath);
        FileOutputStream outputStream = null;
        try {
            // Append mode lets copyStreamToCache build a file chunk by chunk, and it also means a
            // file left from an earlier run with the same name is extended rather than replaced.
            outputStream = new FileOutputStream(file, true);
            outputStream.write(content);
        } catch (IOException exception) {
            Log.e(TAG, "copyFile IOException!");
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException exception) {
                    Log.e(TAG, "copyFile close IOException!");
                }
            }
        }
    }

    /**
     * Returns cacheDir once it exists, creating it when needed; returns null when cacheDir is
     * unset or empty or mkdirs fails.
     */
    public static String createCacheDir() {
        String dirPath = cacheDir;
        if (TextUtils.isEmpty(dirPath)) {
            Log.e(TAG, "createCacheDir, empty dir");
            return null;
        }
        File file = new File(dirPath);
        if (file.exists()) {
            return dirPath;
        }
        if (file.mkdirs()) {
            return dirPath;
        }
        Log.e(TAG, "createCacheDir fail");
        return null;
    }

    /**
     * Closes the waiting dialog and undoes its rotation freeze. If the dialog was meant to be
     * shown but dragDialogActivity isn't set yet, it waits up to 300 ms on lock, which releases
     * the lock meanwhile so the activity can register. Then it dismisses a ProgressDialog, resets
     * waitingDialogShown and thaws rotation only when showWaitDialog froze it.
     */
    public static void dismissWaitingDialog() {
        LogUtils.logInfo(TAG, "dismiss WaitingDialog.");

        synchronized (lock) {
            if (waitingDialogShown && dragDialogActivity == null) {
                LogUtils.logInfo(TAG, "dialog activity not ready, wait");

                try {
                    // An interrupt only ends the wait early; the method still goes on to dismiss
                    // and thaw.
                    lock.wait(300L);
                } catch (InterruptedException exception) {
                    Log.e(TAG, "dialog activity wait interrupted, " + exception.getMessage());
                }
            }

            DragDropDialogActivity activity = dragDialogActivity;
            if (activity != null) {
                AlertDialog dialog = activity.dialog;
                if (dialog instanceof ProgressDialog) {
                    ProgressDialog progressDialog = (ProgressDialog) dialog;
                    progressDialog.dismiss();
                    // The reference is cleared only when the dialog was a ProgressDialog;
                    // otherwise dragDialogActivity keeps the old activity.
                    dragDialogActivity = null;
                } else {
                    Log.e(TAG, "dialog1 is not instanceof ProgressDialog");
                }
            }

            waitingDialogShown = false;

            if (rotationFrozenByUs) {
                rotationFrozenByUs = false;
                thawScreenRotation();
            }

        }
    }

    /**
     * Calls the static freezeRotation of WindowManagerEx with -1 through reflection; any failure
     * is only logged, and showWaitDialog has already set rotationFrozenByUs before this runs.
     */
    public static void freezeScreenRotation() {

        try {
            Method method = WindowManagerEx.class.getDeclaredMethod("freezeRotation", int.class);
            method.invoke(null, -1);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "freezeRotation: catch NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "freezeRotation: catch IllegalAccessException");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "freezeRotation: catch InvocationTargetException");
        }

    }

    /**
     * Builds the one-item clip, typed text/uri-list, that drops cacheDir plus fileName into
     * targetPackage. Up to API 29, packages on the isFileProviderPackage list get a FileProvider
     * uri with grants 1 and 2, others a media store uri with no grant. Above 29 that list plus
     * four more fixed packages get a FileProvider uri, others a media store uri, each with grant 1
     * only.
     */
    public static ClipData buildClipData(long remainingCount, long pendingCount, String fileName) {
        ClipData.Item item;
        if (Build.VERSION.SDK_INT <= 29) {
            if (isFileProviderPackage(targetPackage)) {
                SinkLogHelper.appendAndLog(TextHelper.startBuilder("use file provider "), targetPackage, TAG);
                Uri uri = FileProvider.b(application,
                        new File(SinkLogHelper.appendTwoStrings(new StringBuilder(), cacheDir, fileName)));
                application.grantUriPermission(targetPackage, uri, 1);
                application.grantUriPermission(targetPackage, uri, 2);
                item = new ClipData.Item(uri);
            } else {
                LogUtils.logInfo(TAG, TextHelper.startBuilder("use media provider ").append(targetPackage).toString());
                item = new ClipData.Item(parseFileUriFromPath(application, cacheDir + fileName));
            }
        } else if (!isFileProviderPackage(targetPackage)
                && !(targetPackage != null && (targetPackage.equals("com.tencent.mobileqq")
                || targetPackage.equals("cn.wps.moffice_eng") || targetPackage.equals("com.huawei.filemanager")
                || targetPackage.equals("com.huawei.photos")))) {
            SinkLogHelper.appendAndLog(TextHelper.startBuilder("use media provider "), targetPackage, TAG);
            Uri uri = parseFileUriFromPath(application, cacheDir + fileName);
            application.grantUriPermission(targetPackage, uri, 1);
            item = new ClipData.Item(uri);
        } else {
            SinkLogHelper.appendAndLog(TextHelper.startBuilder("use file provider "), targetPackage, TAG);
            Uri uri = FileProvider.b(application,
                    new File(SinkLogHelper.appendTwoStrings(new StringBuilder(), cacheDir, fileName)));
            application.grantUriPermission(targetPackage, uri, 1);
            item = new ClipData.Item(uri);
        }

        String[] mimeTypes = {"text/uri-list"};
        // Callers pass the same value twice: onSingleSuccess gives 0 for the last file and
        // onDragFileAppToApp the queue size left. With dragCount 3, dragFileTotal 3 and counts 0
        // the label is "windowscast end 3/3"; otherwise "end" is absent.
        String label = pendingCount == 0L && remainingCount == 0L
                ? TextHelper.startBuilder("windowscast end ").append(dragCount).append("/").append(dragFileTotal).toString()
                : TextHelper.startBuilder("windowscast ").append(dragCount).append("/").append(dragFileTotal).toString();
        return new ClipData(new ClipDescription(label, mimeTypes), item);
    }

    /**
     * Free bytes usable by the app on the volume holding path; a null path, or one StatFs rejects,
     * gives 0, which makes the callers' space check fail for any non-zero size.
     */
    public static long getAvailableSpace(String path) {
        if (path != null) {
            try {
                return new StatFs(path).getAvailableBytes();
            } catch (IllegalArgumentException exception) {
                Log.e(TAG, "getAvailableStorageSpace failed");
            }
        }
        return 0L;
    }

    /**
     * Starts from the cast manager's display for deviceId, or 0 for any other service; when the
     * paired device type is 2 and padCast is not a mirror cast, the padCast virtual display
     * replaces it. Callers ask for it again before each group of injected events.
     */
    public static int getDisplayId() {

        HandoffMultiCastBaseManager castManager = service;
        int displayId;

        if (castManager instanceof MultiStreamCastManager) {

            displayId = ((MultiStreamCastManager) castManager).getDisplayIdByWindowName(deviceId);

        } else {
            displayId = 0;
        }

        HandoffManager handoffManagerInstance = HandoffManager.getInstance();
        ArrayList<String> allowedPrefixes = CommUtils.allowedPathPrefixes;

        if (handoffManagerInstance.getRemotePairedDevicesType(OneHopApplication.themeContext) == 2
                && !ActivityManagerEx.isMirrorCast("padCast")) {
            displayId = ActivityManagerEx.getVirtualDisplayId("padCast");
            TextHelper.logDebugStringInt("get sharescreen display id: ", displayId, TAG);
        }

        return displayId;
    }

    /**
     * Canonical public Downloads path plus the app's own cache/dragfile_template/ subpath, ending
     * in a slash like the other branch of updateCacheDir; null when the canonical path can't be
     * resolved.
     */
    public static String getDownloadPath() {
        String path;
        try {
            String canonicalPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .getCanonicalPath();
            String separator = File.separator;
            path = canonicalPath + separator + "com.huawei.pcassistant" + separator + "cache/dragfile_template/";
        } catch (IOException exception) {
            Log.e(TAG, "DragFileMgr getDownLoadPath IOException");
            path = null;
        }
        return path;
    }

    /**
     * Keeps the text after the last backslash and then after the last slash, so either separator
     * style works: "C:\dir\sub/c.txt" gives "c.txt". Only a null argument gives an empty result.
     */
    public static Optional<String> getFileNameFromRemote(String remoteFilePath) {
        if (remoteFilePath == null) {
            Log.e(TAG, "getFileNameFromRemote. remoteFilePath is null");
            return Optional.empty();
        }
        String[] windowsParts = remoteFilePath.split("\\\\");
        String[] parts = windowsParts[windowsParts.length - 1].split("/");
        return Optional.ofNullable(parts[parts.length - 1]);
    }

    /**
     * Describes a whole inbound drag as one FileInput of type 1 whose path is cacheDir, the
     * receiving directory, with totalLength and totalCount from the file list as JSON extra info.
     * The drag trace id, when present, is applied now and passed to the DragFileCallback so each
     * of its steps can hand it on.
     */
    public static FileInput buildDragFile() {
        String traceTag = PadCastHitraceManager.TAG;
        Optional traceId = PadCastHitraceManager.PadCastHitraceManagerHolder.INSTANCE
                .getTraceId(PadCastHitraceManager.TraceBusinessId.DRAG_TRACE);
        traceId.ifPresent(SinkMessageConsumer.onTraceIdSetA);
        FileInput fileInput = new FileInput();
        fileInput.type = 1;
        fileInput.path = cacheDir;
        fileInput.callback = new DragFileCallback(traceId);
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("totalLength", totalLength);
            extraInfo.put("totalCount", totalCount);
        } catch (JSONException exception) {
            Log.e(TAG, TextHelper.startBuilder("onDragFile json error, ").append(exception.getMessage()).toString());
        }
        fileInput.extraInfo = extraInfo.toString();
        return fileInput;
    }

    /** Appends "(n)" to the name of {@code file} until the result does not exist yet. */
    public static File getUniqueFile(File file, File target) {
        // New candidates are built in the parent of target; with a null parent target never
        // changes.
        String parent = target.getParent();
        int index = 1;
        while (target.exists()) {
            String name;
            try {
                // The base name always comes from file, not from the last candidate, so suffixes
                // don't pile up: a.txt, then a(1).txt, then a(2).txt, never a(1)(2).txt.
                name = file.getCanonicalFile().getName();
            } catch (IOException exception) {
                Log.e(TAG, "getCanonicalFile IOException!");
                // When the canonical name can't be read the occupied target is returned as it is.
                return target;
            }
            int dotIndex = name.lastIndexOf(".");
            StringBuilder builder = new StringBuilder(1024);
            // dotIndex > 0 keeps a leading dot as part of the name, so ".profile" becomes
            // ".profile(1)" instead of "(1).profile".
            if (dotIndex > 0) {
                String extension = name.substring(dotIndex, name.length());
                builder.append(name.substring(0, dotIndex));
                builder.append("(");
                builder.append(index);
                builder.append(")");
                builder.append(extension);
            } else {
                builder.append(name);
                builder.append("(");
                builder.append(index);
                builder.append(")");
            }
            if (parent != null) {
                target = new File(new StringBuilder(parent).append(File.separator).append(builder.toString()).toString());
            }
            index++;
        }
        return target;
    }

    /**
     * Reads a boolean system property with a default of false, and is false too when the extension
     * API is missing; its only use here is picking the share folder name.
     */
    public static boolean isBrandCust() {
        boolean result = false;
        try {
            result = SystemPropertiesEx.getBoolean("hw_sc.product.useBrandCust", false);
        } catch (NoExtAPIException exception) {
            Log.e(TAG, "no ext api exception");
        }

        SinkLogHelper.logStringAndFlag("brand cast result : ", result, TAG);
        return result;
    }

    /**
     * Exact, case-sensitive match against six fixed package names; null gives false.
     */
    public static boolean isFileProviderPackage(String packageName) {
        return packageName != null && (packageName.equals("com.android.email") || packageName.equals("com.huawei.email")
                || packageName.equals("com.huawei.notepad") || packageName.equals("com.huawei.hinote")
                || packageName.equals("com.huawei.android.launcher")
                || packageName.equals("com.huawei.associateassistant"));
    }

    /** Outside the CN region, apk and exe files may not be dragged out. */
    public static boolean isRestrictedFileType(Uri uri) {
        // The region comparison ignores case, and an unset property gives "" and so counts as
        // outside the region.
        if ("CN".equalsIgnoreCase(SystemPropertiesEx.get("ro.product.locale.region", ""))) {
            return false;
        }
        String lastPathSegment = uri.getLastPathSegment();
        int dotIndex;
        if (lastPathSegment == null) {
            dotIndex = -1;
        } else {
            dotIndex = lastPathSegment.lastIndexOf(".");
        }
        // dotIndex > 0 means a name that starts with its only dot, such as ".apk", has no
        // extension here and is allowed; the extension test ignores case, so "SETUP.EXE" is
        // refused.
        if (dotIndex > 0) {
            String extension = lastPathSegment.substring(dotIndex + 1);
            if (!"apk".equalsIgnoreCase(extension) && !"exe".equalsIgnoreCase(extension)) {
                return false;
            }
            TextHelper.logDebugStrings("find invalid file type : ", extension, TAG);
            return true;
        }
        return false;
    }

    /**
     * Asks WindowManagerEx through reflection; any failure or a non-Boolean result counts as
     * frozen, which keeps showWaitDialog from freezing rotation and so dismissWaitingDialog from
     * thawing it.
     */
    public static boolean isRotationFrozen() {

        try {
            Method method = WindowManagerEx.class.getDeclaredMethod("isRotationFrozen", new Class[0]);
            Object object = method.invoke(null);

            if (object instanceof Boolean) {
                return (Boolean) object;
            }
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "isRotationFrozen: catch NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "isRotationFrozen: catch IllegalAccessException");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "isRotationFrozen: catch InvocationTargetException");
        }
        return true;
    }

    /**
     * Handles a cancel from the peer. The UTF-8 payload is split on "#", and field 2, when present
     * and numeric, decides whether a cancel drag is injected into the target app. It sets
     * cancelled so later chunks and drag requests stop, cancels file transport 7, reports the drag
     * end and closes the waiting dialog.
     */
    public static void onCancel(byte[] content) {
        DroppableHandler.setDropping(false);
        String value = new String(content, StandardCharsets.UTF_8);
        LogUtils.logInfo(TAG, TextHelper.startBuilder("[onCancel]length of content: ").append(value.length()).toString());

        String parts[] = value.split("#");

        int left = 0;
        try {
            // A payload with fewer than three fields, or a non-numeric third field, leaves left at
            // 0 and so skips the injected cancel.
            if (parts.length > 2) {
                left = Integer.parseInt(parts[2]);
            }
        } catch (NumberFormatException exception) {
            Log.e(TAG, "[NumberFormatException]");
        }

        LogUtils.checkModuleLoggable(TAG);
        cancelled = true;
        FileTransportManager fileTransportManager = FileTransportManager.getInstance();
        fileTransportManager.cancelFileTransport(7);

        // Only with left equal to 1 and at least one file already dropped: a start event and then
        // an end event with a "windowscast cancel n/total" description and no data are sent at the
        // drop point, e.g. "windowscast cancel 2/5".
        if (left == 1) {
            LogUtils.logInfo(TAG, "sendCancelToApp");

            if (dragCount == 0L) {
                LogUtils.logInfo(TAG, "no need send cancel to app");
            } else {
                String mimetypes[] = {"text/uri-list"};

                String label = TextHelper.startBuilder("windowscast cancel ").append(dragCount).append("/").append(dragFileTotal).toString();

                ClipDescription description = new ClipDescription(label, mimetypes);

                Object localState = new Object();
                DragEvent dragEvent = DragEventEx.obtain(1, dragX, dragY, localState, description, null, true);
                WindowManagerEx.notifyDragAndDropForMultiDisplay(dragX, dragY, getDisplayId(), dragEvent);

                dragEvent = DragEventEx.obtain(4, dragX, dragY, localState, description, null, true);
                WindowManagerEx.notifyDragAndDropForMultiDisplay(dragX, dragY, getDisplayId(), dragEvent);
            }
        }

        // reportDragEnd resets dragCount, so it must come after the cancel label above has been
        // built.
        reportDragEnd();
        transferring = false;
        dismissWaitingDialog();
    }

    /**
     * Starts receiving a drag from the peer after onDragFileListNew recorded the totals; it is
     * ignored while cancelled. It reads the drop point, wraps cacheDir in one FileInput and starts
     * the transfer. With useNewChannel it creates a server session and sends its connection info
     * to the peer; otherwise it connects a socket and picks the transport by desktop mode. Any
     * connection failure goes to onConnectFailed.
     */
    public static void onDragFile(byte[] content) {

        String tag = TAG;
        LogUtils.logInfo(tag, "onDragFile");

        if (cancelled) {
            LogUtils.logInfo(tag, "onDragFile when cancel");
            return;
        }

        parseDragPosition(content);

        FileInput filesArray[] = new FileInput[1];
        filesArray[0] = buildDragFile();

        if (useNewChannel) {
            // Mode 4 for large transfers and 2 otherwise; the session asks for a single channel
            // with type list {3}.
            int transferMode = largeTransfer ? 4 : 2;
            ChannelType channelType = ChannelType.SINGLE_CHANNEL;
            ChannelConfig config = new ChannelConfig(remoteDevice, "com.huawei.pcassistant.file-transfer-session",
                    channelType, new int[]{3}, transferMode);
            FileTransportManager fileTransportManager = FileTransportManager.getInstance();
            SinkHolderOne sessionCallback = new SinkHolderOne();
            if (!SessionServerManager.createServerSession(config,
                    fileTransportManager.new SendSessionCallback(config, filesArray, sessionCallback))) {
                onConnectFailed();
            } else {
                // The config's hotspotAddress is what goes to the peer as the session name, with
                // the single-channel type.
                sendSessionToClient(config.hotspotAddress,
                        channelType.getType());
                // On the session path the dialog is raised only after the session was created; on
                // the socket path it is raised right after the connect attempt, whether or not it
                // succeeded.
                showWaitDialogIfNeeded();
            }
        } else {
            // Port and address come from ColorUtils, and 7 is the same transport id used for
            // launching and for cancelFileTransport in onCancel.
            Socket socket = AppLogger.connectSocket(ColorUtils.clientIp, ColorUtils.fileTransferPort, String.valueOf(7));
            showWaitDialogIfNeeded();
            StringBuilder builder = TextHelper.startBuilder("is newArch : ");
            String versionTag = CastFeatures.tag;

            LogUtils.logInfo(tag, builder.append(true).append(", isRemoteDevicePad : ").append(PadCommonUtils.isDesktopMode()).append(", isRunningOnPhone : ").append(OneHopDeviceStatus.isPhoneDevice()).toString());

            if (socket != null) {

                if (PadCommonUtils.isDesktopMode()) {
                    HandoffFileTransport.getInstance().launchSocketTransport(filesArray, 7, socket);
                } else {
                    FileTransportManager.getInstance().launchFileTransport(filesArray, 7, socket);
                }
            } else {
                onConnectFailed();
            }
        }

        HiTrace.clearId();
    }

    /**
     * Drops files that already sit in the local uri queue: each uri is copied into cacheDir and
     * dropped into the window under the point through four injected drag events. The loop stops at
     * once if external storage has less free space than fileTotalSize, telling the peer with type
     * 199 and ending the drag with 10001. A file that can't be opened is skipped without counting.
     */
    public static void onDragFileAppToApp(byte[] content) {

        LogUtils.logInfo(TAG, "onDragFileAppToApp");
        float x = 0.0F;
        float y = 0.0F;
        try {
            // The local x and y stay 0 when parsing fails, while dragX and dragY keep their
            // earlier values; the drop events below use the local pair.
            x = HandoffUtils.readInt(content, 1);
            y = HandoffUtils.readInt(content, 5);
            dragX = x;
            dragY = y;
        } catch (NumberFormatException exception) {
            Log.e(TAG, "onDragFileAppToApp NumberFormatException!");
        }

        LogUtils.checkModuleLoggable(TAG);

        dragReport.reset();
        dragReport.reportType = 45;
        dragReport.startTime = System.currentTimeMillis();
        dragReport.dragDirection = 3;
        dragReport.setConnectMode((useNewChannel) ? 1 : 0);

        dragCount = 0L;
        // dragFileTotal is the queue size before draining, so reportDragEnd sees success only when
        // every uri was copied and counted.
        dragFileTotal = DragEventHandler.getInstance().mUriQueue.size();
        HandoffUtils.sendDragEvent(10000, dragX, dragY, getDisplayId(), HandoffUtils.createEmptyClipData());

        // cancelled is cleared before copying, so an earlier cancel doesn't block this drag, while
        // a cancel arriving during the loop stops copyStreamToCache at its next chunk.
        cancelled = false;
        ConcurrentLinkedQueue uriQueue = DragEventHandler.getInstance().mUriQueue;

        while (uriQueue.size() > 0) {

            Uri fileUri = DragEventHandler.getInstance().pollUri();
            if (fileUri == null) {
                Log.e(TAG, "uri is null!");
                continue;
            }

            String tag = TAG;
            fileUri.toString();
            LogUtils.checkModuleLoggable(tag);
            // The target package is looked up at the point for every file so buildClipData can
            // pick the uri kind and grant for it.
            targetPackage = HandoffUtils.getTouchedWinPackageName(x, y, getDisplayId());
            long availableSpace = getAvailableSpace(externalStorageDir);
            // The check uses the total size announced for the drag, not the size of this one file,
            // and returns without reportDragEnd or resetting the counters.
            if (availableSpace < fileTotalSize) {
                Log.e(tag, TextHelper.startBuilder("storage not enough. FileLen: ").append(fileTotalSize).append(", remainLen:").append(availableSpace).toString());
                sendToChannel((short) 199, HandoffUtils.stringToUtf16Bytes(Long.toString(fileTotalSize)));
                HandoffUtils.sendDragEvent(10001, x, y, getDisplayId(), HandoffUtils.createEmptyClipData());
                return;
            }

            InputStream inputStream = null;
            boolean copied;

            try {
                inputStream = application.getContentResolver().openInputStream(fileUri);
                copyStreamToCache(inputStream, fileUri);
                copied = true;
            } catch (FileNotFoundException exception) {
                Log.e(TAG, "getFileFromApp FileNotFoundException");
                copied = false;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException exception) {
                        Log.e(TAG, "getFileFromApp IOException");
                    }
                }
            }

            // Only FileNotFoundException counts as failure here; a copy cut short by cancel or a
            // read error still counts as copied.
            if (!copied) {
                Log.e(TAG, "getFileFromApp failed");
                continue;
            }

            dragCount = dragCount + 1;
            ArrayList<String> allowedPrefixes = CommUtils.allowedPathPrefixes;
            String fileName = FileUtils.getFileName(OneHopApplication.themeContext, fileUri);
            long remainingCount = uriQueue.size();
            ClipData clipData = buildClipData(remainingCount, remainingCount, fileName);
            int displayId = getDisplayId();
            HandoffUtils.sendDragEvent(1, x, y, displayId, clipData);
            HandoffUtils.sendDragEvent(2, x, y, displayId, clipData);
            HandoffUtils.sendDragEvent(3, x, y, displayId, clipData);
            HandoffUtils.sendDragEvent(4, x, y, displayId, clipData);
            // A 20 ms pause separates the drops of successive files.
            try {
                Thread.sleep(20L);
            } catch (InterruptedException exception) {
                Log.e(TAG, "Thread InterruptedException!");
            }
        }

        LogUtils.checkModuleLoggable(TAG);
        dragReport.transmitPackageName = DragEventHandler.getInstance().mTopPackageName;
        dragReport.currentPackName = targetPackage;
        // The counters are reset after reportDragEnd, so this path reports dragCount against
        // dragFileTotal.
        String droppableTag = DroppableHandler.tag;
        // The droppable flag is read under the DroppableHandler class lock, as in
        // DragFileCallback.onStart.
        boolean droppable;
        synchronized (DroppableHandler.class) {
            LogUtils.logInfo(DroppableHandler.tag, "getIsDroppable");
            droppable = DroppableHandler.isDroppable;
        }
        // The closing 10001 event is sent only when the front window reports itself droppable.
        if (droppable) {
            HandoffUtils.sendDragEvent(10001, dragX, dragY, getDisplayId(), HandoffUtils.createEmptyClipData());
        }
        reportDragEnd();
        dragCount = 0L;
        dragBytes = 0L;
    }

    /**
     * The PC's progress of the current drag transfer (command 12): a percentage as text. It is
     * shown on the waiting dialog when that dialog is up; otherwise it is only logged.
     */
    public static void onDragFileProgress(byte[] content) {
        // A null payload is ignored without a log.
        if (content == null) {
            return;
        }
        int progress;
        try {
            // The payload is UTF-8 text trimmed before parsing, so "42\n" gives 42; anything not a
            // number ends the call with a log.
            progress = Integer.parseInt(new String(content, StandardCharsets.UTF_8).trim());
        } catch (NumberFormatException exception) {
            Log.e(TAG, "[onDragFileProgress]NumberFormatException");
            return;
        }
        LogUtils.logInfo(TAG, "[onDragFileProgress]progress: " + progress);
        synchronized (lock) {
            DragDropDialogActivity activity = dragDialogActivity;
            if (activity != null && activity.dialog instanceof ProgressDialog) {
                final ProgressDialog dialog = (ProgressDialog) activity.dialog;
                final int value = progress;
                // setProgress is posted to the activity's UI thread; the lock only guards reading
                // dragDialogActivity and its dialog.
                activity.runOnUiThread(() -> dialog.setProgress(value));
            }
        }
    }

    /**
     * Parses one UTF-16LE, "||"-separated message of the file list sent before a drag into this
     * device. Fields 0 to 4 are action, x, y, total count and total length, read only when there
     * are more than four fields; otherwise action 0 at point 0,0 is assumed and the totals keep
     * their old values. A malformed number sets cancelled, so onDragFile later ignores the drag.
     */
    public static void onDragFileListNew(byte[] message) {

        boolean analysis = false;
        int action;
        float posX;
        float posY;

        String content = new String(message, 0, message.length, StandardCharsets.UTF_16LE);
        LogUtils.checkModuleLoggable(TAG);
        String parts[] = content.split("\\|\\|");

        try {
            int arrLength = parts.length;

            action = 0;
            posX = 0F;
            posY = 0F;

            if (arrLength > 4) {
                action = Integer.parseInt(parts[0]);
                posX = (float) Integer.parseInt(parts[1]);
                posY = (float) Integer.parseInt(parts[2]);
                totalCount = Integer.parseInt(parts[3]);
                totalLength = Long.parseLong(parts[4]);
                LogUtils.checkModuleLoggable(TAG);
            }
        } catch (NumberFormatException exception) {
            Log.e(TAG, "[NumberFormatException] onDragFileListNew return!");
            cancelled = true;
            return;
        }

        switch (action) {
            // Action 0 starts a list: it clears the recorded file types, sends 10000 with empty
            // clip data and decides the dialog by count alone, so 2000 files show it however small
            // they are.
            case 0:
                DragFileTypeRecorder.fileTypes.clear();
                HandoffUtils.sendDragEvent(10000, posX, posY, getDisplayId(), HandoffUtils.createEmptyClipData());
                cancelled = false;
                waitingDialogShown = totalCount >= 2000;
                return;
            // Action 1 only adds more file names to the recorded types.
            case 1:
                checkFileTitles(parts);
                return;
            // Action 2 ends the list: it records the last names, takes the target package at the
            // point, starts the report and checks free space against the total length.
            case 2:
                checkFileTitles(parts);
                long listTotalLength = totalLength;
                int listTotalCount = totalCount;

                if (listTotalLength == 0L) {
                    Log.e(TAG, "[handleFileListEnd] finally totalLen is zero");
                }

                targetPackage = HandoffUtils.getTouchedWinPackageName(posX, posY, getDisplayId());

                // Report DragFile start information
                dragReport.reset();
                dragReport.dragDirection = 2;
                dragReport.reportType = 45;
                dragReport.startTime = System.currentTimeMillis();
                dragReport.dragFileCount = listTotalCount;
                dragReport.dragFileTotalSize = listTotalLength;
                if (useNewChannel) {
                    analysis = true;
                }
                dragReport.setConnectMode(analysis ? 1 : 0);

                long availableStorage = getAvailableSpace(externalStorageDir);
                // Not enough space: the drag is cancelled, the peer gets type 199 with the needed
                // byte count, the drag ends with 10001 and a failure is reported; the dialog is
                // dismissed only for 2000 or more files, the case in which action 0 set it.
                if (availableStorage < listTotalLength) {
                    Log.e(TAG, "storage not enough. FileLen: " + totalLength + ", remainLen:" + availableStorage);
                    cancelled = true;
                    sendToChannel((short) 199, HandoffUtils.stringToUtf16Bytes(Long.toString(totalLength)));
                    HandoffUtils.sendDragEvent(10001, posX, posY, getDisplayId(), HandoffUtils.createEmptyClipData());
                    if (listTotalCount >= 2000) {
                        dismissWaitingDialog();
                    }
                    DftReporter.InstanceHolder.INSTANCE.reportFailInfo(950010001, 6);
                } else if (listTotalCount < 2000) {
                    waitingDialogShown = totalLength > 4194304L;
                }

                return;
            default:
                SinkLogHelper.logErrorWithCode("onDragFileListNew invalid type : ", action, TAG);
                return;
        }
    }

    /**
     * Finishes the report of the current drag only when file types were recorded: success when
     * dragCount equals dragFileTotal, otherwise -1 with "user canceled.". When both package names
     * are known it also queues message 63 with the entry on BdReporter's handler and clears the
     * names. The dropping flag is always cleared; counters and types are reset only when types
     * were recorded.
     */
    public static void reportDragEnd() {
        DroppableHandler.setDropping(false);
        if (DragFileTypeRecorder.fileTypes.isEmpty()) {
            return;
        }
        dragReport.fileTypes = DragFileTypeRecorder.getFileTypes();
        // With dragFileTotal 5, five dropped files give result 0 and four give -1.
        if (dragCount == dragFileTotal) {
            dragReport.dropMode = 0;
            dragReport.errorMsg = null;
        } else {
            dragReport.dropMode = -1;
            dragReport.errorMsg = "user canceled.";
        }
        dragReport.endTime = System.currentTimeMillis();
        dragReport.dragFileSuccessCount = dragCount;
        dragReport.dragFileSuccessTotalSize = dragBytes;
        dragReport.reportDragAndDrop();
        dragReport.reportSummaryEvent();
        DragDataReportManager dragDataReportManager = dragReport;
        if (TextUtils.isEmpty(dragDataReportManager.transmitPackageName) || TextUtils.isEmpty(dragDataReportManager.currentPackName)) {
            LogUtils.logInfo("DragDataReportManager", "mTransmitPackageName or mCurrentPackName is null");
        } else {
            dragDataReportManager.entry.mFileTypes = dragDataReportManager.fileTypes;
            dragDataReportManager.entry.mDragFileCount = dragDataReportManager.dragFileCount;
            dragDataReportManager.entry.mDragFileTotalSize = dragDataReportManager.dragFileTotalSize;
            dragDataReportManager.entry.mResultCode = dragDataReportManager.dropMode;
            dragDataReportManager.entry.mTransmitPackageName = dragDataReportManager.transmitPackageName;
            dragDataReportManager.entry.mCurrentPackName = dragDataReportManager.currentPackName;
            BdReporter.getInstance();
            DragDataReportEntry entry = dragDataReportManager.entry;
            if (entry == null) {
                Log.e("Handoff-BDReporter", "reportDragFileAppToApp...entry null");
            } else {
                Handler reportHandler = BdReporter.reportHandler;
                // When the handler is null this entry is not sent; the code only calls
                // initReportHandler.
                if (reportHandler != null) {
                    reportHandler.obtainMessage(63, entry).sendToTarget();
                } else {
                    Log.e("Handoff-BDReporter", "reportDragFileAppToApp...sReportHandler is null");
                    BdReporter.initReportHandler();
                }
            }
            dragDataReportManager.transmitPackageName = "";
            dragDataReportManager.currentPackName = "";
        }
        dragCount = 0L;
        dragBytes = 0L;
        DragFileTypeRecorder.fileTypes.clear();
    }

    /**
     * Undoes the registration made in init.
     */
    public static void unregisterScreenListener() {
        ScreenStatusManager.getInstance().removeListener(screenListener);
    }

    /** Callback of the single file transfer that drops the received files into the app under the finger. */
    public static final class DragFileCallback implements FileTransferCallback {
        /**
         * Trace id captured when buildDragFile ran; each callback hands it to a different
         * SinkMessageConsumer consumer when present.
         */
        public Optional<HiTraceId> traceId;

        public DragFileCallback(Optional<HiTraceId> traceId) {
            this.traceId = traceId;
        }

        @Override
        public final void onStart(String path, int code) {
            traceId.ifPresent(SinkMessageConsumer.onTraceIdSetB);
            LogUtils.logInfo(TAG, "source receive file launchFileTransport onStart");
            dragCount = 0L;
            dragBytes = 0L;
            String droppableTag = DroppableHandler.tag;
            boolean droppable;
            synchronized (DroppableHandler.class) {
                LogUtils.logInfo(DroppableHandler.tag, "getIsDroppable");
                droppable = DroppableHandler.isDroppable;
            }
            frontDroppable = droppable;
            DroppableHandler.setDropping(true);
            DragDropReportManager.getInstance().setRemoteDeviceId(PadCommonUtils.getRemoteDeviceId());
            HiTrace.clearId();
        }

        @Override
        public final void onResult(String path, int reason, int code) {
            traceId.ifPresent(SinkMessageConsumer.onTraceIdSetC);
            Log.e(TAG, "source receive file launchFileTransport fail, reason : " + reason);
            DroppableHandler.setDropping(false);
            if (!DragFileTypeRecorder.fileTypes.isEmpty()) {
                dragReport.fileTypes = DragFileTypeRecorder.getFileTypes();
                DragDataReportManager report = dragReport;
                report.dropMode = -1;
                report.errorMsg = "translate socket error.";
                report.endTime = System.currentTimeMillis();
                DragDataReportManager report1 = dragReport;
                report1.dragFileSuccessCount = dragCount;
                report1.dragFileSuccessTotalSize = dragBytes;
                report1.reportDragAndDrop();
                DragDataReportManager report2 = dragReport;
                report2.dragDropErrorType = 1;
                report2.reportSummaryEvent();
                dragReport.reportEndEvent();
                DragFileTypeRecorder.fileTypes.clear();
            }
            HandoffUtils.sendDragEvent(10001, dragX, dragY, getDisplayId(), HandoffUtils.createEmptyClipData());
            closeTransfer();
            transferring = false;
            dismissWaitingDialog();
            dragCount = 0L;
            dragBytes = 0L;
            HiTrace.clearId();
        }

        @Override
        public final void onSuccess(String path, int code, long size) {
            traceId.ifPresent(SinkMessageConsumer.onTraceIdSetD);
            String tag = TAG;
            LogUtils.logInfo(tag, "source receive file onSuccess");
            if (PadCommonUtils.isDesktopMode()) {
                DragDropReportManager.getInstance().reportCastData("file", 2);
            }
            if (!DragFileTypeRecorder.fileTypes.isEmpty()) {
                dragReport.fileTypes = DragFileTypeRecorder.getFileTypes();
                DragDataReportManager report = dragReport;
                report.dropMode = 0;
                report.errorMsg = null;
                report.endTime = System.currentTimeMillis();
                DragDataReportManager report1 = dragReport;
                report1.dragFileSuccessCount = dragCount;
                report1.dragFileSuccessTotalSize = dragBytes;
                report1.reportDragAndDrop();
                if (PadCommonUtils.isDesktopMode()) {
                    dragReport.dragDirection = 7;
                } else {
                    dragReport.dragDirection = 2;
                }
                dragReport.reportSummaryEvent();
                DragFileTypeRecorder.fileTypes.clear();
            }
            transferring = false;
            dragCount = 0L;
            dragBytes = 0L;
            // The branch follows the snapshot from onStart, not the window's current state.
            if (frontDroppable) {
                dismissWaitingDialog();
                HandoffUtils.sendDragEvent(10001, dragX, dragY, getDisplayId(), HandoffUtils.createEmptyClipData());
            } else {
                LogUtils.logInfo(tag, "front window is not droppable, Go to file manager.");
                Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                scanIntent.setPackage("com.android.providers.media.module");
                StringBuilder builder = TextHelper.startBuilder("file://").append(Environment.getExternalStorageDirectory().getPath());
                String shareDir = instantShareDir;
                scanIntent.setData(Uri.parse(builder.append(shareDir).toString()));
                application.sendBroadcast(scanIntent);
                LogUtils.checkModuleLoggable(tag);
                int romVersion = CastFeatures.getEmuiSdkInt();
                String fileManagerPackage = "com.huawei.filemanager";
                String launchPackage;
                // A version of 25 or more from CastFeatures picks one file manager package and an
                // older one the other; the same rule is applied again below for enabling it.
                if (romVersion >= 25) {
                    launchPackage = "com.huawei.filemanager";
                } else {
                    launchPackage = "com.huawei.hidisk";
                }
                Application app = application;
                // A null application also enters this branch but then only logs; with an
                // application the file manager is launched only when it is enabled.
                if (app == null || PadCommonUtils.isAppEnabled(app, launchPackage)) {
                    String shareDirPath = Environment.getExternalStorageDirectory().getPath() + shareDir;
                    if (application != null) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.setType("filemanager.dir/*");
                        intent.setPackage(launchPackage);
                        intent.putExtra("curr_dir", shareDirPath);
                        intent.setFlags(805306368);
                        IntentExEx.addHwFlags(intent, 16777216);
                        try {
                            ActivityOptions options = ActivityOptions.makeBasic();
                            HandoffManager handoffManager = HandoffManager.getInstance();
                            ArrayList<String> allowedPrefixes = CommUtils.allowedPathPrefixes;
                            // The padCast virtual display is used when the paired type is 2 and
                            // not mirror-casting; a MultiStreamCastManager service then overrides
                            // that with getDisplayId.
                            if (handoffManager.getRemotePairedDevicesType(OneHopApplication.themeContext) == 2
                                    && !ActivityManagerEx.isMirrorCast("padCast")) {
                                options.setLaunchDisplayId(ActivityManagerEx.getVirtualDisplayId("padCast"));
                            }
                            if (service instanceof MultiStreamCastManager) {
                                options.setLaunchDisplayId(getDisplayId());
                            }
                            application.startActivity(intent, options.toBundle());
                        } catch (ActivityNotFoundException exception) {
                            Log.e(TAG, "startFileManagerActivity: Activity not found exception");
                        }
                    } else {
                        Log.e(tag, "mApplication is null.");
                    }
                }
                dismissWaitingDialog();
                if (CastFeatures.getEmuiSdkInt() < 25) {
                    fileManagerPackage = "com.huawei.hidisk";
                }
                // The chosen file manager package is enabled if disabled; this runs after the
                // launch step above.
                if (!PadCommonUtils.isAppEnabled(application, fileManagerPackage)) {
                    PadCommonUtils.enableApp(application, fileManagerPackage);
                }
            }
            DroppableHandler.setDropping(false);
            HiTrace.clearId();
        }

        @Override
        public final void onSingleSuccess(String destFileName, int index, int totalNum, long fileSize) {
            traceId.ifPresent(SinkMessageConsumer.onTraceIdSetE);
            if (destFileName == null) {
                Log.e(TAG, "dropFileSingleSuccess destFileName is null");
            } else {
                dragCount = (long) (index + 1);
                dragBytes += fileSize;
                String fileName = destFileName.substring(destFileName.lastIndexOf(File.separatorChar) + 1);
                int lastFile = (index == totalNum - 1) ? 0 : 1;
                String str = TAG;
                LogUtils.logInfo(str, TextHelper.startBuilder("onSingleSuccess, fileNameLen: ").append(destFileName.length()).append(" index: ").append(index).append(" totalNum: ").append(totalNum).append(" fileSize: ").append(fileSize).toString());
                // A negative size skips the drop or save, while the counters above have already
                // changed.
                if (fileSize >= 0) {
                    long isLastFile = (long) lastFile;
                    ClipData clipData = buildClipData(isLastFile, isLastFile, fileName);
                    if (!frontDroppable) {
                        LogUtils.logInfo(str, "Save file to instant share dir.");
                        saveToInstantShare(fileName, fileSize);
                    } else {
                        LogUtils.logInfo(str, "Execute drop to app process.");
                        int displayId = getDisplayId();
                        HandoffUtils.sendDragEvent(1, dragX, dragY, displayId, clipData);
                        HandoffUtils.sendDragEvent(2, dragX, dragY, displayId, clipData);
                        HandoffUtils.sendDragEvent(3, dragX, dragY, displayId, clipData);
                        HandoffUtils.sendDragEvent(4, dragX, dragY, displayId, clipData);
                    }
                    if (PadCommonUtils.isDesktopMode()) {
                        DragDropReportManager.getInstance().addDragFileType(destFileName);
                    }
                }
            }
            HiTrace.clearId();
        }

        @Override
        public final void onProgress(String path, long transferred, long total, int index, int totalNum) {}
    }

    /** Callback of the transfer of the files dragged out of this device. */
    public static final class GetFileCallback implements FileTransferCallback {
        @Override
        public final void onStart(String path, int code) {
            LogUtils.logInfo(TAG, TextHelper.startBuilder("getFileNew start filePath len").append(path.length()).toString());
        }

        @Override
        public final void onResult(String path, int reason, int code) {
            SinkLogHelper.logErrorWithCode("getFileNew fail, reason: ", reason, TAG);
            if (!DragFileTypeRecorder.fileTypes.isEmpty()) {
                dragReport.dragDropErrorType = 1;
                reportDragResult(-1, "translate socket error.");
                dragReport.reportEndEvent();
                DragFileTypeRecorder.fileTypes.clear();
            }
            transferring = false;
            closeTransfer();
            // The dialog is dismissed only above 4 MiB, the same bound checkLargeFile uses to show
            // it.
            if (fileTotalSize > 4194304L) {
                dismissWaitingDialog();
            }
        }

        @Override
        public final void onSuccess(String path, int code, long size) {
            LogUtils.logInfo(TAG, TextHelper.startBuilder("getFileNew success filePath len").append(path.length()).toString());
            if (!DragFileTypeRecorder.fileTypes.isEmpty()) {
                reportDragResult(0, null);
                DragFileTypeRecorder.fileTypes.clear();
            }
            transferring = false;
            if (fileTotalSize > 4194304L) {
                dismissWaitingDialog();
            }
        }

        @Override
        public final void onProgress(String path, long transferred, long total, int index, int totalNum) {
            LogUtils.checkModuleLoggable(TAG);
        }

        @Override
        public final void onSingleSuccess(String destFileName, int index, int totalNum, long fileSize) {
            LogUtils.logInfo(TAG, TextHelper.startBuilder("getNewFile onSingleSuccess ->  destFileName len").append(destFileName.length())
                    .append(" index : ").append(index).append(" , totalNum : ").append(totalNum).append(" fileSize ")
                    .append(fileSize).toString());
            dragCount = index + 1;
            dragBytes += fileSize;
        }
    }
}
