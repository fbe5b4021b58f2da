/*
 * Stateless helpers that wrap Android and platform APIs for the collaboration code. Each wrapper
 * checks for a null handler, intent or adapter and, instead of throwing, logs and returns a fixed
 * fallback: the caller's default, "", null, false, -1 or a new Object. The hashing helpers build
 * on SHA-256 and HmacSHA256, and hashFilePath passes its digest through bytesToShortHex.
 * bindServer reuses closeServerSocket, so it closes the holder's previous socket before any new
 * bind. The only shared state read here is the static cameraStatus, which isCameraOn compares with
 * 1.
 */
package com.huawei.pcassistant.collaboration.util;

import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.app.PackageManagerEx;
import com.huawei.android.media.AudioManagerEx;
import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import com.huawei.dmsdpsdk.PcAdapter;
import util.CommUtils;
import util.HexUtils;
import util.LogUtils;
import app.handoff2.TextHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for handler messages, intent extras, hashing, server sockets and reflective
 * calls. The release() hook does nothing here.
 */
public final class CollaborationUtils {
    public static int cameraStatus;

    public static ArrayList pendingItems;

    /**
     * Camera apps whose virtual camera stays in portrait; built on first use under the class lock.
     */
    public static ArrayList<String> sPortraitCameraPackages;

    public void release() {
    }
    /**
     * Sends the id with arg1 and arg2 both 0 and no object; a null handler is only logged.
     */
    public static void sendSimpleMessage(Handler handler, int message) {
        sendMessageToHandler(handler, message, 0, 0, null);
    }
    /**
     * Like sendSimpleMessage, but carries arg in arg1; arg2 stays 0.
     */
    public static void sendMessageWithArgs(Handler handler, int message, int arg) {
        sendMessageToHandler(handler, message, arg, 0, null);
    }
    /**
     * Builds the Message with obtainMessage, so it comes from the pool and already targets this
     * handler. With a null handler nothing is sent and only the id is logged, so callers never get
     * an exception for it.
     */
    public static void sendMessageToHandler(Handler handler, int message, int arg1, int arg2, Object object) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(message, arg1, arg2, object));
            return;
        }
        String logText = TextHelper.concatStringInt("sendMessageToHandler: obtainMessage get null: msgId ", message);
        Log.e("HANDoff-MessageUtils", logText);
    }
    /**
     * Drops every queued message with this id from the handler; a null handler makes this a logged
     * no-op.
     */
    public static void removeMessageFromHandler(Handler handler, int message) {
        if (handler != null) {
            handler.removeMessages(message);
            return;
        }
        String logText = TextHelper.concatStringInt("removeMessageFromHandler: handler is null, can not remove msgId = ", message);
        Log.e("HANDoff-MessageUtils", logText);
    }

    /**
     * A null handler gives false, which the caller cannot tell apart from no such message being
     * queued.
     */
    public static boolean hasPendingMessage(Handler handler, int message) {
        if (handler != null) {
            return handler.hasMessages(message);
        }
        String logText = TextHelper.concatStringInt("hasMessageInHandler: handler is null, can not judge msgId = ", message);
        Log.e("HANDoff-MessageUtils", logText);
        return false;
    }

    /**
     * Queues an empty message with this id to run after delayMillis. Copies already queued with
     * the same id stay in place, so one pending copy needs a removeMessageFromHandler call first.
     */
    public static void sendMessageDelayedToHandler(Handler handler, int message, long delayMillis) {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(message, delayMillis);
            return;
        }
        String logText = TextHelper.concatStringInt("sendMessageDelayedToHandler: handler is null, can not send msgId = ", message);
        Log.e("HANDoff-MessageUtils", logText);
    }


    /**
     * Pushes data of the given type to the device through the adapter. A missing adapter or device
     * is logged and skipped, and a RuntimeException from sendData is caught and logged, so send
     * failures never reach the caller.
     */
    public static void sendDataToDevice(PcAdapter pcAdapter, DMSDPDevice dmsdpDevice, byte[] data,
            int dataType) {
        try {
            if (pcAdapter != null && dmsdpDevice != null) {
                pcAdapter.sendData(dmsdpDevice, dataType, data);
                return;
            }
            Log.e("HANDoff-MessageUtils", "rotate: pcAdapter or connectedDevice is null");
        } catch (RuntimeException e) {
            Log.e("HANDoff-MessageUtils", "sendDataToMsdp occurs RuntimeException");
        }
    }
    /**
     * Returns the last four characters, e.g. "a1b2c3" gives "b2c3"; null, empty or shorter than
     * four gives "".
     */
    public static String lastFourChars(String sourcePath) {

        if (TextUtils.isEmpty(sourcePath) || sourcePath.length() < 4) {
            Log.e("handoff-HashUtil", "HashCode length is error");
            return "";
        }
        return sourcePath.substring(sourcePath.length() - 4);
    }
    /**
     * Key the collaboration status of a PC is kept under: its device id without colons.
     */
    public static String getStatusKey(String deviceId) {
        // A null id yields the bare prefix, so every null caller shares the same key.
        return "collaboration_status_" + (deviceId == null ? "" : deviceId);
    }

    /**
     * Key the saved connect info of a PC is kept under (ConnectPcManager.connectInfos): its device
     * id without colons.
     */
    public static String getInfoKey(String deviceId) {
        // Same null handling as getStatusKey: null maps to the bare prefix.
        return "collaboration_info_" + (deviceId == null ? "" : deviceId);
    }

    /**
     * Removes every space, then joins the colon-separated pieces, e.g. "AA: BB:CC" becomes
     * "AABBCC"; null gives "". The capacity 12 fits six two-character pieces, and the builder
     * grows for longer input.
     */
    public static String stripMacColons(String mac) {
        if (mac == null) {
            Log.e("handoff-HashUtil", "getStringMac source is null");
            return "";
        }
        String[] segments = mac.replaceAll(" ", "").split(":");
        StringBuilder builder = new StringBuilder(12);
        for (String segment : segments) {
            builder.append(segment);
        }
        return builder.toString();
    }

    // HKDF with HmacSHA256: extract a base key, then expand it block by block (output capped at 1024 bytes).
    public static byte[] deriveHkdfKey(byte[] key, byte[] salt, byte[] content, int keyLen)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // Extract step: an HMAC keyed by salt over the input key gives the 32-byte base key used
        // for every block below.
        Mac mac = Mac.getInstance("hmacSHA256");
        mac.init(new SecretKeySpec(salt, "hmacSHA256"));
        mac.reset();
        mac.update(key);
        byte[] baseKey = mac.doFinal();
        byte[] result;
        // A zero or negative length still runs the extract step above, so algorithm or key errors
        // can throw before the empty array is returned.
        if (keyLen <= 0) {
            Log.e("Handoff - hkdf", "invalid key length");
            result = new byte[0];
        } else {
            // Lengths above 1024 are cut without notice; a request for 2000 bytes gets 1024.
            int finalKeyLen = keyLen > 1024 ? 1024 : keyLen;
            byte[] retKey = new byte[0];
            byte[] tmpKey = new byte[0];
            Mac localMac = Mac.getInstance("hmacSHA256");
            localMac.init(new SecretKeySpec(baseKey, "hmacSHA256"));
            // Number of 32-byte HMAC blocks, rounded up. keyLen 40 gives 40/32 = 1, plus 1 for the
            // remainder of 8, so 2 blocks (64 bytes) are produced and the first 40 are kept.
            int loopTimes = finalKeyLen / 32;
            if (finalKeyLen % 32 != 0) {
                loopTimes++;
            }
            for (int i = 0; i < loopTimes; i++) {
                localMac.reset();
                // Each block is HMAC(base key, previous block || content || counter), where the
                // counter is i+1 turned into bytes through its hex string; in the first round the
                // previous block is empty.
                localMac.update(
                        CommUtils.concatenateAll(tmpKey, content, CommUtils.hexStringToBytes(Integer.toHexString(i + 1))));
                tmpKey = localMac.doFinal();
                // retKey grows by 32 bytes per round, and the rounded-up block count keeps it at
                // least finalKeyLen long for the copy below.
                retKey = CommUtils.concatenateAll(retKey, new byte[][]{tmpKey});
            }

            byte[] finalKey = new byte[finalKeyLen];
            System.arraycopy(retKey, 0, finalKey, 0, finalKeyLen);
            result = finalKey;
        }
        return result;
    }

    /**
     * Calls the static getForceNone of AudioManagerEx by reflection, so a build without that
     * method gives -1 rather than a linkage failure; a non-Integer result also gives -1.
     */
    public static int getAudioForceNone() {
        try {
            Method method = AudioManagerEx.class.getMethod("getForceNone");
            Object obj = null;
            if (method != null) {
                obj = method.invoke(null);
            }
            LogUtils.logInfo("AudioManagerUtils", "getForceNone invokeStatus = " + obj);

            if (obj != null && (obj instanceof Integer)) {
                return ((Integer) obj).intValue();
            }
        } catch (NoSuchMethodException e) {
            Log.e("AudioManagerUtils", "method no found");
        } catch (IllegalAccessException e) {
            Log.e("AudioManagerUtils", "illegal access");
        } catch (InvocationTargetException e) {
            Log.e("AudioManagerUtils", "target error");
        }
        return -1;
    }
    /**
     * Reflective static setForceUse(usage, forceConfig). Returns the Boolean it yields, or false
     * when the method is missing, fails or returns another type.
     */
    public static boolean setAudioForceUse(int usage, int forceConfig) {
        try {
            Class<AudioManagerEx> cls = AudioManagerEx.class;
            Method declaredMethod = cls.getMethod("setForceUse", Integer.TYPE, Integer.TYPE);
            Object obj = null;
            if(declaredMethod != null) {
                obj =  declaredMethod.invoke(null, usage, forceConfig);
            }
            LogUtils.logInfo("AudioManagerUtils", "setForceUse invokeStatus = " + obj);

            if (obj != null && (obj instanceof Boolean)) {
                return ((Boolean) obj).booleanValue();
            }
        } catch (NoSuchMethodException e) {
            Log.e("AudioManagerUtils", "method no found");
        } catch (IllegalAccessException e) {
            Log.e("AudioManagerUtils", "illegal access");
        } catch (InvocationTargetException e) {
            Log.e("AudioManagerUtils", "target error");
        }
        return false;
    }
    /**
     * Same pattern for getUsageForProjectionMode: the Integer result, or -1 on any caught failure
     * or another result type.
     */
    public static int getProjectionUsageMode() {
        try {
            Method method = AudioManagerEx.class.getMethod("getUsageForProjectionMode");
            Object obj = null;
            if (method != null) {
                obj = method.invoke(null);
            }
            LogUtils.logInfo("AudioManagerUtils", "getUsageForProjectionMode invokeStatus = " + obj);

            if (obj != null && (obj instanceof Integer)) {
                return ((Integer) obj).intValue();
            }
        } catch (NoSuchMethodException e) {
            Log.e("AudioManagerUtils", "method no found");
        } catch (IllegalAccessException e) {
            Log.e("AudioManagerUtils", "illegal access");
        } catch (InvocationTargetException e) {
            Log.e("AudioManagerUtils", "target error");
        }
        return -1;
    }
    /**
     * Reflective setProjectionMode(mode); false covers both a reported failure and a missing or
     * failing method.
     */
    public static boolean setAudioProjectionMode(int mode) {
        try {
            Method method = AudioManagerEx.class.getMethod("setProjectionMode", Integer.TYPE);
            Object obj = null;
            if (method != null) {
                obj = method.invoke(null, mode);
            }
            LogUtils.logInfo("AudioManagerUtils", "setProjectionMode invokeStatus = " + obj);

            if (obj != null && (obj instanceof Boolean)) {
                return ((Boolean) obj).booleanValue();
            }
        } catch (NoSuchMethodException e) {
            Log.e("AudioManagerUtils", "method no found");
        } catch (IllegalAccessException e) {
            Log.e("AudioManagerUtils", "illegal access");
        } catch (InvocationTargetException e) {
            Log.e("AudioManagerUtils", "target error");
        }
        return false;
    }

    /**
     * Accepts filePath only if its length is 1 to 2058 and its canonical form equals the canonical
     * destPath or lies inside that directory. Canonical forms resolve ".." and links before the compare. An
     * IOException while resolving gives false.
     */
    public static boolean checkFilePath(String destPath, String filePath) {
        if (TextUtils.isEmpty(destPath) || TextUtils.isEmpty(filePath)) {
            Log.e("handoff-FileUtil", "checkFilePath destPath or filePath is null");
            return false;
        } else if (filePath.length() > 0 && filePath.length() <= 2058) {
            File destFile = new File(destPath);
            File srcFile = new File(filePath);
            boolean isLegal = false;
            try {
                String destCanonical = destFile.getCanonicalPath();
                String srcCanonical = srcFile.getCanonicalPath();
                // The separator is appended before the prefix test so a sibling that shares a
                // prefix fails. For dest "/data/a" and file "/data/ab/x", "/data/ab/x" is tested
                // against "/data/a/" and gives false; "/data/a/../b" resolves to "/data/b" and
                // fails too.
                isLegal = srcCanonical.equals(destCanonical) || srcCanonical.startsWith(
                        destCanonical.endsWith(File.separator) ? destCanonical : destCanonical + File.separator);
            } catch (IOException e) {
                Log.e("handoff-FileUtil", "checkFilePath exception occured");
            }
            // Logged whether the check passed or an IOException left isLegal false.
            SinkLogHelper.logStringAndFlag("checkFilePath isLegalFileName : ", isLegal,
                    "handoff-FileUtil");
            return isLegal;
        } else {
            Log.e("handoff-FileUtil", "checkFilePath file path is illegal");
            return false;
        }
    }

    /**
     * Any exception while reading the extras gives defaultValue, as do a null intent and an empty
     * name.
     */
    public static boolean readBooleanExtra(Intent intent, String name, boolean defaultValue) {
        if (intent == null || TextUtils.isEmpty(name)) {
            Log.e("HANDoff-IntentUtils", "getBooleanExtra, intent is null.");
            return defaultValue;
        }
        try {
            return intent.getBooleanExtra(name, defaultValue);
        } catch (Exception e) {
            String concatStrings = SinkLogHelper.concatStrings("getBooleanExtra has exception, name is:", name);
            Log.e("HANDoff-IntentUtils", concatStrings);
            return defaultValue;
        }
    }
    /**
     * Gives "" for a null intent, an empty name or an exception. intent.getStringExtra itself
     * returns null when the extra is absent, so callers must handle both "" and null.
     */
    public static String readStringExtra(Intent intent, String name) {
        if (intent == null || TextUtils.isEmpty(name)) {
            Log.e("HANDoff-IntentUtils", "getStringExtra, intent is null.");
            return "";
        }
        try {
            return intent.getStringExtra(name);
        } catch (Exception e) {
            String concatStrings = SinkLogHelper.concatStrings("getStringExtra has exception, name is:", name);
            Log.e("HANDoff-IntentUtils", concatStrings);
            return "";
        }
    }

    /**
     * Only BadParcelableException is caught; null stands for a null intent, an empty name, a
     * missing extra or an unreadable parcel.
     */
    public static Parcelable readParcelableExtra(Intent intent, String name) {
        if (intent == null || TextUtils.isEmpty(name)) {
            Log.e("HANDoff-IntentUtils", "getParcelableExtra, intent is null.");
            return null;
        }
        try {
            return intent.getParcelableExtra(name);
        } catch (BadParcelableException e) {
            String concatStrings = SinkLogHelper.concatStrings("getParcelableExtra has exception, name is:", name);
            Log.e("HANDoff-IntentUtils", concatStrings);
            return null;
        }
    }

    /**
     * False for a null intent, an empty name or an exception during the lookup.
     */
    public static boolean hasIntentExtra(Intent intent, String name) {
        if (intent == null || TextUtils.isEmpty(name)) {
            Log.e("HANDoff-IntentUtils", "hasExtra, intent is null.");
            return false;
        }
        try {
            return intent.hasExtra(name);
        } catch (Exception e) {
            String concatStrings = SinkLogHelper.concatStrings("hasExtra has exception, name is:", name);
            Log.e("HANDoff-IntentUtils", concatStrings);
            return false;
        }
    }

    /**
     * PackageManagerEx is a platform extension. If its class or method is absent at runtime, the
     * linkage error is caught and logged and the call does nothing. A null intent skips only the
     * type log and is still passed on.
     */
    public static void setOpenFileResult(Intent intent, int errorCode) {
        TextHelper.logDebugStringInt("syncOpenFileResult errorCode : ", errorCode, "HANDoff-IntentUtils");
        if (intent != null) {
            LogUtils.logInfo("HANDoff-IntentUtils", "syncOpenFileResult intentType : " + intent.getType());
        }
        try {
            PackageManagerEx.setOpenFileResult(intent, errorCode);
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            Log.e("HANDoff-IntentUtils", "syncOpenFileResult NoSuchMethodError exception");
        }
    }

    /**
     * Writes MsgType 0 plus the three values as a JSON object in UTF-8, e.g. MultiWindowMode 1,
     * DisplayHeight 1080 and DisplayWidth 2340. A JSONException gives an empty array.
     */
    public static byte[] buildMultiWindowMessage(int multiWindowMode, int divHeigt, int displayWidth) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MsgType", 0);
            jsonObject.put("MultiWindowMode", multiWindowMode);
            jsonObject.put("DisplayHeight", divHeigt);
            jsonObject.put("DisplayWidth", displayWidth);
            return jsonObject.toString().getBytes(Charset.forName("UTF-8"));

        } catch (JSONException e) {
            Log.e("HANDoff-MessageUtils", "create json fail.");
            return new byte[0];
        }
    }

    // Hex of at most the first 8 bytes.
    public static String bytesToShortHex(byte[] bytes) {
        LogUtils.checkModuleLoggable("handoff-HashUtil");
        if (bytes == null || bytes.length == 0) {
            Log.e("handoff-HashUtil", "bytesArray is empty!");
            return "";
        }
        // Capped at 8 bytes, so the output is at most 16 hex characters.
        int length = 8;
        if (bytes.length <= 8) {
            length = bytes.length;
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Masking with 255 turns a negative byte such as -1 into 255, giving "ff" rather than
            // a sign-extended value. A single digit gets a leading zero, so each byte is two
            // characters.
            String hexString = Integer.toHexString(bytes[i] & 255);
            if (hexString.length() == 1) {
                sb.append("0");
            }
            sb.append(hexString);
        }
        return sb.toString();
    }
    /**
     * SHA-256 of the UTF-8 bytes, cut to the first 8 digest bytes and upper-cased, so a non-empty
     * input maps to 16 uppercase hex characters; empty input or a caught exception gives "".
     */
    public static String hashFilePath(String srcString) {
        LogUtils.checkModuleLoggable("handoff-HashUtil");
        if (TextUtils.isEmpty(srcString)) {
            Log.e("handoff-HashUtil", "srcString is empty");
            return "";
        }
        String result = "";
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            instance.update(srcString.getBytes("UTF-8"));
            return bytesToShortHex(instance.digest()).toUpperCase();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Log.e("handoff-HashUtil", "getHashcodeOfFilePath exception!");
            return result;
        }
    }

    /**
     * Returns the first 32 characters of HexUtils.bytesToHexCompact over the SHA-256 digest. Null
     * or empty input, a shorter encoding or a caught exception all give "".
     */
    public static String hashSha256(String source) {
        if(source != null && source.length() > 0) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(source.getBytes("UTF-8"));
                byte[] digest = messageDigest.digest();
                if (digest != null && digest.length != 0) {
                    String hexStringCompact = HexUtils.bytesToHexCompact(digest, digest.length);
                    if (hexStringCompact == null || hexStringCompact.length() < 32) {
                        LogUtils.checkModuleLoggable("handoff-HashUtil");
                        return "";
                    }
                    return hexStringCompact.substring(0, 32);
                }
                return "";
            } catch (NoSuchAlgorithmException e) {
                LogUtils.checkModuleLoggable("handoff-HashUtil");
            } catch (UnsupportedEncodingException e) {
                Log.e("handoff-HashUtil", "Encoding fail");
            }
            return "";
        }
        LogUtils.checkModuleLoggable("handoff-HashUtil");
        return "";
    }
    /**
     * Same fallbacks as readBooleanExtra: defaultValue for a null intent, an empty name, a missing
     * extra or an exception.
     */
    public static int readIntExtra(Intent intent, String name, int defaultValue) {
        if (intent == null || TextUtils.isEmpty(name)) {
            Log.e("HANDoff-IntentUtils", "getIntExtra, intent is null.");
            return defaultValue;
        }
        try {
            return intent.getIntExtra(name, defaultValue);
        } catch (Exception e) {
            String concatStrings = SinkLogHelper.concatStrings("getIntExtra has exception, name is:", name);
            Log.e("HANDoff-IntentUtils", concatStrings);
            return defaultValue;
        }
    }

    /**
     * Closes the holder's current socket, then makes up to retryTimes attempts to bind a new one
     * to the address held as the secret, on port 0 so the system picks a free port. On success the
     * chosen port goes into length and the new socket into serverSocket. The same holder is
     * returned in every case, so callers must read its fields; with a null secret or retryTimes 0,
     * nothing new is bound.
     */
    public static CharSecretHolder bindServer(CharSecretHolder character, int retryTimes, String busiType) {

        TextHelper.logDebugStrings("ServerSocketUtil bindServer... busiType = ", busiType, "handoff-ServerSocketUtil");
        ServerSocket serverSocket = character.serverSocket;
        String secret = character.getSecret();
        closeServerSocket(serverSocket);
        if (secret != null) {
            for (int i = 0; i < retryTimes; i++) {
                try {
                    ServerSocket service = new ServerSocket();
                    try {
                        // A bind failure closes this socket before rethrowing, so a failed attempt
                        // does not leave a socket open. The rethrown error lands in the matching
                        // catch below, and the loop makes its next attempt.
                        service.bind(new InetSocketAddress(secret, 0));
                    } catch (IOException | IllegalArgumentException bindError) {
                        closeServerSocket(service);
                        throw bindError;
                    }
                    int localPort = service.getLocalPort();
                    character.setSecret(secret);
                    character.length =(localPort);
                    character.serverSocket = (service);
                    LogUtils.logInfo("handoff-ServerSocketUtil", "bindServer success !");
                    return character;
                } catch (SocketException e) {
                    Log.e("handoff-ServerSocketUtil", "bindServer SocketException");
                } catch (IllegalArgumentException e) {
                    Log.e("handoff-ServerSocketUtil", "bindServer IllegalArgumentException");
                } catch (IOException e) {
                    Log.e("handoff-ServerSocketUtil", "bindServer IOException");
                }
            }
            return character;
        }
        Log.e("handoff-ServerSocketUtil", "bindServer mWifiIp is null !");
        return character;
    }

    /**
     * Null or already closed sockets are skipped; a close failure is logged and not rethrown.
     */
    public static void closeServerSocket(ServerSocket serverSocket) {
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e("handoff-ServerSocketUtil", "closeServerSocket close IOException");
            }
        }
    }

    public static boolean isCameraOn() {
        boolean isOn = true;
        if (cameraStatus != 1) {
            isOn = false;
        }
        SinkLogHelper.logStringAndFlag("getIsCameraOn : ", isOn, "HANDoff-ShareScreenUtil");
        return isOn;
    }

    /**
     * Calls a public method on target, including inherited ones, since getMethod finds those. A
     * null target or a caught reflective failure returns a new Object rather than null, which
     * differs from the null that a void method returns. An exception thrown inside the called
     * method arrives wrapped in InvocationTargetException and is caught here as well.
     */
    public static Object invokeMethod(Object target, String methodName, Class[] parameterTypes, Object[] args) {
        if (target == null) {
            Log.w("InvokeMethodHelper", "invokeMethod obj is null");
            return new Object();
        }
        try {
            return target.getClass().getMethod(methodName, parameterTypes).invoke(target, args);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            String logText = "invokeMethod exception" + e;
            Log.w("InvokeMethodHelper", logText);
            return new Object();
        }
    }

    /**
     * Loads className and calls its public no-argument static method; any listed failure,
     * including a missing class, gives a new Object.
     */
    public static Object invokeStaticMethod(String className, String methodName) {
        try {
            return Class.forName(className).getMethod(methodName, (Class[]) null).invoke(null, (Object[]) null);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | ClassNotFoundException e) {
            String logText = "invokeStaticMethod exception" + e;
            Log.w("InvokeMethodHelper", logText);
            return new Object();
        }
    }
}
