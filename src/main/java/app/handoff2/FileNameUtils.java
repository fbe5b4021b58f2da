/*
 * Shortens over-long file names to a 220-byte UTF-8 limit and confines paths to a directory after
 * NFKC normalization and canonical resolution. It also deletes a file only when its path passes
 * that check against external storage, and picks an unused name by adding a counter. Deletion goes
 * through checkExternalFilePath, which resolves the external storage root and hands it to
 * checkFilePathUnder. The methods are static and keep no state, and failures are logged and
 * returned as null or false.
 */
package app.handoff2;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.regex.Pattern;

import com.huawei.pcassistant.service.sink.SinkLogHelper;
import util.LogUtils;

public final class FileNameUtils {

    /**
     * Returns the name unchanged when its UTF-8 form is at most 220 bytes, and null for null
     * input. A longer name is split at its last dot into prefix and extension. Only the prefix is
     * shortened; the extension is kept whole.
     */
    public static String blockBigFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String modifiedFileName;
        int length;
        try {
            length = fileName.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            Log.e("HandoffFileTransportUtil", TextHelper.startBuilder("download blockBigFileName fileName getBytes e:")
                    .append(e.getMessage())
                    .toString());
            return null;
        }

        if (length > 220) {
            LogUtils.logInfo("HandoffFileTransportUtil", "blockBigFileName getBytes length = " + length);
            String prefix;
            String suffix;
            // Without a dot the whole name is prefix and the extension is empty. With several dots
            // only the part after the last one is the extension, so "a.tar.gz" keeps ".gz".
            if (!fileName.contains(".")) {
                LogUtils.logInfo("HandoffFileTransportUtil", "blockBigFileName, but filename do not contain .");
                prefix = fileName;
                suffix = "";
            } else {
                prefix = fileName.substring(0, fileName.lastIndexOf("."));
                suffix = fileName.substring(fileName.lastIndexOf("."));
            }
            StringBuilder buffer = new StringBuilder(10);
            String TAG = "HandoffFileTransportUtil";
            String regex = "[^x00-xff]";

            // When the pattern finds a match, the prefix is trimmed by UTF-8 byte count in the
            // loop below. Otherwise the else branch cuts it by char count.
            if (!"".equals(fileName) && Pattern.compile(regex).matcher(fileName).find()) {
                // 逐个字符截短前缀，直到字节长度不超过限制
                int blockLen = 220 - suffix.getBytes(StandardCharsets.UTF_8).length;
                // Worked example: with suffix ".txt", blockLen is 216, and a prefix of 100
                // three-byte chars is 300 bytes. On entry, length holds the whole name's byte
                // count; inside the loop it holds the prefix's byte count only. The loop ends at
                // 72 chars (216 bytes), so the result is exactly 220 bytes.
                int nameLen = prefix.length();
                int step = 0;
                while (length > blockLen) {
                    try {
                        // Because prefix is reassigned each pass, nameLen - step equals its length
                        // on the first pass and is one char shorter on each later pass. Once that
                        // value falls below zero, substring throws and null is returned.
                        int before = nameLen - step;
                        prefix = prefix.substring(0, before);
                        length = prefix.getBytes("UTF-8").length;
                        step++;
                    } catch (UnsupportedEncodingException | StringIndexOutOfBoundsException e2) {
                        Log.e(TAG, TextHelper.startBuilder("download blockBigFileName e:")
                                .append(e2.getMessage())
                                .toString());
                        return null;
                    }
                }
                modifiedFileName = SinkLogHelper.appendTwoStrings(buffer, prefix, suffix);
            } else {
                // Char-count cut: keeps the first 220 - suffix.length() chars of the prefix, for
                // example 216 for ".txt", counted in chars and not in bytes.
                buffer.append(prefix.substring(0, 220 - suffix.length())).append(suffix);
                modifiedFileName = buffer.toString();
            }
        } else {
            modifiedFileName = fileName;
        }
        return modifiedFileName;
    }

    /**
     * checkFilePath
     * checkFilePathUnder
     *
     * @param file 接收文件
     * @return 是否安全
     */
    public static boolean checkExternalFilePath(String file) {
        String canonicalPath;
        try {
            // The external storage root is taken in canonical form so that it compares like for
            // like with the canonical target path in checkFilePathUnder.
            canonicalPath = Environment.getExternalStorageDirectory().getCanonicalPath();
        } catch (IOException e) {
            Log.e("HandoffFileTransportUtil", "checkFilePath Exception");
            canonicalPath = "";
        }
        return checkFilePathUnder(canonicalPath, file);
    }

    /**
     * Accepts path only when its canonical form, after NFKC normalization, is parentDir itself or
     * lies inside it. A null parentDir, an empty path or one over 2058 chars gives false, and a
     * null path throws NullPointerException on length().
     */
    public static boolean checkFilePathUnder(String parentDir, String path) {
        if (path.length() <= 0 || path.length() > 2058) {
            Log.e("HandoffFileTransportUtil", "file path is illegal");
            return false;
        }
        // NFKC folds compatibility characters, such as fullwidth letters, into their plain forms
        // before the path is resolved, so both spellings are judged the same.
        File checkFile = new File(Normalizer.normalize(path, Normalizer.Form.NFKC));
        boolean valid = false;
        if (parentDir != null) {
            try {
                // getCanonicalPath removes "." and ".." segments, so "/root/a/../../etc" is judged
                // by where it resolves. With parentDir "/storage/emulated/0",
                // "/storage/emulated/0/Download/a.txt" passes but "/storage/emulated/01/a.txt"
                // does not.
                String filepath = checkFile.getCanonicalPath();
                // A prefix comparison against parentDir that ends on a path separator boundary.
                if (filepath.equals(parentDir) || filepath.startsWith(
                        parentDir.endsWith(File.separator) ? parentDir : parentDir + File.separator)) {
                    valid = true;
                }
            } catch (IOException e) {
                Log.e("HandoffFileTransportUtil", "checkFilePath Exception");
            }
        }

        SinkLogHelper.logStringAndFlag("isFileNameLegal : ", valid, "HandoffFileTransportUtil");
        return valid;
    }

    /**
     * Deletes only an existing regular file whose normalized path lies under external storage.
     * Directories, missing files, outside paths and a failed delete all give false. The same
     * normalized name is used for the check and for the File, so the file deleted is the one that
     * was checked.
     */
    public static boolean deleteFileSafely(String fileName) {
        String normalizeFileName = Normalizer.normalize(fileName, Normalizer.Form.NFKC);
        if (!checkExternalFilePath(normalizeFileName)) {
            return false;
        } else {
            File file = new File(normalizeFileName);
            if (file.isFile() && file.exists()) {
                return file.delete();
            }
            return false;
        }
    }

    /**
     * 当指定的文件存在时，为其生成一个尚不存在的新文件名
     * @param file 要重命名的文件
     * @return 不存在的文件，如果重命名失败，返回null
     */
    public static File renameFileIfExists(File file) {
        String realPath;
        try {
            // Works on the canonical path, so the split and every generated name use the resolved
            // absolute location.
            realPath = file.getCanonicalPath();
        } catch (IOException e) {
            Log.e("HandoffFileTransportUtil",
                    TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("renameFile. exception occured: ")));
            return null;
        }

        String prefix = null;
        String suffix = null;
        try {
            // Uses the last dot in the file name part of the canonical path. With no dot there,
            // substring(0, -1) throws and null is returned. The suffix, dot included, may be at
            // most 10 chars.
            int lastDotIndex = realPath.lastIndexOf(".");
            if (lastDotIndex < realPath.lastIndexOf(File.separator)) {
                lastDotIndex = -1;
            }
            prefix = realPath.substring(0, lastDotIndex);
            suffix = realPath.substring(lastDotIndex);
        } catch (StringIndexOutOfBoundsException e) {
            Log.e("HandoffFileTransportUtil", TextHelper.startBuilder("renameFile. exception occured: ")
                    .append(e.getMessage())
                    .toString());
        }

        if (prefix == null || suffix == null) {
            TextHelper.logErrorStrings("renameFile.", "prefix or suffix is null !", "HandoffFileTransportUtil");
            return null;
        }

        // A prefix over 8192 chars is rejected with null before any name is generated.
        if (prefix.length() > 8192) {
            TextHelper.logErrorStrings("renameFile.", "prefix is invalid !", "HandoffFileTransportUtil");
            return null;
        }

        if (suffix.length() > 10) {
            TextHelper.logErrorStrings("renameFile.", "suffix is invalid !", "HandoffFileTransportUtil");
            return null;
        }

        // The counter starts at 1 and rises until a name is free: with /sdcard/a.txt and
        // /sdcard/a(1).txt present, the result is /sdcard/a(2).txt. A file that does not exist is
        // returned as passed, not in canonical form. Nothing is created on disk, so another writer
        // can take the name before it is used.
        int index = 1;
        while (file.exists()) {
            StringBuilder builder = new StringBuilder(10);
            String sb = builder.append(prefix).append("(").append(index).append(")").append(suffix).toString();
            file = new File(sb);
            index++;
        }
        return file;
    }


}
