/*
 * File and media helpers for shared files. They copy content URIs into temp files in the cache
 * directory, read byte ranges from external paths and split path strings. They also classify files
 * by extension, pick a free name in Downloads, register files with the media store and scanner,
 * and set security labels. getFilePathFromUri chains getFileName into createTempFile. The three
 * is*File checks share getFileExtension and the static extension arrays. Helpers that write into a
 * directory first check that the resolved path stays under it.
 */
package app.handoff15;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.huawei.fileprotect.HwSfpPolicyManager;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.handoff11.AppLogger;
import app.handoff2.FileNameUtils;
import app.handoff2.TextHelper;
import dragdrop.transfer.DragFileManager;
import protocol.FileInfo;
import util.CommUtils;
import util.EmuiUtils;

public final class FileUtils {
    /**
     * Share directory name, chosen by the same brand check as shareDirPath; shareDirPath is the
     * form wrapped in slashes for joining into paths.
     */
    public static final String shareDirName;

    public static final String shareDirPath = (EmuiUtils.isBrandCustomized() ? "/Instant Share/" : "/Huawei Share/");
    public static final String tag = FileUtils.class.getSimpleName();
    /**
     * Entries are upper case and are compared against the upper-cased extension, so matching
     * ignores case.
     */
    public static String[] imageExtensions = {"JPG", "BMP", "PNG"};
    public static String[] videoExtensions = {"MP4", "AVI", "WMV", "MPG", "RMVB", "ASF", "ASX", "3GP", "MKV", "FLV", "MOV"};
    public static String[] audioExtensions = {"MP3", "RM"};

    static {
        shareDirName = EmuiUtils.isBrandCustomized() ? "Instant Share" : "Huawei Share";
    }

    /**
     * Copies the stream into a file of the given name in the cache directory, replacing any
     * existing file, and returns it or null. The stream is not closed here; getFilePathFromUri
     * closes it with try-with-resources.
     */
    public static File createTempFile(InputStream inputStream, String fileName) {
        if (inputStream == null || TextUtils.isEmpty(fileName)) {
            Log.e(tag, "createTempFile, invalid param");
            return null;
        }
        String createCacheDir = DragFileManager.createCacheDir();
        if (TextUtils.isEmpty(createCacheDir)) {
            Log.e(tag, "createTempFile, cache dir is empty");
            return null;
        }
        File file = new File(createCacheDir, fileName);
        try {
            // Comparing canonical paths with a trailing separator rejects names like "../x" that
            // resolve outside the cache directory. It also rejects sibling directories whose names
            // only start with the cache directory's name.
            String cacheDirPath = new File(createCacheDir).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(cacheDirPath)) {
                Log.e(tag, "createTempFile, file path is illegal");
                return null;
            }
        } catch (IOException e) {
            TextHelper.logIoExceptionTag(e, TextHelper.startBuilder("createTempFile exception: "), tag);
            return null;
        }
        if (file.exists()) {
            file.delete();
        }
        // Copies in 64 KiB chunks; on end of stream (-1) it flushes and returns the finished file.
        byte[] buffer = new byte[65536];
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            while (true) {
                int read = inputStream.read(buffer);
                if (read != -1) {
                    fileOutputStream.write(buffer, 0, read);
                } else {
                    fileOutputStream.flush();
                    return file;
                }
            }
        } catch (IOException e) {
            TextHelper.logIoExceptionTag(e, TextHelper.startBuilder("createTempFile exception: "), tag);
            return null;
        }
    }

    public static void closeQuietly(FileInputStream fileInputStream) {
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                AppLogger.error(tag, TextHelper.startBuilder("get file content failed. exception msg is ").append(e.getMessage()).toString());
            }
        }
    }

    /**
     * Reads size bytes starting at offset; a size of 0 means the whole file. It returns an empty
     * array for a null or rejected path. It returns null for a missing or empty file, a range out
     * of bounds, or an IO error. Example: length 100, offset 90, size 20 gives 110 > 100, so null.
     */
    public static byte[] readFileBytes(String filePath, long offset, int size) {
        long skipped;
        if (filePath == null || !FileNameUtils.checkExternalFilePath(filePath)) {
            Log.e(tag, "filePath is null or illegal!");
            return new byte[0];
        }
        byte[] content = null;
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            long length = file.length();
            if (length > 0) {
                if (size == 0) {
                    if (CommUtils.allowedPathPrefixes == null) {
                    }
                    size = Long.valueOf(length).intValue();
                }
                if (offset <= length && ((long) size) <= length && offset >= 0 && size >= 0 && ((long) size) + offset <= length) {
                    // skip may advance fewer bytes than asked, so the loop repeats until the
                    // offset is used up.
                    while (offset > 0 && (skipped = fileInputStream.skip(offset)) != -1) {
                        offset -= skipped;
                    }
                    content = new byte[size];
                    int read = fileInputStream.read(content);
                    if (read < 0) {
                        AppLogger.warn(tag, "get file content failed,read size is " + read);
                    }
                }
            }
        } catch (IOException e) {
            AppLogger.error(tag, "get file content failed. exception msg is " + e.getMessage());
        } finally {
            closeQuietly(fileInputStream);
        }
        return content;
    }

    /**
     * Returns the text after the last dot: "a.tar.gz" gives "gz", while "name" and "name." both
     * give "", since substring at the string's length is empty.
     */
    public static String getFileExtension(String fileName) {
        String extension = "";
        if (fileName == null) {
            Log.e(tag, "fileName is null!");
            return extension;
        }
        int lastIndexOf = fileName.lastIndexOf('.');
        if (lastIndexOf != -1) {
            try {
                return fileName.substring(lastIndexOf + 1);
            } catch (StringIndexOutOfBoundsException e) {
            }
        }
        return extension;
    }

    /**
     * Returns 0 for an empty path, a missing file or a SecurityException, so 0 cannot tell an
     * empty file from these cases.
     */
    public static long getFileSize(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            try {
                if (file.exists()) {
                    return file.length();
                }
            } catch (SecurityException e) {
                Log.w(tag, "getFileModifiedTime throws SecurityException.");
            }
        }
        return 0;
    }

    public static long getFileModifiedTime(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            try {
                if (file.exists()) {
                    return file.lastModified();
                }
            } catch (SecurityException e) {
                Log.w(tag, "getFileModifiedTime throws SecurityException.");
            }
        }
        return 0;
    }

    /**
     * For file URIs it returns the last path segment. For content URIs it returns DISPLAY_NAME
     * from the first row of the query. Any other scheme, or a failed query, yields "".
     */
    public static String getFileName(Context context, Uri uri) {
        if (uri == null) {
            Log.e(tag, "uri is null!");
            return "";
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            Log.e(tag, "scheme is null!");
            return "";
        }
        String fileName = "";
        if (scheme.equals("file")) {
            return uri.getLastPathSegment();
        }
        if (scheme.equals("content")) {
            String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
            try {
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            fileName = cursor.getString(cursor.getColumnIndex(projection[1]));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (SecurityException | IllegalArgumentException | UnsupportedOperationException e) {
                Log.e(tag, "getFileName: query SecurityException !");
            }
        }
        return fileName;
    }

    /**
     * Splits at whichever separator comes last, '\\' or '/', so "C:\\a/b.txt" gives "b.txt"; a
     * path without a separator comes back whole.
     */
    public static String getFileNameByPath(String filePath) {
        if (filePath == null) {
            Log.e(tag, "filePath is null!");
            return "";
        }
        int max = Math.max(filePath.lastIndexOf('\\'), filePath.lastIndexOf('/'));
        if (max != -1) {
            try {
                return filePath.substring(max + 1);
            } catch (StringIndexOutOfBoundsException e) {
                Log.e(tag, TextHelper.startBuilder("getFileNameByPath: e:").append(e.getMessage()).toString());
            }
        }
        return filePath;
    }

    /**
     * Unlike getFileNameByPath, this prefers the last backslash and looks for '/' only when there
     * is none. The separator stays in the result: "/a/b.txt" gives "/a/" and "a\\b/c" gives "a\\".
     */
    public static String getParentPath(String filePath) {
        if (filePath == null) {
            Log.e(tag, "filePath is null!");
            return "";
        }
        int lastIndexOf = filePath.lastIndexOf('\\');
        if (lastIndexOf == -1) {
            lastIndexOf = filePath.lastIndexOf('/');
        }
        if (lastIndexOf != -1) {
            try {
                return filePath.substring(0, lastIndexOf + 1);
            } catch (StringIndexOutOfBoundsException e) {
                Log.e(tag, TextHelper.startBuilder("getFilePath: e:").append(e.getMessage()).toString());
            }
        }
        return filePath;
    }

    /**
     * Copies the URI's content into a cache temp file and returns that file's canonical path. It
     * returns null when the URI has no authority or the copy fails.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        String authority = uri.getAuthority();
        String path = null;
        if (authority != null) {
            ContentResolver contentResolver = context.getContentResolver();
            try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                File createTempFile = createTempFile(inputStream, getFileName(context, uri));
                if (createTempFile != null) {
                    path = createTempFile.getCanonicalPath();
                }
            } catch (IOException e) {
                TextHelper.logIoExceptionTag(e, TextHelper.startBuilder("getFilePathFromInputStream exception: "), tag);
            }
        }
        return path;
    }

    public static void addPictureToMediaStore(Context context, String filePath) {
        if (filePath == null) {
            Log.e(tag, "file is null!");
            return;
        }
        try {
            ContentValues contentValues = new ContentValues(6);
            contentValues.put("title", getFileNameByPath(filePath));
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, getFileNameByPath(filePath));
            contentValues.put(MediaStore.MediaColumns.DATA, filePath);
            // MediaStore modification dates are in seconds, hence the division of the millisecond
            // clock by 1000.
            contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, Long.valueOf(System.currentTimeMillis() / 1000));
            contentValues.put("_size", Long.valueOf(new File(filePath).length()));
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(Uri.parse("file://" + filePath));
            context.sendBroadcast(intent);
        } catch (IllegalArgumentException e) {
            Log.e(tag, TextHelper.startBuilder("Images notifySystemAddPictures error:").append(e.getMessage()).toString());
        }
    }

    /**
     * Has the media scanner index the file (a finished recording), so the gallery shows it.
     */
    public static void scanFile(String filePath) {
        // Uses the application context and does nothing but log when it or the path is null; with
        // no callback, the caller is never told when the scan finishes.
        Context context = OneHopApplication.themeContext;
        if (filePath == null || context == null) {
            Log.e(tag, "scanFile: file or context is null!");
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
    }

    public static boolean isExternalStorageMounted() {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    public static String sha256Hex(byte[] data) {
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            instance.update(data, 0, data.length);
            // BigInteger drops leading zero digits, so a digest starting with 0x0f yields text
            // starting with "f" and shorter than 64 characters.
            return new BigInteger(1, instance.digest()).toString(16);
        } catch (NoSuchAlgorithmException | IllegalArgumentException | IndexOutOfBoundsException e) {
            AppLogger.error(tag, TextHelper.startBuilder("get String Sha256 failed. exception msg is").append(e.getMessage()).toString());
            return "";
        }
    }

    public static void deleteMediaEntries(Context context, List<FileInfo> list) {
        // The cast requires an ArrayList; any other List type throws ClassCastException. Each
        // non-null entry deletes image rows whose _data column equals its name field.
        ArrayList<FileInfo> fileInfos = (ArrayList<FileInfo>) list;
        int size = fileInfos.size();
        for (int i = 0; i < size; i++) {
            FileInfo fileInfo = fileInfos.get(i);
            if (fileInfo != null) {
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{fileInfo.name});
            }
        }
    }

    /**
     * Returns a file in the public Downloads directory. With allowOverwrite it returns the given
     * name even if that file exists. Otherwise it tries name_1.ext, name_2.ext and so on, e.g.
     * "a.txt" with "a.txt" and "a_1.txt" present gives "a_2.txt". It returns null on a null name,
     * a failed mkdirs or a name that escapes the directory.
     */
    public static File getUniqueUploadFile(String fileName, boolean allowOverwrite) {
        int i = 1;
        File file = null;
        String sysDir = Environment.DIRECTORY_DOWNLOADS;
        if (sysDir == null || fileName == null) {
            Log.e(tag, "sysDirPath or fileName is null!");
            return file;
        }
        String dirPath = null;
        try {
            dirPath = Environment.getExternalStoragePublicDirectory(sysDir).getCanonicalPath() + File.separator;
            File dir = new File(dirPath);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    AppLogger.error(tag, "mkdir error");
                    return file;
                }
            }
        } catch (IOException e) {
            AppLogger.error(tag, "getUniqueUploadFile error");
        }
        String concatStrings = SinkLogHelper.concatStrings(dirPath, fileName);
        // Rejects file names that resolve outside the Downloads directory, such as ones containing
        // "..".
        if (!FileNameUtils.checkFilePathUnder(dirPath, concatStrings)) {
            Log.e(tag, "filePath is illegal");
            return file;
        }
        String baseName = fileName;
        String extension = "";
        int lastIndexOf = fileName.lastIndexOf(".");
        if (lastIndexOf != -1) {
            try {
                baseName = fileName.substring(0, lastIndexOf);
                extension = fileName.substring(lastIndexOf + 1);
            } catch (StringIndexOutOfBoundsException e) {
                Log.e(tag, TextHelper.startBuilder("getUniqueUploadFile: e:").append(e.getMessage()).toString());
            }
        }
        String basePath = SinkLogHelper.concatStrings(dirPath, baseName);
        file = new File(concatStrings);
        // When allowOverwrite is true the loop never runs and the first candidate is returned as
        // is.
        while (!allowOverwrite) {
            if (!file.exists()) {
                return file;
            }
            if (lastIndexOf != -1) {
                // Locale.ENGLISH keeps the counter in ASCII digits whatever the device locale is.
                concatStrings = String.format(Locale.ENGLISH, "%s_%d.%s", basePath, Integer.valueOf(i), extension);
            } else {
                concatStrings = String.format(Locale.ENGLISH, "%s_%d", basePath, Integer.valueOf(i));
            }
            file = new File(concatStrings);
            i++;
        }
        return file;
    }

    public static boolean isImageFile(String fileName) {
        String upperCase = getFileExtension(fileName).toUpperCase(Locale.ENGLISH);
        for (String extension : imageExtensions) {
            if (upperCase.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVideoFile(String fileName) {
        String upperCase = getFileExtension(fileName).toUpperCase(Locale.ENGLISH);
        for (String extension : videoExtensions) {
            if (upperCase.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAudioFile(String fileName) {
        String upperCase = getFileExtension(fileName).toUpperCase(Locale.ENGLISH);
        for (String extension : audioExtensions) {
            if (upperCase.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    public static void setFileSecurityLabel(String recDir) {
        ContextThemeWrapper appContext = OneHopApplication.themeContext;
        // Images and videos, as judged by FileTypes, get label S2 with flag 0; every other file
        // gets S3 with flag 1. The call's result is only logged.
        if (FileTypes.isImage(recDir) || FileTypes.isVideo(recDir)) {
            TextHelper.logInfoStringInt("set file lable S2 result : ", HwSfpPolicyManager.getDefault().setLabel(appContext, recDir, "SecurityLevel", "S2", 0), tag);
        } else {
            TextHelper.logInfoStringInt("set file lable S3 result : ", HwSfpPolicyManager.getDefault().setLabel(appContext, recDir, "SecurityLevel", "S3", 1), tag);
        }
    }
}
