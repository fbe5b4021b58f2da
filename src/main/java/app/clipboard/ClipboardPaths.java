/*
 * Defines the clipboard directory path, built from the external storage root, the file separator
 * and HwClipboard.
 */
package app.clipboard;

import android.os.Environment;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.io.File;

public final class ClipboardPaths {
    public static final String clipboardDir = SinkLogHelper.appendTwoStrings(new StringBuilder().append(Environment.getExternalStorageDirectory()), File.separator, "HwClipboard");
}
