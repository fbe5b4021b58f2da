/*
 * Checks that a file path resolves inside external storage, closes streams while ignoring close
 * errors, and tags a file with the S2 security level. The tag goes through the file protection
 * policy manager, using the context held by the handoff clipboard manager. The methods are
 * independent static helpers.
 */
package app.clipboard;

import app.handoff2.TextHelper;

import android.os.Environment;
import android.util.Log;

import com.huawei.fileprotect.HwSfpPolicyManager;
import com.huawei.naturalbase.service.HandoffClipboardManager;
import com.huawei.naturalbase.service.NBClipboardManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class ImageFileUtils {
    public static boolean isFileNameLegal(String path) {
        boolean legal;
        // path must be non-null, since its length is read first; only lengths from 1 to 2058 go on
        // to the storage check.
        if (path.length() <= 0 || path.length() > 2058) {
            Log.e("ImageManager", "file path is illegal");
            return false;
        }
        File file = new File(path);
        try {
            String canonicalPath = Environment.getExternalStorageDirectory().getCanonicalPath();
            if (canonicalPath != null) {
                // Appending a separator to both sides makes the check match whole directory names,
                // so a sibling such as /sdcardX fails against /sdcard while /sdcard itself passes.
                legal = (file.getCanonicalPath() + File.separator).startsWith(canonicalPath + File.separator);
            } else {
                legal = false;
            }
        } catch (IOException unused) {
            Log.e("ImageManager", "checkFilePath Exception");
            legal = false;
        }
        Log.i("ImageManager", "isFileNameLegal : " + legal);
        return legal;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.getMessage();
            }
        }
    }

    public static void setFileSecurityLabel(String path) {
        HandoffClipboardManager handOffClipBoarManager = NBClipboardManager.getInstance().getHandOffClipBoarManager();
        // With no handoff clipboard manager, no label is set and 0 is logged as the result.
        TextHelper.logInfoStringInt("set file lable S2 result : ", handOffClipBoarManager != null ? HwSfpPolicyManager.getDefault().setLabel(handOffClipBoarManager.context, path, "SecurityLevel", "S2", 0) : 0, "ImageManager");
    }
}
