/*
 * Static helpers for a handoff feature that pack and unpack binary session records, map
 * shared-file content URIs to file URIs, and inject drag events into a chosen display.
 * parseSessionInfo reads a big-endian header through readInt, then slices out UTF-8 strings whose
 * lengths it checks against the array first. sessionConnInfoToByteArray writes the matching
 * outgoing layout with stringToUtf8Bytes. generateAbsoluteUriFromContentUri picks a path prefix by
 * authority and passes it to getAbsoluteUri. getTouchedWinPackageName and sendDragEvent call the
 * platform window manager extension, with the first falling back to PowerKitManager when
 * reflection yields nothing. No state is shared between calls.
 */
package app.handoff16;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;

import com.huawei.android.app.WindowManagerEx;
import com.huawei.android.view.DragEventEx;
import com.huawei.pcassistant.adapter.session.ChannelType;

import app.handoff2.TextHelper;
import handoff4.ChannelConfig;
import handoff4.Ipv4Util;
import handoff7.PowerKitManager;
import util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Holds only static methods and a log tag, so it is never instantiated.
 */
public final class HandoffUtils {
    public static final String TAG = TextHelper.appendSimpleName(HandoffUtils.class, TextHelper.startBuilder("HANDoff-"));


    /**
     * 使用图片压缩，将图片转换成字节数组输出
     *
     * @param bitmap 原始图片
     * @return PNG 字节数组，bitmap 为空时返回空数组
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 is ignored by the compressor; the
            // output size depends only on the bitmap content.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bas);
            byte buf[] = bas.toByteArray();
            TextHelper.logDebugBuilderInt(TextHelper.startBuilder("bitmapToByteArray length:"), buf.length, TAG);
            return buf;
        }
        return new byte[0];
    }

    /**
     * Reads four bytes as a big-endian signed int, for example bytes 00 00 01 02 give 258. A null
     * array or too few bytes gives 0, which callers cannot tell apart from a stored zero. The
     * offset must be non-negative, because wrap throws for a negative start.
     */
    public static int readInt(byte[] byteArr, int offset) {
        if (byteArr != null && offset + 4 <= byteArr.length) {
            ByteBuffer buff = ByteBuffer.wrap(byteArr, offset, 4);
            buff.order(ByteOrder.BIG_ENDIAN);
            return buff.getInt();
        }

        return 0;
    }

    /**
     * Same contract as readInt but over eight bytes, returning 0L when the array is null or too
     * short.
     */
    public static long readLong(byte[] byteArr, int offset) {
        if (byteArr != null && offset + 8 <= byteArr.length) {
            ByteBuffer buff = ByteBuffer.wrap(byteArr, offset, 8);
            buff.order(ByteOrder.BIG_ENDIAN);
            return buff.getLong();
        }

        return 0L;
    }

    /**
     * Expected layout is channelType, hotspot-name length and password length as three big-endian
     * ints, followed by the name bytes and then the password bytes.
     */
    public static Optional<ChannelConfig> parseSessionInfo(byte[] sessionInfo, boolean handOffV6Flag) {
        int offset = 0;

        int channelType = readInt(sessionInfo, offset);
        offset += 4;

        int lenHotspot = readInt(sessionInfo, offset);
        offset += 4;

        int lenHotspotPwd = readInt(sessionInfo, offset);
        offset += 4;

        // The three reads above never throw, so bounds are checked only here, before any string is
        // built. For a 20-byte array with lenHotspot 5 and lenHotspotPwd 3, 5 ≤ 8 and 3 ≤ 3 pass.
        // An array shorter than 12 bytes makes length minus offset negative, so it is rejected
        // even when both lengths read as 0. Trailing bytes after the password are ignored.
        if (sessionInfo == null || lenHotspot < 0 || lenHotspotPwd < 0
                || lenHotspot > sessionInfo.length - offset
                || lenHotspotPwd > sessionInfo.length - offset - lenHotspot) {
            Log.e(TAG, "parseSessionInfo: session info length is invalid");
            return Optional.empty();
        }

        String hotspotName = new String(sessionInfo, offset, lenHotspot, StandardCharsets.UTF_8);
        offset += lenHotspot;

        String hotspotPwd = new String(sessionInfo, offset, lenHotspotPwd, StandardCharsets.UTF_8);
        // The constructor takes the password first and the name second, the reverse of their order
        // in the byte array.
        ChannelConfig chConfig = new ChannelConfig(hotspotPwd, hotspotName, ChannelType.valueOf(channelType),
                Ipv4Util.getProtocolTypesV6(handOffV6Flag));
        return Optional.of(chConfig);
    }

    /**
     * 根据不同的uri authority做适配，得到不同的文件共享的URI
     *
     * @param uri 原始 uri
     * @return 文件的绝对路径 uri，无法转换时返回原 uri
     */
    public static Uri generateAbsoluteUriFromContentUri(Uri uri) {
        if (uri == null) {
            Log.w(TAG, "generateAbsoluteUriFromContentUri, uri is null!");
            return uri;
        }
        String authority = uri.getAuthority();
        if (authority == null) {
            Log.e(TAG, "uri authority is null");
            return uri;
        }
        Uri outUri;
        switch (authority) {
            // 华为手机文件共享
            case "com.huawei.filemanager.share.fileprovider":
            case "com.android.gallery3d.provider":
                outUri = getAbsoluteUri(uri, "/root");
                break;
            // QQ 文件共享
            case "com.tencent.mobileqq.fileprovider":
                outUri = getAbsoluteUri(uri, "/external_files/");
                break;
            default:
                outUri = uri;
        }
        return outUri;
    }

    /**
     * Calls ActivityThread.currentApplication through reflection. Any reflection failure is logged
     * and yields null, and so does any non-Application result, including null.
     */
    public static Application getCurrentApplication() {
        Application currentApplication;
        Object currentApplicationObj = null;
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            currentApplicationObj = clazz.getMethod("currentApplication", new Class[0]).invoke(null, new Object[0]);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "[ClassNotFoundException]");
        } catch (NoSuchMethodException | SecurityException e) {
            Log.e(TAG, "[NoSuchMethodException | SecurityException]");
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "[IllegalAccessException | IllegalArgumentException | InvocationTargetException]");
        }
        if (!(currentApplicationObj instanceof Application)) {
            return null;
        }
        currentApplication = (Application) currentApplicationObj;
        return currentApplication;
    }

    /**
     * Builds a clip with an empty label, a single text/plain MIME type and one item holding an
     * empty string.
     */
    public static ClipData createEmptyClipData() {
        ClipData emptyClipData;
        ClipData.Item emptyItem = new ClipData.Item("");
        String[] mimeTypes = new String[] { "text/plain" };
        ClipDescription emptyClipDescription = new ClipDescription("", mimeTypes);
        emptyClipData = new ClipData(emptyClipDescription, emptyItem);
        return emptyClipData;
    }

    /**
     * Example: path "/root/storage/emulated/0/a.jpg" with prefix "/root" becomes
     * "/storage/emulated/0/a.jpg", and a file URI is returned only if that file exists. The uri
     * must be non-null, since getPath is called on it directly; every failed check returns the
     * original uri.
     */
    public static Uri getAbsoluteUri(Uri uri, String subStr) {
        Uri outUri;
        String srcPath = uri.getPath();
        if (srcPath == null) {
            Log.e(TAG, "getAbsoluteUri: path is null !");
            return uri;
        }
        if (!srcPath.startsWith(subStr)) {
            Log.e(TAG, "path not startsWith subStr, return original uri!");
            return uri;
        }
        int subStrLen = subStr.length();
        if (subStrLen > srcPath.length()) {
            Log.e(TAG, "path length is invalid, return original uri!");
            return uri;
        }
        String outPath = srcPath.substring(subStr.length());
        File file = new File(outPath);
        if (!file.exists()) {
            Log.w(TAG, "file not exists, return original uri!");
            return uri;
        }
        outUri = Uri.fromFile(file);
        return outUri;
    }

    /**
     * Reflectively calls the static WindowManagerEx method with the touch point and display. If
     * the call fails or returns a non-String, pkgName stays empty and the foreground package
     * reported by PowerKitManager is used instead.
     */
    public static String getTouchedWinPackageName(float x, float y, int displayId) {
        String pkgName = "";
        try {
            Method method = WindowManagerEx.class.getDeclaredMethod("getTouchedWinPackageName", new Class[]{Float.TYPE, Float.TYPE, Integer.TYPE});
            Object resultObj = method.invoke(null, new Object[]{Float.valueOf(x), Float.valueOf(y), Integer.valueOf(displayId)});
            if (resultObj instanceof String) {
                pkgName = (String) resultObj;
                LogUtils.logInfo(TAG, "getTouchedWinPackageName CurrentPackName: " + pkgName);
            }
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "getTouchedWinPackageName: catch NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "getTouchedWinPackageName: catch IllegalAccessException");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "getTouchedWinPackageName: catch InvocationTargetException");
        }
        if ("".equals(pkgName)) {
            pkgName = PowerKitManager.getInstance().getForegroundPackage();
        }
        TextHelper.logDebugStrings("CurrentPackName: ", pkgName, TAG);
        return pkgName;
    }

    /**
     * clipData must be non-null, since its description is read directly. The drag event carries a
     * fresh Object as its local state and is delivered to the given display at (x, y).
     */
    public static void sendDragEvent(int action, float x, float y, int displayId, ClipData clipData) {
        DragEvent dragEvent = DragEventEx.obtain(action, x, y, new Object(), clipData.getDescription(), clipData, true);
        LogUtils.logInfo(TAG, TextHelper.buildFiveParts("action: ", action, ", displayId: ", displayId, ", des: ")
                .append(clipData.getDescription()).toString());
        WindowManagerEx.notifyDragAndDropForMultiDisplay(x, y, displayId, dragEvent);
    }

    /**
     * The returned buffer is big-endian, holding channelType, 44 and the devId byte length, then
     * the 44-byte file-transfer session identifier, then the devId bytes. For devId "PC1" that is
     * 12 + 44 + 3 = 59 bytes. After the puts the buffer position equals its capacity, so a reader
     * must flip or rewind it first. An empty devId yields a length field of 0 and no trailing
     * bytes.
     */
    public static Optional sessionConnInfoToByteArray(String devId, int channelType) {
        if (devId == null) {
            Log.e(TAG, "sessionConnInfoToByteArray session name, devId null");
            return Optional.empty();
        }
        int devNamelen = stringToUtf8Bytes(devId).length;
        String localDeviceId = "com.huawei.pcassistant.file-transfer-session";
        byte[] specialIdBuf = stringToUtf8Bytes(localDeviceId);
        byte[] devNameBuf = stringToUtf8Bytes(devId);
        ByteBuffer buffer = ByteBuffer.allocate(12 + specialIdBuf.length + devNameBuf.length);
        buffer.putInt(channelType);
        // length of the session name above
        buffer.putInt(44);
        buffer.putInt(devNamelen);
        buffer.put(specialIdBuf);
        buffer.put(devNameBuf);
        return Optional.of(buffer);
    }

    /**
     * UTF-16LE writes two bytes per BMP character and no byte-order mark. Null and empty input
     * both give an empty array.
     */
    public static byte[] stringToUtf16Bytes(String value) {
        if (TextUtils.isEmpty(value)) {
            return new byte[0];
        }
        return value.getBytes(StandardCharsets.UTF_16LE);
    }

    /**
     * Null and empty input both give an empty array rather than throwing.
     */
    public static byte[] stringToUtf8Bytes(String value) {
        if (TextUtils.isEmpty(value)) {
            return new byte[0];
        }
        return value.getBytes(StandardCharsets.UTF_8);
    }

}
