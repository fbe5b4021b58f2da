/*
 * Collects the distinct file extensions of dragged file names into one shared static list and
 * turns them into a semicolon-separated summary. addFileType adds each new lowercased extension
 * once and records names without a dot as "unknown". joinFileTypes caps the summary at 20 entries
 * and roughly 1024 characters, and marks an overflow past 20 with "...".
 */
package app.device;

import app.handoff2.TextHelper;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.LogUtils;

public class DragFileTypeRecorder {
    public static final String TAG = TextHelper.appendSimpleName(DragFileTypeRecorder.class, TextHelper.startBuilder("HANDoff-"));
    public static ArrayList<String> fileTypes = new ArrayList();

    public static void addFileType(String fileName) {
        if (fileName == null) {
            Log.e(TAG, "addDragFileTypeList fileName is null");
            return;
        }
        LogUtils.checkModuleLoggable(TAG);
        if (fileName.lastIndexOf(".") == -1) {
            if (fileTypes.contains("unknown")) {
                return;
            }
            fileTypes.add("unknown");
            return;
        }
        // The substring starts at the last dot and so keeps it, e.g. "Photo.JPG" gives ".jpg", and
        // "a.tar.GZ" gives ".gz".
        String fileType = fileName.substring(fileName.lastIndexOf(".")).toLowerCase(Locale.ENGLISH);
        if (fileTypes.contains(fileType)) {
            return;
        }
        fileTypes.add(fileType);
    }

    public static String getFileTypes() {
        return joinFileTypes(fileTypes);
    }

    public static String joinFileTypes(List<String> fileTypesList) {
        if (fileTypesList == null) {
            return "";
        }
        int MAX_FILE_TYPES_STRING_LENGTH = 1024;
        int MAX_FILE_TYPES_COUNTS = 20;
        StringBuilder sb = new StringBuilder(MAX_FILE_TYPES_STRING_LENGTH);
        int count = 0;
        if (MAX_FILE_TYPES_COUNTS < fileTypesList.size()) {
            count = MAX_FILE_TYPES_COUNTS;
        } else {
            count = fileTypesList.size();
        }
        int index = 0;
        // The entry is appended only while the current length plus that entry stays below 1024, so
        // the first entry that would reach the limit stops the loop. The ";" added after it can
        // still take the length to 1024.
        while (index < count && sb.length() < MAX_FILE_TYPES_STRING_LENGTH - fileTypesList.get(index).length()) {
            sb.append(fileTypesList.get(index));
            sb.append(";");
            index++;
        }
        // This is empty when the list is empty or the first entry alone is too long, and returning
        // here keeps the substring below from getting an end index of -1.
        if (sb.length() <= 0) {
            return "";
        }
        // The "..." marker depends only on the list size, so a summary cut short by length alone
        // gets no marker.
        if (fileTypesList.size() > MAX_FILE_TYPES_COUNTS) {
            sb.append("...");
            sb.append(";");
        }
        // This drops the trailing ";", e.g. ".jpg;.png;" becomes ".jpg;.png".
        return sb.substring(0, sb.length() - 1);
    }
}
