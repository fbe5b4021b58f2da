/*
 * Helps open files received from the peer: it takes a lowercased name and suffix from a path, maps
 * the suffix to a MIME type, opens the system file manager at the share or screenshots folder, and
 * starts the view intent kept in mOpenDocIntent. The one instance from getInstance carries that
 * prepared intent and the default-app details between calls.
 */
package app.handoff15;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import app.handoff11.AppLogger;
import app.handoff2.TextHelper;
import util.LogUtils;

public final class OpenFileUtils {
    public static OpenFileUtils sInstance;
    public String mFileName;
    /**
     * The view intent prepared for the received document; message 9 of the receive view starts it.
     */
    public Intent mOpenDocIntent;
    public boolean mIsLogEnabled = false;
    /**
     * Whether the user has a default app for the document type, and that app's package.
     */
    public boolean mIsHaveDefaultMode = false;
    public String mPreferredAppPkgName;

    /**
     * Created on the first call and reused afterwards; creation takes no lock.
     */
    public static OpenFileUtils getInstance() {
        if (sInstance == null) {
            sInstance = new OpenFileUtils();
        }
        return sInstance;
    }

    /**
     * Returns the part after the last slash, lowercased with Locale.US so the result does not
     * depend on the device language: /sdcard/Share/Report.PDF gives report.pdf, and a path without
     * a slash comes back whole in lower case. path must not be null, because the catch covers only
     * index errors, which yield null.
     */
    public final String getFileName(String path) {
        String fileName;
        try {
            fileName = path.substring(path.lastIndexOf("/") + 1, path.length()).toLowerCase(Locale.US);
        } catch (StringIndexOutOfBoundsException e) {
            Log.e("handoffOpenFileUtils", TextHelper.startBuilder("getFileName: e:").append(e.getMessage()).toString());
            fileName = null;
        }
        TextHelper.logDebugStrings("fileName ==========", fileName, "handoffOpenFileUtils");
        return fileName;
    }

    /**
     * Returns null for a file that does not exist. Otherwise it takes the text after the last dot,
     * lowercased: Report.PDF gives pdf, archive.tar.gz gives gz, and a name without a dot comes
     * back whole, so README gives readme.
     */
    public final String getFileSuffix(File file) {
        String str = null;
        if (!file.exists()) {
            Log.e("handoffOpenFileUtils", " openDocument failed : file is not exists");
            return null;
        }
        try {
            str = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()).toLowerCase(Locale.US);
        } catch (StringIndexOutOfBoundsException e) {
            Log.e("handoffOpenFileUtils", TextHelper.startBuilder("getFileSuffix: e:").append(e.getMessage()).toString());
        }
        return str;
    }

    public final String getMimeType(String fileSuffix) {
        String mimeType = "*/*";
        if (fileSuffix == null) {
            Log.e("handoffOpenFileUtils", "fileSuffix is null !");
            return "*/*";
        }
        switch (fileSuffix) {
            case "chm":
                mimeType = "application/x-chm";
                break;
            case "csv":
            case "xls":
            case "xlt":
            case "xlsm":
            case "xlsx":
            case "xltm":
            case "xltx":
                mimeType = "application/vnd.ms-excel";
                break;
            case "doc":
            case "dot":
            case "rtf":
            case "txt":
            case "xml":
            case "docm":
            case "docx":
            case "dotm":
            case "dotx":
                mimeType = "application/msword";
                break;
            case "pdf":
                mimeType = "application/pdf";
                break;
            case "ppt":
            case "pptx":
                mimeType = "application/vnd.ms-powerpoint";
                break;
            default:
                break;
        }
        return mimeType;
    }

    /**
     * For a PC-to-phone transfer the file manager opens at the share folder under external
     * storage, which is created first if missing; otherwise it opens at Pictures/Screenshots. If
     * the canonical storage path cannot be read, an empty folder path is passed. Failures to
     * create the folder or to start the activity are only logged.
     */
    public final void openFileManager(Context context) {
        boolean isPcToPhone = HandoffManager.getInstance().isPcToPhoneTransmission(context);
        Intent intent = new Intent();
        LogUtils.checkModuleLoggable("handoffOpenFileUtils");
        if (isPcToPhone) {
            String str = FileUtils.shareDirPath;
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(Environment.getExternalStorageDirectory().getCanonicalPath());
                sb.append(File.separator);
                sb.append(FileUtils.shareDirName);
                str = sb.toString();
                File file = new File(str);
                if (!file.exists() && !file.mkdirs()) {
                    AppLogger.error(FileUtils.tag, "mkdir error");
                }
            } catch (IOException unused) {
                AppLogger.error(FileUtils.tag, "getHuaweishareDir error");
                str = "";
            }
            intent.putExtra("curr_dir", str);
        } else {
            intent.putExtra("curr_dir", Environment.getExternalStorageDirectory().getPath() + "/Pictures/Screenshots");
        }
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setAction("android.intent.action.VIEW");
        intent.setType("filemanager.dir/*");
        intent.putExtra("key_from", "key_from_bookmarks");
        intent.setFlags(268435456);
        try {
            context.startActivity(intent);
        } catch (Exception unused2) {
            Log.w("handoffOpenFileUtils", "phone not dir");
        }
    }

    /**
     * No preferred viewer is installed: the system resolves mOpenDocIntent and it is started at
     * once.
     */
    public final void openWithSystemFramework(Context context) {
        // Logs and returns when no intent has been prepared; a missing viewer is logged rather
        // than thrown to the caller.
        if (mOpenDocIntent == null) {
            Log.e("handoffOpenFileUtils", "openWithSystemFramework: mOpenDocIntent is null");
            return;
        }
        try {
            context.startActivity(mOpenDocIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("handoffOpenFileUtils", "openWithSystemFramework: no viewer, " + e.getMessage());
        }
    }
}
