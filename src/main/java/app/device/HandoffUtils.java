/*
 * Static helpers for a device-handoff feature, plus two instance roles: a fallback file browser
 * whose methods only log and return fixed values, and an encoder step plus an Aztec writer for
 * barcodes. encrypt and decrypt share one key and one text layout. The key is xorHex of
 * AppLogger's seed hex and two hex strings loaded lazily from resources, and the text is 32 hex
 * digits of IV followed by the ciphertext hex. Multi-display and cast calls go through
 * invokeActivityManagerMethod, which finds ActivityManagerEx methods by exact parameter types and
 * turns any failure into an empty Optional. Static fields hold shared state: cached reflection
 * handles for android.os.SystemProperties, the cached key strings and the NFC tag kind set by
 * parseNfcTagType, and the key getters need OneHopApplication.themeContext set before their first
 * call.
 */
package app.device;



import android.app.ActivityOptions;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.opengl.Matrix;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelStoreOwner;

import app.bits.BitArray;
import com.google.zxing.common.BitMatrix;
import app.handoff.channel.ModelChannel;
import compat.AppOpsCompat;
import compat.AppOpsHelper;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import app.handoff11.AppLogger;
import app.handoff15.HandoffManager;
import app.handoff.model.PairDevice;
import handoff4.PadCommonUtils;
import protocol.FileInfo;
import protocol.FileListMessage;
import protocol.StringListMessage;
import kotlin.ranges.IntRange;
import kotlin.reflect.KClass;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.Result;
import handoff.share.AudioFileManager;
import handoff.share.HandoffContentServer;
import handoff.share.VideoBrowser;
import handoff.share.FileDocumentBrowser;
import handoff.share.FileImageBrowser;
import handoff.share.FileVideoBrowser;
import handoff.share.HandoffMediaController;
import app.handoff2.TextHelper;
import util.CommUtils;
import util.HandoffSecurity;
import util.HexUtils;
import util.LogUtils;
import util.MessageData;
import app.viewtree.ViewTreeIds;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.CharacterSetECI;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.huawei.android.app.ActivityManagerEx;
import com.huawei.android.app.IHwActivityNotifierEx;
import com.huawei.android.content.ContextEx;
import com.huawei.android.content.IntentExEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.nearbysdk.NearbyConfig;
import com.huawei.pcassistant.R;
import com.huawei.pcassistant.collaboration.hwmirror.dragdrop.ui.DragDropDialogActivity;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The no-argument constructor is used both by getInstance and by createFileBrowser, so the
 * instances createFileBrowser returns for unknown tags are separate from the cached one.
 */
public class HandoffUtils implements Encoder, VideoBrowser {
    /**
     * Filled once by getInstance; volatile so a thread that skips the lock on the double-checked
     * path never sees a partly built object.
     */
    public static volatile HandoffUtils instance;
    public static final int INITIAL_VALUE;
    /**
     * Reflection handles for android.os.SystemProperties, looked up on first use by
     * getSystemBoolean and getSystemString and reused afterwards; the two getters share the class
     * handle.
     */
    public static Class systemPropertiesClass;
    public static Method getBooleanMethod;
    public static Method getStringMethod;
    public static Method getLongMethod;
    public static HandoffUtils sharedInstance;
    /**
     * Starts at -1, meaning no tag seen; parseNfcTagType sets 1 or 0 and leaves it untouched for
     * any other input, so an earlier value survives a status byte it cannot classify.
     */
    public static int nfcTagType;
    /**
     * Written only through setKeyBytes, which stores a copy.
     */
    public static byte[] keyBytes;
    /**
     * Null until getEncryptCbcKey or getHexKeyString first loads it from string resources; both
     * strings feed the key XOR in encrypt, encryptWithDerivedKey and decrypt.
     */
    public static String encryptCbcKey;
    public static String hexKeyString;
    /**
     * Lowercase entries with a leading dot; a suffix test against them is case-sensitive unless
     * the file name is lowercased first.
     */
    public static final String[] IMAGE_EXTENSIONS;

    static {
        INITIAL_VALUE = 0;
        nfcTagType = -1;
        IMAGE_EXTENSIONS = new String[]{".jpg", ".jpeg", ".bmp", ".gif", ".png", ".webp"};
    }

    /**
     * Double-checked locking: the unsynchronized first test keeps the common path lock-free, and
     * the second test inside the lock stops two racing threads from each building an instance.
     */
    public static HandoffUtils getInstance() {
        if (instance == null) {
            synchronized (HandoffUtils.class) {
                if (instance == null) {
                    instance = new HandoffUtils();
                }
            }
        }
        return instance;
    }

    /**
     * The tag must match exactly, brackets included, and a null tag throws. Any other tag gets a
     * new instance of this class, whose FileBrowser methods only log and return null, -1, false or
     * an empty array.
     */
    public static VideoBrowser createFileBrowser(String tag, Context context) {
        if (tag.equals("<PHOTO>")) {
            return HandoffMediaController.getInstance(context);
        }
        if (tag.equals("<IMAGE>")) {
            return FileImageBrowser.getInstance(context);
        }
        if (tag.equals("<AUDIO>")) {
            return AudioFileManager.getInstance(context);
        }
        if (tag.equals("<VIDEO>")) {
            return FileVideoBrowser.getInstance(context);
        }
        if (tag.equals("<DOCUMENT>")) {
            return FileDocumentBrowser.getInstance(context);
        }
        return new HandoffUtils();
    }

    /**
     * Two gates, and both must pass. When isFlag is true, the package name of the binder caller
     * must equal the fixed co-auth service package; when it is false, that gate is skipped. Then,
     * in every case, checkSignatures compares that fixed package with the platform package
     * "android" and requires 0, a match. The signature check is on the fixed package, not on the
     * caller, so with isFlag false the caller's identity is never compared. A missing context or
     * PackageManager leads to an empty name or a failed check, and so to false.
     */
    public static boolean isCallerAllowed(boolean isFlag) {
        Context context = OneHopApplication.themeContext;
        String nameForUid;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // Binder.getCallingUid gives the uid of the process behind the current incoming
                // binder call; outside a binder call it is this process's own uid.
                nameForUid = packageManager.getNameForUid(Binder.getCallingUid());
            } else {
                Log.e("HandoffCoAuthUtils", "package manager is null");
                nameForUid = "";
            }
        } else {
            nameForUid = "";
        }
        TextHelper.logDebugStrings("packageName : ", nameForUid, "HandoffCoAuthUtils");
        if (isFlag && !"com.huawei.coauthservice".equals(nameForUid)) {
            Log.e("HandoffCoAuthUtils", "calling package is not allowed isFlag : " + isFlag);
            return false;
        }
        SinkLogHelper.logStringAndFlag("calling package is allowed isFlag : ", isFlag, "HandoffCoAuthUtils");
        Context appContext = OneHopApplication.themeContext;
        boolean signaturesMatch;
        if (appContext != null) {
            PackageManager packageManager = appContext.getPackageManager();
            if (packageManager == null) {
                Log.e("HandoffCoAuthUtils", "package manager is null");
                signaturesMatch = false;
            } else {
                signaturesMatch = packageManager.checkSignatures("com.huawei.coauthservice", "android") == 0;
            }
        } else {
            signaturesMatch = false;
        }
        if (!signaturesMatch) {
            Log.e("HandoffCoAuthUtils", "calling package check signatures failed");
            return false;
        }
        return true;
    }

    public static void broadcastMediaScan(Application application) {
        if (application == null) {
            Log.e("Handoff-DragDropUtils", "broadCastToMediaScanner application is null");
            return;
        }
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(Uri.parse(TextHelper.startBuilder("file://").append(Environment.getExternalStorageDirectory().getPath())
                .append("/Huawei Share").append(File.separator).toString()));
        application.sendBroadcast(intent);
    }

    /**
     * Three outcomes. A null application only logs. If the file manager package is not installed,
     * PadCommonUtils shows a tip instead of launching anything. Otherwise an explicit intent with
     * both package and class set starts the jump activity, and a missing activity is caught and
     * logged rather than thrown.
     */
    public static void jumpToHidisk(Application application) {
        if (application == null) {
            Log.e("Handoff-DragDropUtils", "jumpToHidisk application is null");
        } else if (!PadCommonUtils.isAppExist(application, "com.huawei.filemanager")) {
            PadCommonUtils.showShareTip(application, "com.huawei.filemanager");
        } else {
            Intent intent = new Intent();
            intent.setAction("com.huawei.hidisk.notify.jump");
            intent.setPackage("com.huawei.filemanager");
            intent.setClassName("com.huawei.filemanager", "com.huawei.hidisk.view.activity.hishare.JumpEmptyActivity");
            intent.putExtra("com.huawei.hidisk.notify.param", 1000);
            intent.setFlags(268468224);
            try {
                application.startActivity(intent);
            } catch (ActivityNotFoundException unused) {
                Log.e("Handoff-DragDropUtils", "jumpToHidisk failed");
            }
        }
    }

    /**
     * Inverse of the devType switch in parseDeviceInfo: 0 gives "00E", 1 gives "00C", 2 gives
     * "011" and 8 gives "A0F". Any other number logs and falls back to "00E", which
     * parseDeviceInfo reads back as 0, so an unknown type round-trips to 0.
     */
    public static String deviceTypeToString(int deviceType) {
        switch (deviceType) {
            case 0:
                return "00E";
            case 1:
                return "00C";
            case 2:
                return "011";
            case 8:
                return "A0F";
            default:
                LogUtils.logInfo("handoff - ConnectUtils", "invalid device type");
                return "00E";
        }
    }

    /**
     * A null message yields "", and so does a payload under 4 bytes. If the whole payload, read as
     * UTF-8, starts with "X", the full text is returned as is. Otherwise only the first three
     * bytes are hex-encoded by HexUtils and the rest is ignored, so a 4-byte payload and a 40-byte
     * one with the same first three bytes give the same result.
     */
    public static String parseDeviceType(MessageData messageData) {
        if (messageData == null) {
            return "";
        }
        byte[] data = messageData.getData();
        if (data.length < 4) {
            Log.e("handoff-SelraRioUtil-data", TextHelper.startBuilder("Error deviceType length. ").append(data.length).toString());
            return "";
        }
        String text = new String(data, StandardCharsets.UTF_8);
        if (isXPrefixed(text)) {
            return text;
        }
        byte[] typeBytes = new byte[3];
        System.arraycopy(data, 0, typeBytes, 0, 3);
        return HexUtils.bytesToHexCompact(typeBytes, 3);
    }

    /**
     * False for null, so callers can pass a string they have not checked.
     */
    public static boolean isXPrefixed(String text) {
        return text != null && text.startsWith("X");
    }

    /**
     * getDefaultAdapter gives null when NFC is not available on the device; a non-null adapter
     * says nothing about whether NFC is switched on.
     */
    public static boolean isNfcAvailable(Context context) {
        NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(context);
        if (defaultAdapter == null) {
            Log.e("c", "nfcAdapter is null !");
        }
        return defaultAdapter != null;
    }

    /**
     * Only asks whether the system declares the NFC feature, not whether NFC is enabled. A null
     * context logs and returns false.
     */
    public static boolean hasNfcFeature(Context context) {
        if (context != null) {
            return context.getPackageManager().hasSystemFeature("android.hardware.nfc");
        }
        Log.e("c", "context is null!");
        return false;
    }

    /**
     * The mime type picks how far the status byte is shifted: one mime type uses 1 and the other
     * uses 7, while any other type, or null, returns without touching nfcTagType. The shifted
     * value is not masked to one bit. With shift 7 only the top bit remains, so 0x80 gives 1
     * (active) and 0x7F gives 0 (passive). With shift 1 the higher bits stay: 0x02 gives 1, but
     * 0x06 gives 3, which matches neither case and leaves nfcTagType as it was.
     */
    public static void parseNfcTagType(String mimeType, byte b) {
        int shift = 0;
        if (mimeType == null) {
            LogUtils.logInfo("c", "Mimetype is null can't used to get nfcType");
            return;
        }
        if (mimeType.equals("app/hwonehop")) {
            shift = 1;
        } else if (!mimeType.equals("application/vnd.huawei.handoff.ndefmsg")) {
            LogUtils.logInfo("c", "Can't distinguish between pad and pc collaboration by mimetype");
            return;
        } else {
            shift = 7;
        }
        int tagBit = (b & 255) >> shift;
        if (tagBit == 1) {
            LogUtils.logInfo("c", "This is the active NFC tag");
            nfcTagType = 1;
        } else if (tagBit == 0) {
            LogUtils.logInfo("c", "This is the passive NFC tag");
            nfcTagType = 0;
        }
    }

    /**
     * Maps each of the nine primitive Class objects, void included, to its wrapper. Any other
     * class, wrappers and arrays included, comes back unchanged. javaObjectType does the same for
     * a KClass by matching the primitive's name.
     */
    public static Class toBoxedType(Class<?> cls) {
        return cls == Integer.TYPE ? Integer.class : cls == Float.TYPE ? Float.class : cls == Byte.TYPE ? Byte.class : cls == Double.TYPE ? Double.class : cls == Long.TYPE ? Long.class : cls == Character.TYPE ? Character.class : cls == Boolean.TYPE ? Boolean.class : cls == Short.TYPE ? Short.class : cls == Void.TYPE ? Void.class : cls;
    }

    /**
     * Output is the 32 uppercase hex digits of a fresh random 16-byte IV, followed by the
     * uppercase hex of the ciphertext; decrypt splits the text at that same 32-digit mark. The AES
     * key is xorHex of the seed and the two resource strings, rebuilt on each call. The IV goes to
     * hex and back through hexToBytes, which yields the same 16 bytes. Because the IV is random,
     * encrypting the same text twice gives different output.
     */
    public static String encrypt(String data) {
        if (data == null) {
            Log.e("EncryptCBC", "encrypt data is null");
            return null;
        }
        SecureRandom secureRandom = new SecureRandom();
        byte[] ivBytes = new byte[16];
        secureRandom.nextBytes(ivBytes);
        String ivHex = bytesToHexUpper(ivBytes);
        return SinkLogHelper.concatStrings(ivHex, bytesToHexUpper(aesCbcEncrypt(data.getBytes(StandardCharsets.UTF_8),
                hexToBytes(xorHex(AppLogger.getSeedHex(), getEncryptCbcKey(), getHexKeyString())), hexToBytes(ivHex))));
    }

    /**
     * Returns null on any listed exception instead of throwing. A key of the wrong length (AES
     * takes 16, 24 or 32 bytes) or an IV that is not 16 bytes therefore shows up only as a null
     * result. With PKCS5 padding the output length is the input length rounded up to the next
     * multiple of 16, with a full extra block when it is already a multiple: 5 bytes give 16, and
     * 16 bytes give 32.
     */
    public static byte[] aesCbcEncrypt(byte[] data, byte[] key, byte[] iv) {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        try {
            Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE; decrypt passes 2, Cipher.DECRYPT_MODE.
            instance.init(1, keySpec, ivSpec);
            return instance.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            Log.e("EncryptCBC", TextHelper.startBuilder("encrypt NoSuchAlgorithmException =").append(e.getMessage()).toString());
        } catch (NoSuchPaddingException e) {
            Log.e("EncryptCBC", TextHelper.startBuilder("encrypt NoSuchPaddingException =").append(e.getMessage()).toString());
        } catch (InvalidAlgorithmParameterException e) {
            Log.e("EncryptCBC", TextHelper.startBuilder("encrypt InvalidAlgorithmParameterException =").append(e.getMessage()).toString());
        } catch (InvalidKeyException e) {
            Log.e("EncryptCBC", TextHelper.startBuilder("encrypt InvalidKeyException =").append(e.getMessage()).toString());
        } catch (BadPaddingException e) {
            Log.e("EncryptCBC", TextHelper.startBuilder("encrypt BadPaddingException =").append(e.getMessage()).toString());
        } catch (IllegalBlockSizeException e) {
            Log.e("EncryptCBC", TextHelper.startBuilder("encrypt IllegalBlockSizeException =").append(e.getMessage()).toString());
        }
        return null;
    }

    // Big-endian base-128: every byte except the last carries the continuation bit.
    public static byte[] encodeVarint(int value) {
        // Five 7-bit groups hold 35 bits, enough for any non-negative int. Digits are written from
        // the end of the buffer backwards, so the lowest group lands last and is the only one
        // without the high bit. For 300, index 4 gets 300 % 128 = 44 and value becomes 2. Index 3
        // then gets 2 + 128 = 130, value becomes 0 and the loop stops, returning {0x82, 0x2C}.
        // Zero still runs the loop once and gives {0x00}.
        byte[] bytes = new byte[5];
        int index = 5;
        do {
            index--;
            int digit = value % 128;
            if (index != 4) {
                digit += 128;
            }
            bytes[index] = CommUtils.intToByte(digit);
            value /= 128;
        } while (value > 0);
        return Arrays.copyOfRange(bytes, index, 5);
    }

    /**
     * Goes through invokeActivityManagerMethod, so a missing or failing platform method is only
     * logged and the registration silently does not happen. unregisterMultiDisplayMessenger looks
     * up its method the same way.
     */
    public static void registerMultiDisplayMessenger(Messenger messenger) {
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        invokeActivityManagerMethod("registerMultiDisplayMessenger", Collections.singletonList(messenger), Messenger.class);
    }

    /**
     * Registers the listener for the system's cast sink state changes.
     */
    public static void registerSinkListener(IHwActivityNotifierEx listener) {
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        ActivityManagerEx.registerHwActivityNotifier(listener, "castSinkStateChange");
    }

    /**
     * Removes a listener added through registerSinkListener; both call ActivityManagerEx directly
     * rather than through reflection.
     */
    public static void unregisterSinkListener(IHwActivityNotifierEx listener) {
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        ActivityManagerEx.unregisterHwActivityNotifier(listener);
    }

    /**
     * Sends the value with a fixed second argument of 0. Both parameter types are int.class, so
     * getMethod finds only an (int, int) overload, and reflection unboxes the boxed Integer
     * arguments.
     */
    public static void setCastSinkFeature(int i) {
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        List list = Arrays.asList(new Object[]{i, 0});
        Class[] argTypes = new Class[2];
        argTypes[1] = argTypes[0] = int.class;
        invokeActivityManagerMethod("setCastSinkFeature", list, argTypes);
    }

    /**
     * The parameter types int and Bundle must match the platform method exactly, because getMethod
     * does not search for compatible overloads.
     */
    public static void setMultiDisplayParamsWithType(int type, Bundle bundle) {
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        invokeActivityManagerMethod("setMultiDisplayParamsWithType", Arrays.asList(new Object[]{type, bundle}), int.class, Bundle.class);
    }

    /**
     * Spaces are removed first. Each pair of characters then becomes one byte parsed in base 16,
     * in either case, so "0a 1B" gives {0x0A, 0x1B}. An odd trailing character is dropped, so
     * "ABC" gives {0xAB}. Any pair that is not hex makes the whole result null rather than a
     * partial array, and null input also gives null. decrypt tests for that null before using the
     * bytes.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        String digits = hex.replace(" ", "");
        int length = digits.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            try {
                bytes[i] = CommUtils.intToByte(Integer.parseInt(digits.substring(i * 2, (i * 2) + 1) + digits.substring((i * 2) + 1, (i * 2) + 2), 16));
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                Log.e("EncryptCBC", TextHelper.startBuilder("hexToBytes: NumberFormatException occur ").append(e.getMessage()).toString());
                return null;
            }
        }
        return bytes;
    }

    /**
     * Calls a static no-argument isShopDemo on a platform class found by name; invoke ignores the
     * receiver for a static method. Any lookup or invocation failure, or a result that is not a
     * Boolean, gives false.
     */
    public static boolean isShopDemo() {
        try {
            Class cls = Class.forName("android.util.HwBrariLia");
            Object result = cls.getMethod("isShopDemo").invoke(cls);
            if (result instanceof Boolean) {
                return ((Boolean) result).booleanValue();
            }
            return false;
        } catch (ClassNotFoundException unused) {
            Log.e("Handoff-MultiDisplayInvoker", "isShopDemo ClassNotFoundException");
            return false;
        } catch (NoSuchMethodException unused2) {
            Log.e("Handoff-MultiDisplayInvoker", "isShopDemo NoSuchMethodException");
            return false;
        } catch (IllegalAccessException unused3) {
            Log.e("Handoff-MultiDisplayInvoker", "isShopDemo IllegalAccessException");
            return false;
        } catch (InvocationTargetException unused4) {
            Log.e("Handoff-MultiDisplayInvoker", "isShopDemo InvocationTargetException");
            return false;
        } catch (IllegalArgumentException unused5) {
            Log.e("Handoff-MultiDisplayInvoker", "isShopDemo IllegalArgumentException");
            return false;
        }
    }

    public static void unregisterMultiDisplayMessenger(Messenger messenger) {
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        invokeActivityManagerMethod("unregisterMultiDisplayMessenger", Collections.singletonList(messenger), Messenger.class);
    }

    /**
     * Passes 0, a fixed one-bit mask and the paired devices' type value from HandoffManager to
     * AppLogger.isFeatureEnabled, and returns its answer unchanged.
     */
    public static boolean isRemoteDeviceTypeSupported() {
        return AppLogger.isFeatureEnabled(0, 2199023255552L, HandoffManager.getInstance().getRemotePairedDevicesType(OneHopApplication.themeContext));
    }

    /**
     * Always returns a PairDevice, never null, so callers tell failure apart by its fields. A null
     * brMac marks a failed parse: either invalid JSON or a BR MAC that checkBluetoothAddress
     * rejects. A missing deviceProfileMap returns early with only deviceId filled and brMac left
     * at its default. On these early returns, the fields set after the MAC check keep their
     * defaults.
     */
    public static PairDevice parseDeviceInfo(String json) {
        PairDevice pairDevice = new PairDevice();
        try {
            JSONObject deviceInfo = new JSONObject(json);
            pairDevice.deviceId = deviceInfo.optString("deviceId", "");
            JSONObject profileMap = deviceInfo.optJSONObject("deviceProfileMap");
            if (profileMap == null) {
                Log.e("handoff - ConnectUtils", "get null object");
                return pairDevice;
            }
            pairDevice.deviceName = profileMap.optString("devName", "");
            pairDevice.brMac = profileMap.optString("brMac", "");
            // checkBluetoothAddress accepts only the colon-separated uppercase form.
            // "AA:BB:CC:DD:EE:FF" passes, but the same address in lowercase is rejected and the
            // device comes back without a MAC.
            if (!BluetoothAdapter.checkBluetoothAddress(pairDevice.brMac)) {
                Log.e("handoff - ConnectUtils", "garnetor brMac error");
                pairDevice.brMac = null;
                return pairDevice;
            }
            // Missing keys fall back to fixed defaults; the default devType "00E" maps to 0, the
            // same number an unrecognized devType gets.
            pairDevice.modelId = profileMap.optString("modelId", "000051");
            pairDevice.subModelId = profileMap.optString("subModelId", "00");
            String devType = profileMap.optString("devType", "00E");
            Objects.requireNonNull(devType);
            int deviceType = 0;
            // Reverse of deviceTypeToString: "00C" gives 1, "011" gives 2 and "A0F" gives 8, while
            // "00E" or anything else gives 0.
            switch (devType) {
                case "00C":
                    deviceType = 1;
                    break;
                case "00E":
                    break;
                case "011":
                    deviceType = 2;
                    break;
                case "A0F":
                    deviceType = 8;
                    break;
                default:
                    LogUtils.logInfo("handoff - ConnectUtils", "invalid device type");
                    break;
            }
            pairDevice.deviceType = deviceType;
            // optString without a default gives "" for a missing key and optInt gives 0, so
            // neither field is left null or unset.
            pairDevice.networkId = profileMap.optString("devNetId");
            pairDevice.connectCapability = profileMap.optInt("curConnCap");
            pairDevice.castStreamProfile = isCastStreamProfile(profileMap);
            LogUtils.logInfo("handoff - ConnectUtils", "deviceType : " + pairDevice.deviceType);
            return pairDevice;
        } catch (JSONException unused) {
            Log.e("handoff - ConnectUtils", "startProjection JSONException");
            pairDevice.brMac = null;
            return pairDevice;
        }
    }

    @Override
    public List<FileInfo> getFileList(int begin, int end, boolean loadNow) {
        AppLogger.warn("Handoff-FileBrowserNoImpl", "getFileInfo not Impl");
        return null;
    }

    @Override
    public byte[] loadFileData(String path, long offset, int length) {
        AppLogger.warn("Handoff-FileBrowserNoImpl", "getFileContentByPath not Impl");
        return new byte[0];
    }

    @Override
    public FileInfo findFileByPath(String path) {
        AppLogger.warn("Handoff-FileBrowserNoImpl", "getFileInfoByPath not Impl");
        return null;
    }

    @Override
    public int getFileCount() {
        AppLogger.warn("Handoff-FileBrowserNoImpl", "getFileCount not Impl");
        return -1;
    }

    @Override
    public int addOneFile(String path) {
        AppLogger.warn("Handoff-FileBrowserNoImpl", "addOneFile not Impl");
        return -1;
    }

    @Override
    public boolean removeFile(FileInfo fileId) {
        AppLogger.warn("Handoff-FileBrowserNoImpl", "deleteOneFile not Impl");
        return false;
    }

    /**
     * Returning false tells the caller that no batch transfer was started. stopBatchContentRequest
     * works on the per-context browsers and never reaches this instance.
     */
    @Override
    public boolean requestBatchContent(StringListMessage stringList, ModelChannel modelChannel) {
        AppLogger.warn("Handoff-FileBrowserNoImpl", "fileBatchContentRequest not Impl");
        return false;
    }

    @Override
    public boolean cancelBatchContent(FileListMessage msgId, ModelChannel modelChannel) {
        AppLogger.warn("Handoff-FileBrowserNoImpl", "cancelFileBatchContentRequest not Impl");
        return false;
    }

    /**
     * A LinkedHashSet keeps elements in insertion order and drops duplicates; a new set is built
     * on each call.
     */
    public Object createSelectionSet() {
        return new LinkedHashSet<>();
    }

    @Override
    public void deleteFiles(Context context, List<FileInfo> paths) {
        AppLogger.warn("Handoff-FileBrowserNoImpl", "notifySystemDelFiles not Impl");
    }

    @Override
    public void notifyFileChange(Context context, String filePath) {
        AppLogger.warn("Handoff-FileBrowserNoImpl", "notifySystemFileChange not Impl");
    }

    /**
     * Stores a copy, so later writes into the caller's array do not change the stored key; null
     * clears it.
     */
    public static void setKeyBytes(byte[] bytes) {
        if (bytes != null) {
            keyBytes = bytes.clone();
        } else {
            keyBytes = null;
        }
    }

    /**
     * True only when every bit of mask is set in value. With value = 0b1011, mask = 0b0011 is true
     * and 0b0100 false; mask = 0 is always true.
     */
    public static boolean hasPadFeature(int value, int mask) {
        TextHelper.logDebugStringInt("value: ", value, "PadFeatureUtils");
        return (value & mask) == mask;
    }

    /**
     * Uses the same layout as encrypt, 32 IV hex digits followed by the ciphertext hex. The
     * difference is that the XOR key and the IV first go through AppLogger.deriveAesKey, so the
     * actual key also depends on the IV. decrypt in this class uses the plain XOR key, so it
     * reverses encrypt and not this method.
     */
    public static String encryptWithDerivedKey(String data) {
        if (data == null) {
            Log.e("EncryptCBC", "encrypt data is null");
            return null;
        }
        SecureRandom secureRandom = new SecureRandom();
        byte[] ivBytes = new byte[16];
        secureRandom.nextBytes(ivBytes);
        String ivHex = bytesToHexUpper(ivBytes);
        return SinkLogHelper.concatStrings(ivHex, bytesToHexUpper(aesCbcEncrypt(data.getBytes(StandardCharsets.UTF_8),
                AppLogger.deriveAesKey(hexToBytes(xorHex(AppLogger.getSeedHex(), getEncryptCbcKey(), getHexKeyString())), hexToBytes(ivHex)),
                hexToBytes(ivHex))));
    }

    /**
     * Expects the encrypt layout: the first 32 characters are the IV in hex and the rest is the
     * ciphertext in hex. For a 5-byte plaintext that is 32 + 32 = 64 characters. Null input, fewer
     * than 32 characters, any part that fails hexToBytes, or any cipher error gives null, so a
     * caller cannot tell a wrong key from malformed text.
     */
    public static String decrypt(String source) {
        if (source == null) {
            Log.e("EncryptCBC", "source is null");
            return null;
        }
        if (source.length() < 32) {
            Log.e("EncryptCBC", "source length is not enough");
            return null;
        }
        String ivHex;
        String dataHex;
        try {
            ivHex = source.substring(0, 32);
            dataHex = source.substring(32);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            Log.e("EncryptCBC", TextHelper.startBuilder("des Encrypt is error :").append(e.getMessage()).toString());
            return null;
        }
        byte[] data = hexToBytes(dataHex);
        // Built the same way as in encrypt. If the seed or a resource string differs from the one
        // used when encrypting, decryption usually fails the padding check and returns null, and
        // otherwise returns garbled text.
        byte[] key = hexToBytes(xorHex(AppLogger.getSeedHex(), getEncryptCbcKey(), getHexKeyString()));
        byte[] iv = hexToBytes(ivHex);
        byte[] decrypted = null;
        if (data != null && key != null && iv != null) {
            try {
                Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
                instance.init(2, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                decrypted = instance.doFinal(data);
            } catch (InvalidKeyException e) {
                Log.e("EncryptCBC", TextHelper.startBuilder("desEncrypt InvalidKeyException =").append(e.getMessage()).toString());
            } catch (InvalidAlgorithmParameterException e2) {
                Log.e("EncryptCBC", TextHelper.startBuilder("desEncrypt InvalidAlgorithmParameterException =").append(e2.getMessage()).toString());
            } catch (BadPaddingException e3) {
                Log.e("EncryptCBC", TextHelper.startBuilder("desEncrypt BadPaddingException =").append(e3.getMessage()).toString());
            } catch (IllegalBlockSizeException e4) {
                Log.e("EncryptCBC", TextHelper.startBuilder("desEncrypt IllegalBlockSizeException =").append(e4.getMessage()).toString());
            } catch (NoSuchAlgorithmException e5) {
                Log.e("EncryptCBC", TextHelper.startBuilder("desEncrypt NoSuchAlgorithmException =").append(e5.getMessage()).toString());
            } catch (NoSuchPaddingException e6) {
                Log.e("EncryptCBC", TextHelper.startBuilder("desEncrypt NoSuchPaddingException =").append(e6.getMessage()).toString());
            }
        } else {
            Log.e("EncryptCBC", "desEncrypt  paramete is null");
        }
        return decrypted != null ? new String(decrypted, StandardCharsets.UTF_8) : null;
    }

    // XORs the first 32 bytes of three hex strings into a new hex string.
    public static String xorHex(String first, String second, String third) {
        // Each input must decode to at least 32 bytes; a shorter or null input makes the loop
        // throw rather than return null. Bytes of the first input past index 31 are kept
        // unchanged. Per byte, 0x12 ^ 0x34 ^ 0x56 = 0x70. The result is uppercase hex of the whole
        // first array, ready for hexToBytes.
        byte[] firstBytes = hexToBytes(first);
        byte[] secondBytes = hexToBytes(second);
        byte[] thirdBytes = hexToBytes(third);
        for (int i = 0; i < 32; i++) {
            firstBytes[i] ^= secondBytes[i];
            firstBytes[i] ^= thirdBytes[i];
        }
        return bytesToHexUpper(firstBytes);
    }

    /**
     * Scans rows colId up to userId - 1 in column targetId and returns false at the first cell
     * equal to 1. A negative colId, or a userId larger than the number of rows, gives false. A
     * colId at or above userId skips the loop and gives true.
     */
    public static boolean isColumnClear(byte[][] matrix, int targetId, int colId, int userId) {
        if (colId < 0 || matrix.length < userId) {
            return false;
        }
        for (int i = colId; i < userId; i++) {
            if (matrix[i][targetId] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scales the Y axis by -1 in place. The returned array is the argument itself, so the caller's
     * matrix is changed.
     */
    public static float[] flipMatrixY(float[] matrix) {
        Matrix.scaleM(matrix, 0, 1.0f, -1.0f, 1.0f);
        return matrix;
    }

    /**
     * As with the other reflective multi-display calls, a failure is only logged, and nothing is
     * returned to say whether the resize took place.
     */
    public static void resizeTaskForMultiDisplay(int taskId, Rect rect) {
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        invokeActivityManagerMethod("hwResizeTaskForMultiDisplay", Arrays.asList(new Object[]{taskId, rect}), int.class, Rect.class);
    }

    public static void moveTaskBackwards(int taskId) {
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        invokeActivityManagerMethod("moveTaskBackwardsForMultiDisplay", Collections.singletonList(taskId), int.class);
    }

    /**
     * Keeps characters at even indices and replaces those at odd indices with '*', so "abcdef"
     * gives "a*c*e*". Null or empty text is returned as given.
     */
    public static String maskOddChars(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        char[] charArray = text.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            if (i % 2 != 0) {
                charArray[i] = '*';
            }
        }
        return new String(charArray);
    }

    /**
     * Big-endian: each byte shifts the total left by 8, and masking with 255 stops sign extension.
     * {0x01, 0x02} gives 258 and {(byte) 0xFF} gives 255. With more than eight bytes only the last
     * eight remain, and an empty array gives 0.
     */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) + ((long) (b & 255));
            LogUtils.checkModuleLoggable("OneHop-OneHopDeviceAdapter");
        }
        return value;
    }

    /**
     * Reads an Android system property through reflection with a default of false. The class and
     * method handles are cached in static fields once looked up. Every listed failure is logged,
     * and the result then stays false.
     */
    public static boolean getSystemBoolean(String key) {
        boolean value = false;
        try {
            if (systemPropertiesClass == null) {
                systemPropertiesClass = Class.forName("android.os.SystemProperties");
            }
            if (getBooleanMethod == null) {
                getBooleanMethod = systemPropertiesClass.getDeclaredMethod("getBoolean", String.class, boolean.class);
            }
            value = (Boolean) getBooleanMethod.invoke(null, key, Boolean.FALSE);
        } catch (IllegalArgumentException unused) {
            logSystemPropertyError("IllegalArgumentException");
        } catch (NoSuchMethodException unused2) {
            logSystemPropertyError("NoSuchMethodException");
        } catch (IllegalAccessException unused3) {
            logSystemPropertyError("IllegalAccessException");
        } catch (InvocationTargetException unused4) {
            logSystemPropertyError("InvocationTargetException");
        } catch (SecurityException unused5) {
            logSystemPropertyError("SecurityException");
        } catch (ClassNotFoundException unused6) {
            logSystemPropertyError("ClassNotFoundException");
        }
        return value;
    }

    /**
     * Returns the property text, or defaultValue when a listed exception occurs. If the reflected
     * call returns null, String.valueOf turns it into the text "null".
     */
    public static String getSystemString(String key, String defaultValue) {
        try {
            if (systemPropertiesClass == null) {
                systemPropertiesClass = Class.forName("android.os.SystemProperties");
            }
            if (getStringMethod == null) {
                getStringMethod = systemPropertiesClass.getDeclaredMethod("get", String.class, String.class);
            }
            defaultValue = String.valueOf(getStringMethod.invoke(null, key, defaultValue));
        } catch (IllegalArgumentException unused) {
            logSystemPropertyError("IllegalArgumentException");
        } catch (NoSuchMethodException unused2) {
            logSystemPropertyError("NoSuchMethodException");
        } catch (IllegalAccessException unused3) {
            logSystemPropertyError("IllegalAccessException");
        } catch (InvocationTargetException unused4) {
            logSystemPropertyError("InvocationTargetException");
        } catch (SecurityException unused5) {
            logSystemPropertyError("SecurityException");
        } catch (ClassNotFoundException unused6) {
            logSystemPropertyError("ClassNotFoundException");
        }
        return defaultValue;
    }

    /**
     * Looks only at the first entry whose serviceId is "system", and the answer is whether its
     * type equals 10; no such entry gives false. A missing serviceProfiles array, a non-object
     * entry, or a system entry without an int type raises JSONException, which also gives false.
     */
    public static boolean isCastStreamProfile(JSONObject profileMap) {
        try {
            JSONArray serviceProfiles = profileMap.getJSONArray("serviceProfiles");
            for (int i = 0; i < serviceProfiles.length(); i++) {
                JSONObject serviceProfile = serviceProfiles.getJSONObject(i);
                if (TextUtils.equals(serviceProfile.optString("serviceId"), "system")) {
                    int type = serviceProfile.getInt("type");
                    LogUtils.logInfo("handoff - ConnectUtils", "parse system type: " + type);
                    return type == 10;
                }
            }
            return false;
        } catch (JSONException unused) {
            Log.e("handoff - ConnectUtils", "startProjection JSONException");
            return false;
        }
    }

    /**
     * With null arguments, invokeActivityManagerMethod calls Method.invoke with a null array,
     * which counts as no arguments. A failed call, a null result or a non-List result gives an
     * empty list. Otherwise the platform's own list is returned, with its element types unchecked.
     */
    public static List getTaskList() {
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        Optional optional = invokeActivityManagerMethod("getTaskList", null);
        if (!optional.isPresent() || !(optional.get() instanceof List)) {
            Log.e("Handoff-MultiDisplayInvoker", "tryGetTaskList: invalid optional");
            return Collections.emptyList();
        }
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        return (List) optional.get();
    }

    /**
     * Calls the platform method hwTogglePhoneFullScreen with the single int; the parameter type
     * must be exactly int.
     */
    public static void setMultiDisplayParams(int i) {
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        invokeActivityManagerMethod("hwTogglePhoneFullScreen", Collections.singletonList(i), int.class);
    }

    public static void setRequestedOrientation(int taskId, int orientation) {
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        List list = Arrays.asList(new Object[]{taskId, orientation});
        Class[] argTypes = new Class[2];
        argTypes[1] = argTypes[0] = int.class;
        invokeActivityManagerMethod("hwSetRequestedOrientation", list, argTypes);
    }

    /**
     * A fixed false is inserted as the fifth argument, between animate and type, so the platform
     * method takes six parameters. argTypes must list int, int, boolean, boolean, boolean, int in
     * that order for getMethod to find it. A failed call, or a result that is not a Boolean, gives
     * false.
     */
    public static boolean moveStacksToDisplay(int sourceDisplayId, int targetDisplayId, boolean onTop, boolean animate, int type) {
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        List list = Arrays.asList(new Object[]{sourceDisplayId, targetDisplayId, onTop, animate, Boolean.FALSE, type});
        Class[] argTypes = new Class[6];
        Class<Integer> intType = int.class;
        argTypes[0] = intType;
        argTypes[1] = intType;
        Class<Boolean> booleanType = boolean.class;
        argTypes[2] = booleanType;
        argTypes[3] = booleanType;
        argTypes[4] = booleanType;
        argTypes[5] = intType;
        Optional optional = invokeActivityManagerMethod("moveStacksToDisplay", list, argTypes);
        if (optional.isPresent() && optional.get() instanceof Boolean) {
            return (Boolean) optional.get();
        }
        Log.e("Handoff-MultiDisplayInvoker", "tryMoveStacksToDisplay: invalid optional ");
        return false;
    }

    /**
     * Stops a pending batch request for the channel in each media browser in turn: image, media
     * controller, audio, video, then documents. Each instance is locked on its own, one after
     * another, and never two at once. A request is cleared only when its stop(modelChannel)
     * returns true, and a request that refuses stays in place. The document browser does the same
     * in its own method.
     */
    public static void stopBatchContentRequest(Context context, ModelChannel modelChannel) {
        FileImageBrowser imageBrowser = FileImageBrowser.getInstance(context);
        synchronized (imageBrowser) {
            LogUtils.logInfo("Handoff-FileImageBrowser", "start into stopBatchContentRequest");
            HandoffContentServer request = imageBrowser.batchRequest;
            if (request != null && request.stop(modelChannel)) {
                imageBrowser.batchRequest = null;
            }
        }
        HandoffMediaController mediaController = HandoffMediaController.getInstance(context);
        synchronized (mediaController) {
            Object request = mediaController.delegate;
            if ((HandoffContentServer) request != null && ((HandoffContentServer) request).stop(modelChannel)) {
                mediaController.delegate = null;
            }
        }
        AudioFileManager audioManager = AudioFileManager.getInstance(context);
        synchronized (audioManager) {
            HandoffContentServer request = audioManager.batchRequest;
            if (request != null && request.stop(modelChannel)) {
                audioManager.batchRequest = null;
            }
        }
        FileVideoBrowser videoBrowser = FileVideoBrowser.getInstance(context);
        synchronized (videoBrowser) {
            LogUtils.logInfo("Handoff-FileVideoBrowser", "start into stopBatchContentRequest");
            HandoffContentServer request = videoBrowser.batchServer;
            if (request != null && request.stop(modelChannel)) {
                videoBrowser.batchServer = null;
            }
        }
        FileDocumentBrowser.getInstance(context).stopBatchContentRequest(modelChannel);
    }

    /**
     * Lowercase hex with two digits per byte, so {0x0A, (byte) 0xFF} gives "0aff". Null or empty
     * input gives "", whereas bytesToHexUpper returns null for null. Masking with 0xff turns
     * negative bytes into 0..255 before formatting, and single digits get a leading zero.
     */
    public static String bytesToHex(byte[] data) {
        LogUtils.checkModuleLoggable("HandoffCoAuthUtils");
        if (data == null || data.length == 0) {
            Log.e("HandoffCoAuthUtils", "bytesArray is empty!");
            return "";
        }
        int length = data.length;
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            String hexString = Integer.toHexString(data[i] & 0xff);
            if (hexString.length() == 1) {
                sb.append("0");
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

    /**
     * Uppercase counterpart of bytesToHex: an empty array gives "" and null gives null. encrypt
     * and xorHex produce this form, and hexToBytes reads it back in either case.
     */
    public static String bytesToHexUpper(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("");
        for (byte b : data) {
            String hexString = Integer.toHexString(b & 0xff);
            if (hexString.length() == 1) {
                sb.append("0");
                sb.append(hexString);
            } else {
                sb.append(hexString);
            }
        }
        return sb.toString().toUpperCase(Locale.US).trim();
    }

    /**
     * Writes one byte for the type, then a big-endian int length field, then the data. The length
     * field is the constant 4, so it matches the data only when data is 4 bytes, as toBytes4
     * produces. An IOException is logged, and the entry may then be left partly written.
     */
    public static void writeTlvEntry(DataOutputStream writer, byte typeByte, byte[] data) {
        try {
            writer.write(typeByte);
            writer.writeInt(4);
            writer.write(data);
        } catch (IOException e) {
            AppLogger.error("TlvUtils", TextHelper.startBuilder("IOException ").append(e.getLocalizedMessage()).toString());
        }
    }

    /**
     * Reads four bytes as a big-endian int. On IOException, end of stream included, it returns -1,
     * which a caller cannot tell apart from a stored -1.
     */
    public static int readInt(DataInputStream stream) {
        try {
            return stream.readInt();
        } catch (IOException e) {
            AppLogger.error("TlvUtils", TextHelper.startBuilder("IOException ").append(e.getLocalizedMessage()).toString());
            return -1;
        }
    }

    public static void logError(String tag, String message) {
        Log.e("RSLog", tag + ":" + message);
    }

    public static void logOptions(String options) {
        Log.w("RSLog", "Options:" + options);
    }

    /**
     * String.valueOf turns a null errorMessage into the text "null" instead of failing.
     */
    public static void checkArgumentWithMessage(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Matches are exact and case-sensitive, and a null languageTag throws. With isEnglish false
     * the accepted tags are "zh", "en" and "zz"; with isEnglish true only "zh-CN" and "zh" pass.
     */
    public static boolean isSupportedLanguage(String languageTag, boolean isEnglish) {
        if (!isEnglish) {
            return languageTag.equals("zh") || languageTag.equals("en") || languageTag.equals("zz");
        }
        return languageTag.equals("zh-CN") || languageTag.equals("zh");
    }

    /**
     * Caps HandoffSecurity.handoffPort at 7, then requires every bit of version to be set in it.
     * With handoffPort 5 (binary 101), versions 1, 4 and 5 pass and 2 fails. With handoffPort 20
     * the cap gives 7, so every version from 0 to 7 passes and 8 fails. Version 0 always passes.
     */
    public static boolean supportsResponseVersion(int version) {
        Log.i("handoff-changeResponseUtils", TextHelper.startBuilder("changeResponseVersion: ").append(Math.min(HandoffSecurity.handoffPort, 7)).toString());
        return (Math.min(HandoffSecurity.handoffPort, 7) & version) == version;
    }

    public static void setPCMultiCastMode(boolean enabled) {
        LogUtils.checkModuleLoggable("Handoff-MultiDisplayInvoker");
        invokeActivityManagerMethod("setPCMultiCastMode", Collections.singletonList(enabled), boolean.class);
    }

    // Penalty for runs of five or more equal cells along rows or columns.
    public static int calcRunPenalty(ByteMatrix code, boolean horizontal) {
        int outerLimit = horizontal ? code.getHeight() : code.getWidth();
        int innerLimit = horizontal ? code.getWidth() : code.getHeight();
        byte[][] matrix = code.getArray();
        int penalty = 0;
        for (int outer = 0; outer < outerLimit; outer++) {
            // previous starts at -1, so for cells holding 0 or 1 the first cell of each line
            // starts a new run.
            byte previous = -1;
            int runLength = 0;
            for (int inner = 0; inner < innerLimit; inner++) {
                byte bitValue;
                if (horizontal) {
                    bitValue = matrix[outer][inner];
                } else {
                    bitValue = matrix[inner][outer];
                }
                if (bitValue == previous) {
                    runLength++;
                } else {
                    // A run of n cells with n >= 5 adds n - 2: five equal cells add 3, seven add 5
                    // and four add nothing. A run is scored when a different cell ends it, and
                    // once more after the inner loop for a run that reaches the edge of the line.
                    if (runLength >= 5) {
                        runLength -= 5;
                        penalty += runLength + 3;
                    }
                    runLength = 1;
                    previous = bitValue;
                }
            }
            if (runLength >= 5) {
                runLength -= 5;
                penalty = runLength + 3 + penalty;
            }
        }
        return penalty;
    }

    /**
     * Reads the same property as getPadCollaborationMaxValue. The two differ only in the default
     * used when the property is unset: 1 here and 3 there.
     */
    public static int getPadCollaborationValue() {
        return SystemPropertiesEx.getInt("hw_mc.multiscreen.padcollaboration.value", 1);
    }

    /**
     * Big-endian, so 0x01020304 gives {1, 2, 3, 4} and -1 gives four 0xFF bytes. For non-negative
     * ints, bytesToLong reads the result back to the same value.
     */
    public static byte[] toBytes4(int value) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (value >> (24 - (i * 8)));
        }
        return bytes;
    }

    public static int getPadCollaborationMaxValue() {
        return SystemPropertiesEx.getInt("hw_mc.multiscreen.padcollaboration.value", 3);
    }

    /**
     * Shows the DragDropDialogActivity dialog named by the jumpActivity extra. This variant passes
     * no ActivityOptions, so no launch display is set, and it adds a platform flag through
     * IntentExEx. A null context only logs, and a missing activity is caught and logged.
     */
    public void startDialog(Context context, String jumpActivity) {
        TextHelper.logDebugStrings("startDialog: ", jumpActivity, "HANDoff-DragDropDialogUtils");
        if (context == null) {
            TextHelper.logErrorStrings("startDialog context is null , params is ", jumpActivity, "HANDoff-DragDropDialogUtils");
            return;
        }
        Intent intent = new Intent(context, DragDropDialogActivity.class);
        intent.putExtra("jumpActivity", jumpActivity);
        intent.setFlags(268435456);
        IntentExEx.addHwFlags(intent, 16777216);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            Log.e("HANDoff-DragDropDialogUtils", "startDialog: DragDropDialogActivity not found exception");
        }
    }

    /**
     * Puts the count under an extra with the same name as the fixed dialog key, and launches on
     * the display chosen by makeDisplayOptions.
     */
    public void startFileTransferringDialog(Context context, long transferredCount) {
        if (context != null) {
            Intent intent = new Intent(context, DragDropDialogActivity.class);
            intent.putExtra("jumpActivity", "showFileTransferingDialog");
            intent.putExtra("showFileTransferingDialog", transferredCount);
            intent.setFlags(268435456);
            try {
                context.startActivity(intent, makeDisplayOptions().toBundle());
            } catch (ActivityNotFoundException e) {
                Log.e("HANDoff-DragDropDialogUtils", "startFileTransferingDialog: DragDropDialogActivity not found exception!");
            }
        } else {
            Log.e("HANDoff-DragDropDialogUtils", "startFileTransferingDialog context is null");
        }
    }

    /**
     * Works like startDialog, but launches on the display from makeDisplayOptions and does not add
     * the IntentExEx flag.
     */
    public void startPadDialog(Context context, String jumpActivity) {
        TextHelper.logDebugStrings("startPadDialog: ", jumpActivity, "HANDoff-DragDropDialogUtils");
        if (context == null) {
            TextHelper.logErrorStrings("startPadDialog context is null , params is ", jumpActivity, "HANDoff-DragDropDialogUtils");
            return;
        }
        Intent intent = new Intent(context, DragDropDialogActivity.class);
        intent.putExtra("jumpActivity", jumpActivity);
        intent.setFlags(268435456);
        try {
            context.startActivity(intent, makeDisplayOptions().toBundle());
        } catch (ActivityNotFoundException unused) {
            Log.e("HANDoff-DragDropDialogUtils", "startPadDialog: DragDropDialogActivity not Found exception");
        }
    }

    /**
     * The data goes under an extra named like the fixed dialog key. The launch uses the
     * makeDisplayOptions display and different intent flags from startPadDialog.
     */
    public void startPadNoSpaceDialog(Context context, String data) {
        if (context != null) {
            Intent intent = new Intent(context, DragDropDialogActivity.class);
            intent.putExtra("jumpActivity", "showPadNoSpaceDialog");
            intent.putExtra("showPadNoSpaceDialog", data);
            intent.setFlags(268468224);
            try {
                context.startActivity(intent, makeDisplayOptions().toBundle());
            } catch (ActivityNotFoundException unused) {
                Log.e("HANDoff-DragDropDialogUtils", "startPadNoSpaceDialog: DragDropDialogActivity not found exception");
            }
        } else {
            Log.e("HANDoff-DragDropDialogUtils", "startPadNoSpaceDialog context is null");
        }
    }

    /**
     * Phone counterpart of startPadNoSpaceDialog, with the same flags and extra pattern, but it
     * passes no ActivityOptions, so no launch display is chosen.
     */
    public void startPhoneNoSpaceDialog(Context context, String data) {
        if (context != null) {
            Intent intent = new Intent(context, DragDropDialogActivity.class);
            intent.putExtra("jumpActivity", "showPhoneNoSpaceDialog");
            intent.putExtra("showPhoneNoSpaceDialog", data);
            intent.setFlags(268468224);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException unused) {
                Log.e("HANDoff-DragDropDialogUtils", "startPhoneNotSpaceDialog: DragDropDialogActivity not found exception!");
            }
        } else {
            Log.e("HANDoff-DragDropDialogUtils", "startPhoneNotSpaceDialog context is null");
        }
    }

    /**
     * Targets an explicit display through ActivityOptions and starts the activity through
     * ContextEx.startActivityAsUser, as the user that owns this process's uid.
     */
    public void startWaitingDialogWithDisplayId(Context context, int displayId) {
        TextHelper.logDebugStringInt("startWaitingDialogWithDisplayId: displayId=", displayId, "HANDoff-DragDropDialogUtils");
        if (context == null) {
            Log.e("HANDoff-DragDropDialogUtils", "startWaitingDialogWithDisplayId: context is null");
            return;
        }
        ActivityOptions options = ActivityOptions.makeBasic();
        options.setLaunchDisplayId(displayId);
        Intent intent = new Intent(context, DragDropDialogActivity.class);
        intent.putExtra("jumpActivity", "showWaitDialog");
        intent.setFlags(268435456);
        IntentExEx.addHwFlags(intent, 16777216);
        try {
            ContextEx.startActivityAsUser(context, intent, options.toBundle(),
                    UserHandle.getUserHandleForUid(android.os.Process.myUid()));
        } catch (ActivityNotFoundException unused) {
            Log.e("HANDoff-DragDropDialogUtils",
                    "startWaitingDialogWithDisplayId: DragDropDialogActivity not found exception");
        }
    }

    /**
     * Builds a new ActivityOptions on each call, set to launch on the display id from
     * AppLogger.getDefaultDisplayId.
     */
    public ActivityOptions makeDisplayOptions() {
        ActivityOptions options = ActivityOptions.makeBasic();
        options.setLaunchDisplayId(AppLogger.getDefaultDisplayId());
        return options;
    }

    /**
     * Frames of this class are removed from the exception's stack trace before it is thrown, so
     * the top frame points at the caller that passed null.
     */
    public static void checkNotNull(Object obj) {
        if (obj == null) {
            NullPointerException exception = new NullPointerException();
            trimStackTrace(exception, HandoffUtils.class.getName());
            throw exception;
        }
    }

    public static void checkNotNullWithMessage(Object obj, String message) {
        if (obj == null) {
            NullPointerException exception = new NullPointerException(message);
            trimStackTrace(exception, HandoffUtils.class.getName());
            throw exception;
        }
    }

    /**
     * The message reads as the expression text followed by " must not be null".
     */
    public static void checkExpressionNotNull(Object obj, String expression) {
        if (obj == null) {
            NullPointerException exception = new NullPointerException(SinkLogHelper.concatStrings(expression, " must not be null"));
            trimStackTrace(exception, HandoffUtils.class.getName());
            throw exception;
        }
    }

    /**
     * Builds a message naming the method that received the null by reading element 4 of the
     * current thread's stack trace. Which frame sits at that index depends on the depth of the
     * call and on the runtime's leading frames. Calling this through another helper, as
     * addSuppressedException does, therefore changes which method is named.
     */
    public static void checkParameterNotNull(Object obj, String paramName) {
        if (obj == null) {
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];
            NullPointerException exception = new NullPointerException("Parameter specified as non-null is null: method "
                    + stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName() + ", parameter " + paramName);
            trimStackTrace(exception, HandoffUtils.class.getName());
            throw exception;
        }
    }

    // Drops all frames up to and including the last one of the given class.
    public static Throwable trimStackTrace(Throwable t, String className) {
        StackTraceElement[] stackTrace = t.getStackTrace();
        int length = stackTrace.length;
        int lastIndex = -1;
        for (int i = 0; i < length; i++) {
            if (className.equals(stackTrace[i].getClassName())) {
                lastIndex = i;
            }
        }
        // If the class never appears, lastIndex goes from -1 to 0 and the whole trace is kept. For
        // frames [A, Utils, Utils, B, C], the last Utils is at index 2, so [B, C] remains. Frames
        // above the last match are dropped even when they belong to other classes.
        lastIndex++;
        t.setStackTrace(Arrays.copyOfRange(stackTrace, lastIndex, length));
        return t;
    }

    /**
     * Flag bit 4 raises the minimum to 1, and flag bit 8 lifts the maximum to Integer.MAX_VALUE.
     * With flags 12, the allowed range is 1..Integer.MAX_VALUE whatever minValue and maxValue say.
     * The bounds are ints, so a value that passes the range check always survives the final cast.
     */
    public static int getSystemPropertyInt(String name, int defaultValue, int minValue, int maxValue, int flags) {
        return (int) getSystemPropertyLong(name, defaultValue, (flags & 4) != 0 ? 1 : minValue, (flags & 8) != 0 ? Integer.MAX_VALUE : maxValue);
    }

    /**
     * Uses the range 1..Long.MAX_VALUE, so a set property of 0 or below throws.
     */
    public static long getSystemPropertyLong(String name, long defaultValue) {
        return getSystemPropertyLong(name, defaultValue, 1L, Long.MAX_VALUE);
    }

    /**
     * Reads a Java system property through System.getProperty, not the Android SystemProperties
     * that getSystemString uses. When the property is unset or unreadable, the default is returned
     * without a range check. When it is set, text that is not a plain decimal long throws
     * IllegalStateException, and so does a parsed value outside minValue..maxValue.
     */
    public static final long getSystemPropertyLong(String name, long defaultValue, long minValue, long maxValue) {
        String property = getSystemProperty(name);
        if (property != null) {
            // The radix is fixed at 10, so this check always passes.
            if (!new IntRange(2, 36).contains(10)) {
                throw new IllegalArgumentException(TextHelper.buildStringIntString("radix ", 10, " was not in valid range ")
                        .append(new IntRange(2, 36)).toString());
            }
            int length = property.length();
            int index = 1;
            Long parsed;
            // Decimal parse with overflow checks, accumulating as a negative number.
            parse: {
                invalid: {
                    if (length != 0) {
                        char firstChar = property.charAt(0);
                        long limit = -9223372036854775807L;
                        boolean negative;
                        // A first character below '0' can only be a sign, and a lone sign is
                        // invalid. '-' widens the limit to Long.MIN_VALUE, '+' keeps it at
                        // -Long.MAX_VALUE, and any other character is invalid. Digits are
                        // subtracted, so "-9223372036854775808" fits but "9223372036854775808"
                        // does not.
                        if (firstChar < '0') {
                            if (length == 1) {
                                break invalid;
                            }
                            if (firstChar != '-') {
                                if (firstChar != '+') {
                                    break invalid;
                                }
                                negative = false;
                            } else {
                                limit = Long.MIN_VALUE;
                                negative = true;
                            }
                        } else {
                            index = 0;
                            negative = false;
                        }
                        long accumulated = 0L;
                        // This is Long.MIN_VALUE / 36, truncated, used as a loose first bound. The
                        // first time the running value drops below it, the bound is tightened to
                        // limit / 10. Only values still below that bound can overflow on the next
                        // multiply.
                        long limitBeforeMultiply = -256204778801521550L;
                        while (true) {
                            if (index >= length) {
                                if (negative) {
                                    parsed = accumulated;
                                    break parse;
                                }
                                parsed = -accumulated;
                                break parse;
                            }
                            // Character.digit also accepts non-ASCII decimal digits, which parse
                            // as their values. Any other character breaks out of the loop as
                            // invalid.
                            int digit = Character.digit((int) property.charAt(index), 10);
                            if (digit < 0) {
                                break;
                            }
                            if (accumulated < limitBeforeMultiply) {
                                if (limitBeforeMultiply != -256204778801521550L) {
                                    break;
                                }
                                limitBeforeMultiply = limit / 10;
                                if (accumulated < limitBeforeMultiply) {
                                    break;
                                }
                            }
                            // Trace of "42": 0 * 10 - 4 = -4, then -40 - 2 = -42, and with no
                            // minus sign the result flips to 42. A multiply or subtract that would
                            // pass the limit breaks out as invalid instead of wrapping.
                            long multiplied = accumulated * 10;
                            long digitValue = digit;
                            if (multiplied < limit + digitValue) {
                                break;
                            }
                            accumulated = multiplied - digitValue;
                            index++;
                        }
                    }
                }
                parsed = null;
            }
            if (parsed == null) {
                throw new IllegalStateException(("System property '" + name + "' has unrecognized value '" + property + "'")
                        .toString());
            }
            defaultValue = parsed;
            // The range applies only to a parsed value; the default returned for an unset property
            // is never checked.
            if (!(minValue <= defaultValue && defaultValue <= maxValue)) {
                throw new IllegalStateException(("System property '" + name + "' should be in range " + minValue + ".." + maxValue
                        + ", but is '" + defaultValue + "'").toString());
            }
        }
        return defaultValue;
    }

    public static void logSystemPropertyError(String message) {
        String tag = "ReflectSystemProperties";
        // A message longer than 1000 characters is cut to 1000, and a warning is logged before the
        // error itself.
        if (message.length() > 1000) {
            message = message.substring(0, 1000);
            Log.w(tag, "msg length bigger than 1000");
        }
        int capacity = message != null ? 50 + message.length() : 50;
        Log.e(tag, new StringBuilder(capacity).append(message).toString());
    }

    /**
     * Equals (byte) value, so 0x12345678 gives 0x78.
     */
    public static byte lowestByte(int value) {
        return (new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value})[3];
    }

    /**
     * Capability bytes the connected peer reported; null until a peer has sent them.
     */
    public static byte[] remoteCapabilities;

    /**
     * Channel of the last Wi-Fi beacon seen for the connection report; -1 when none.
     */
    public static int lastBeaconType = -1;

    /**
     * Builds a new six-element array of 1s on each call. hasPermissionFlag0 through
     * hasPermissionFlag5 each read one index of it and do not use their context argument.
     */
    public static byte[] getAllPermissionFlags() {
        return new byte[]{1, 1, 1, 1, 1, 1};
    }

    /**
     * Strips spaces and colons, then returns the SHA-256 of the remaining text as 64 uppercase hex
     * digits. "AA:BB:CC:DD:EE:FF" is hashed as "AABBCCDDEEFF". Letter case is kept, so the
     * lowercase form of the same address gives a different hash. Empty or null input gives "".
     */
    public static String hashMacAddress(String address) {
        boolean empty = TextUtils.isEmpty(address);
        String hash = "";
        if (empty) {
            Log.e("HandoffCoAuthUtils", "currentConnectedDeviceMac is empty");
            return "";
        }
        String mac;
        if (address == null) {
            Log.e("HandoffCoAuthUtils", "getStringMac source is null");
            mac = "";
        } else {
            String[] parts = address.replaceAll(" ", "").split(":");
            StringBuilder sb = new StringBuilder(12);
            for (int i = 0; i < parts.length; i++) {
                sb.append(parts[i]);
            }
            mac = sb.toString();
        }
        LogUtils.logInfo("HandoffCoAuthUtils", "getHashCode");
        if (TextUtils.isEmpty(mac)) {
            Log.e("HandoffCoAuthUtils", "srcString is empty");
        } else {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(mac.getBytes(StandardCharsets.UTF_8));
                hash = bytesToHex(digest.digest()).toUpperCase(Locale.ENGLISH);
            } catch (NoSuchAlgorithmException unused) {
                Log.e("HandoffCoAuthUtils", "getHashcodeOfFilePath exception!");
            }
        }
        return hash;
    }

    /**
     * Returns the first interface, in enumeration order, whose name starts with prefix, so "wlan"
     * matches "wlan0" or "wlan1", whichever comes first. No match, a null enumeration or a
     * SocketException gives null.
     */
    public static NetworkInterface getNetworkInterfaceByName(String prefix) {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces != null) {
                NetworkInterface networkInterface;
                do {
                    if (!networkInterfaces.hasMoreElements()) {
                        return null;
                    }
                    networkInterface = networkInterfaces.nextElement();
                } while (networkInterface == null || !networkInterface.getName().startsWith(prefix));
                return networkInterface;
            }
            Log.e("handoff WifiApi", "nis is null, failed to get network interfaces: " + prefix);
        } catch (SocketException e) {
            Log.e("handoff WifiApi", "getNetworkInterfaceByName fail");
        }
        return null;
    }

    /**
     * Tries name prefixes in a fixed order and stops at the first match, so the peer-to-peer names
     * win over the plain wlan and eth0 fallbacks. The result is null when no interface matches or
     * its hardware address cannot be read.
     */
    public static String getP2pMacAddress() {
        NetworkInterface networkInterfaceByName = getNetworkInterfaceByName("p2p-wlan");
        if (networkInterfaceByName == null) {
            networkInterfaceByName = getNetworkInterfaceByName("p2p-eth0");
        }
        if (networkInterfaceByName == null) {
            networkInterfaceByName = getNetworkInterfaceByName("p2p-p2p0");
        }
        if (networkInterfaceByName == null) {
            networkInterfaceByName = getNetworkInterfaceByName("p2p0");
        }
        if (networkInterfaceByName == null) {
            networkInterfaceByName = getNetworkInterfaceByName("wlan");
        }
        if (networkInterfaceByName == null) {
            networkInterfaceByName = getNetworkInterfaceByName("eth0");
        }
        String mac;
        if (networkInterfaceByName != null) {
            try {
                mac = HexUtils.macToString(networkInterfaceByName.getHardwareAddress());
            } catch (SocketException e) {
                Log.e("handoff WifiApi", TextHelper.startBuilder("convertMacToStr fail: ").append(e.getMessage()).toString());
                mac = null;
            }
        } else {
            mac = null;
        }
        CommUtils.maskBtAddress(mac);
        return mac;
    }

    public static void check(boolean success, String message) {
        if (!success) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Null equals only null; otherwise a's own equals decides.
     */
    public static boolean equalsNullable(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void setViewModelStoreOwner(View view, ViewModelStoreOwner viewModelStoreOwner) {
        // The owner is stored as a view tag, and the lookup from the view tree must read the same
        // ViewTreeIds id or it will miss it.
        view.setTag(ViewTreeIds.view_tree_view_model_store_owner, viewModelStoreOwner);
    }

    /**
     * Looks up a public method on ActivityManagerEx by its exact parameter types and invokes it
     * with a null receiver, so only static methods can be reached. Null methodArgs means no
     * arguments. The result is wrapped with ofNullable, so a void method or a null return gives an
     * empty Optional, the same as a failure. An exception thrown inside the target arrives wrapped
     * in InvocationTargetException and is logged.
     */
    public static Optional invokeActivityManagerMethod(String methodName, List methodArgs, Class... argTypes) {
        Class<ActivityManagerEx> managerClass = ActivityManagerEx.class;
        try {
            return Optional.ofNullable(managerClass.getMethod(methodName, argTypes).invoke(null, methodArgs == null ? null : methodArgs.toArray()));
        } catch (NoSuchMethodException unused) {
            Log.e("Handoff-MultiDisplayInvoker", TextHelper.concatThreeStrings("methodName = ", methodName, ", error = no such method exception"));
        } catch (SecurityException unused2) {
            Log.e("Handoff-MultiDisplayInvoker", TextHelper.concatThreeStrings("methodName = ", methodName, ", error = security exception"));
        } catch (IllegalAccessException unused3) {
            Log.e("Handoff-MultiDisplayInvoker", TextHelper.concatThreeStrings("methodName = ", methodName, ", error = illegal access exception"));
        } catch (IllegalArgumentException unused4) {
            Log.e("Handoff-MultiDisplayInvoker", TextHelper.concatThreeStrings("methodName = ", methodName, ", error = illegal argument exception"));
        } catch (InvocationTargetException unused5) {
            Log.e("Handoff-MultiDisplayInvoker", TextHelper.concatThreeStrings("methodName = ", methodName, ", error = invocation target exception"));
        }
        return Optional.empty();
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case. Any other set value
     * gives false, not defaultValue.
     */
    public static final boolean getSystemPropertyBoolean(String name, boolean defaultValue) {
        String systemProperty = getSystemProperty(name);
        if (systemProperty != null) {
            return Boolean.parseBoolean(systemProperty);
        }
        return defaultValue;
    }

    public static final String getSystemProperty(String name) {
        try {
            // A SecurityException is treated the same as an unset property.
            return System.getProperty(name);
        } catch (SecurityException unused) {
            return null;
        }
    }

    /**
     * Throwable.addSuppressed rejects the throwable itself with IllegalArgumentException, so the
     * identity check skips that case. Both arguments must be non-null.
     */
    public static final void addSuppressedException(Throwable bugException, Throwable e) {
        checkParameterNotNull(bugException, "<this>");
        checkParameterNotNull(e, "exception");
        if (bugException != e) {
            bugException.addSuppressed(e);
        }
    }

    /**
     * Returns n so the check can be used inline; 0 passes.
     */
    public static int checkNonNegative(int n) {
        if (n < 0) {
            throw new IllegalArgumentException();
        }
        return n;
    }

    public static int checkNonNegative(int n, String message) {
        if (n < 0) {
            throw new IllegalArgumentException(message);
        }
        return n;
    }

    /**
     * Returns the reference so the check can be used inline; a null errorMessage becomes the text
     * "null".
     */
    public static Object checkNotNull(Object reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /**
     * Builds a new identity array on each call, so callers may change it freely.
     */
    public static float[] identityMatrix4() {
        return new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    }

    /**
     * No elements give the shared Kotlin EmptyList, and one element gives an immutable singleton
     * copy. Two or more return the same list object, not a copy.
     */
    public static final List emptyOrSingletonList(List list) {
        int size = list.size();
        if (size != 0) {
            if (size == 1) {
                list = Collections.singletonList(list.get(0));
                checkExpressionNotNull(list, "singletonList(element)");
            }
        } else {
            list = kotlin.collections.EmptyList.INSTANCE;
        }
        return list;
    }

    /**
     * Stops at the first false flag; the checks run in the order 0, 1, 2, 4, 3, 5.
     */
    public static boolean hasAllPermissions(Context context) {
        return hasPermissionFlag0(context) && hasPermissionFlag1(context) && hasPermissionFlag2(context)
                && hasPermissionFlag4(context) && hasPermissionFlag3(context) && hasPermissionFlag5(context);
    }

    /**
     * context must be non-null. A missing or unexpected service fails the instanceof test, and
     * that case returns false.
     */
    public static boolean isKeyguardLocked(Context context) {
        Object systemService = context.getSystemService("keyguard");
        if (systemService != null && (systemService instanceof KeyguardManager)) {
            return ((KeyguardManager) systemService).isKeyguardLocked();
        }
        Log.e("Handoff - ScreenStatusUtils", "powerManager is null");
        return false;
    }

    /**
     * isInteractive reports whether the device is awake for interaction. A null context or a
     * missing service counts as the screen being off.
     */
    public static boolean isScreenOn(Context context) {
        if (context == null) {
            Log.e("Handoff - ScreenStatusUtils", "context is null");
            return false;
        }
        Object systemService = context.getSystemService("power");
        if (systemService != null && systemService instanceof PowerManager) {
            return ((PowerManager) systemService).isInteractive();
        }
        Log.e("Handoff - ScreenStatusUtils", "powerManager is null");
        return false;
    }

    // 1: on and locked, 2: on and unlocked, 3: off and locked, 4: off and unlocked.
    public static int getScreenState(Context context) {
        // The screen and keyguard are queried again for each test, so the state can change between
        // calls, and 0 is reached only then. context must be non-null: with a null context the
        // screen test gives false, and the keyguard test then dereferences it.
        if (isScreenOn(context) && !isKeyguardLocked(context)) {
            return 2;
        }
        if (isScreenOn(context) && isKeyguardLocked(context)) {
            return 1;
        }
        if (!isScreenOn(context) && !isKeyguardLocked(context)) {
            return 4;
        }
        if (!isScreenOn(context) && isKeyguardLocked(context)) {
            return 3;
        }
        return 0;
    }

    /**
     * True for states 1 and 3, the two locked states, whether the screen is on or off.
     */
    public static boolean isScreenLocked(Context context) {
        int screenState = getScreenState(context);
        if (screenState == 1) {
            return true;
        }
        if (screenState == 3) {
            return true;
        }
        LogUtils.checkModuleLoggable("Handoff - ScreenStatusUtils");
        return false;
    }

    public static boolean hasPermissionFlag0(Context context) {
        return getAllPermissionFlags()[0] == 1;
    }

    public static boolean hasPermissionFlag1(Context context) {
        return getAllPermissionFlags()[1] == 1;
    }

    public static boolean hasPermissionFlag2(Context context) {
        return getAllPermissionFlags()[2] == 1;
    }

    public static boolean hasPermissionFlag3(Context context) {
        return getAllPermissionFlags()[3] == 1;
    }

    public static boolean hasPermissionFlag4(Context context) {
        return getAllPermissionFlags()[4] == 1;
    }

    public static boolean hasPermissionFlag5(Context context) {
        return getAllPermissionFlags()[5] == 1;
    }

    /**
     * Returns 0 when granted and -1 when the runtime permission is denied or no package name can
     * be found. It returns -2 when the permission is granted but its app-op is not allowed. A
     * permission with no app-op is decided by the runtime check alone. When getPackageName gives
     * null, the first package of this uid is used. On SDK 29 and above the op is checked for the
     * binder calling uid and, if allowed, again for this uid with the context's op package name;
     * otherwise a proxy op is noted instead.
     */
    public static int checkSelfPermission(Context context, String permission) {
        int myPid = android.os.Process.myPid();
        int myUid = android.os.Process.myUid();
        String packageName = context.getPackageName();
        int checkPermission = context.checkPermission(permission, myPid, myUid);
        int result = -1;
        if (checkPermission != -1) {
            String op = AppOpsCompat.permissionToOp(permission);
            if (op != null) {
                if (packageName == null) {
                    String[] packagesForUid = context.getPackageManager().getPackagesForUid(myUid);
                    if (packagesForUid == null || packagesForUid.length <= 0) {
                        return result;
                    }
                    packageName = packagesForUid[0];
                }
                int currentUid = android.os.Process.myUid();
                String currentPackageName = context.getPackageName();
                int opResult;
                if (currentUid == myUid && Objects.equals(currentPackageName, packageName)) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        AppOpsManager manager = AppOpsHelper.getAppOpsManager(context);
                        opResult = AppOpsHelper.checkOpNoThrow(manager, op, Binder.getCallingUid(), packageName);
                        if (opResult == 0) {
                            opResult = AppOpsHelper.checkOpNoThrow(manager, op, myUid, AppOpsHelper.getOpPackageName(context));
                        }
                    } else {
                        opResult = AppOpsCompat.noteProxyOpNoThrow(AppOpsCompat.getSystemService(context, AppOpsManager.class), op, packageName);
                    }
                } else {
                    opResult = AppOpsCompat.noteProxyOpNoThrow(AppOpsCompat.getSystemService(context, AppOpsManager.class), op, packageName);
                }
                if (opResult != 0) {
                    return -2;
                }
            }
            result = 0;
        }
        return result;
    }

    /**
     * Needs exactly six bytes; any other length gives "", and a null array throws.
     */
    public static String parseBtMac(byte[] data) {
        if (data.length != 6) {
            Log.e("handoff-SelraRioUtil-data", "Error btMacAddress length.");
            return "";
        }
        byte[] mac = new byte[6];
        System.arraycopy(data, 0, mac, 0, 6);
        return HexUtils.macToString(mac);
    }

    /**
     * A modelId containing "X0A5" anywhere selects one image. A null, empty or any other id gets
     * the default image.
     */
    public static void setDeviceImage(ImageView view, String modelId) {
        if (view == null) {
            Log.e("handoff-SelraRioUtil-data", "DeviceImageView is null.");
            return;
        }
        if (!TextUtils.isEmpty(modelId) && modelId.contains("X0A5")) {
            view.setImageResource(R.drawable.box_res);
        } else {
            view.setImageResource(R.drawable.iconnect_box_default_res);
        }
    }

    /**
     * 1 gives Data, 3 gives InstantMessage and 4 gives Streaming; 2 and every other value give
     * Token.
     */
    public static NearbyConfig.BusinessTypeEnum getBusinessType(int type) {
        NearbyConfig.BusinessTypeEnum businessType = NearbyConfig.BusinessTypeEnum.Token;
        if (type != 1) {
            if (type != 2) {
                if (type != 3) {
                    if (type == 4) {
                        businessType = NearbyConfig.BusinessTypeEnum.Streaming;
                    }
                } else {
                    businessType = NearbyConfig.BusinessTypeEnum.InstantMessage;
                }
            }
        } else {
            businessType = NearbyConfig.BusinessTypeEnum.Data;
        }
        return businessType;
    }

    /**
     * Loaded once and cached. OneHopApplication.themeContext must be set at the first call, and
     * nothing synchronizes that first load.
     */
    public static String getEncryptCbcKey() {
        if (encryptCbcKey == null) {
            encryptCbcKey = OneHopApplication.themeContext.getResources().getString(R.string.hex_key_encrypt_cbc);
        }
        return encryptCbcKey;
    }

    public static String getHexKeyString() {
        if (hexKeyString == null) {
            hexKeyString = OneHopApplication.themeContext.getResources().getString(R.string.hex_key_string);
        }
        return hexKeyString;
    }

    /**
     * 1 is QrCode, 3 NFC, 4 nearbyFind, 6 and 7 GarneTor, and anything else null. toConnectType
     * renumbers the same inputs and passes unknown values through, so the two should change
     * together.
     */
    public static String getConnectTypeName(int connectType) {
        String name;
        if (connectType != 1) {
            if (connectType != 3) {
                if (connectType != 4) {
                    if (connectType != 6 && connectType != 7) {
                        name = null;
                    } else {
                        name = "GarneTor";
                    }
                } else {
                    name = "nearbyFind";
                }
            } else {
                name = "NFC";
            }
        } else {
            name = "QrCode";
        }
        TextHelper.logDebugStrings("connect type: ", name, "handoff - ConnectUtils");
        return name;
    }

    /**
     * Renumbers 1 to 3, 3 to 1, 4 to 2, 6 to 5 and 7 to 6. Any other value is logged and returned
     * unchanged.
     */
    public static int toConnectType(int connectType) {
        if (connectType != 1) {
            if (connectType != 3) {
                if (connectType != 4) {
                    if (connectType != 6) {
                        if (connectType != 7) {
                            Log.w("handoff - ConnectUtils", TextHelper.concatStringInt("unknown connect type :", connectType));
                        } else {
                            connectType = 6;
                        }
                    } else {
                        connectType = 5;
                    }
                } else {
                    connectType = 2;
                }
            } else {
                connectType = 1;
            }
        } else {
            connectType = 3;
        }
        return connectType;
    }

    /**
     * The KClass must be a ClassBasedDeclarationContainer, or the cast throws. Primitive classes
     * map to their wrappers by type name, as toBoxedType does by Class identity, and non-primitive
     * classes come back as they are.
     */
    public static final Class javaObjectType(KClass kClass) {
        checkParameterNotNull(kClass, "<this>");
        Class jClass = ((ClassBasedDeclarationContainer) kClass).getJClass();
        if (!jClass.isPrimitive()) {
            return jClass;
        }
        switch (jClass.getName()) {
            case "double":
                jClass = Double.class;
                break;
            case "int":
                jClass = Integer.class;
                break;
            case "byte":
                jClass = Byte.class;
                break;
            case "char":
                jClass = Character.class;
                break;
            case "long":
                jClass = Long.class;
                break;
            case "void":
                jClass = Void.class;
                break;
            case "boolean":
                jClass = Boolean.class;
                break;
            case "float":
                jClass = Float.class;
                break;
            case "short":
                jClass = Short.class;
                break;
            default:
                break;
        }
        return jClass;
    }

    // Orthographic projection that keeps the image aspect ratio inside the view.
    public static void computeDisplayMatrix(float[] matrix, int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        if (imageHeight > 0 && imageWidth > 0 && viewWidth > 0 && viewHeight > 0) {
            float[] projection = new float[16];
            float[] view = new float[16];
            float viewRatio = (float) viewWidth / viewHeight;
            float imageRatio = (float) imageWidth / imageHeight;
            LogUtils.logInfo("handoff - videoMatrixUtils", "getMatrix whView : " + viewRatio);
            LogUtils.logInfo("handoff - videoMatrixUtils", "getMatrix whImg : " + imageRatio);
            // The side that is relatively wider spans -1..1, and the other side is stretched by
            // the ratio of the two ratios. For an image of 1920x1080 (1.78) in a 1080x1080 view
            // (1.0), the vertical range becomes -1.78..1.78. A quad from -1 to 1 then fills the
            // width and about 56% of the height. Any non-positive size leaves matrix unchanged.
            if (imageRatio > viewRatio) {
                Matrix.orthoM(projection, 0, -1.0F, 1.0F, -imageRatio / viewRatio, imageRatio / viewRatio, 1.0F, 3.0F);
            } else {
                Matrix.orthoM(projection, 0, -viewRatio / imageRatio, viewRatio / imageRatio, -1.0F, 1.0F, 1.0F, 3.0F);
            }
            // The camera sits at z = 1, looks at the origin and has Y up; the product of
            // projection and view is written into matrix.
            Matrix.setLookAtM(view, 0, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
            Matrix.multiplyMM(matrix, 0, projection, 0, view, 0);
        }
    }

    // Builds a two-level Huffman lookup table from per-symbol code lengths.
    public static void buildHuffmanTable(int[] table, int offset, int rootBits, int[] codeLengths, int codeLengthsSize) {
        // Each entry packs a code length in the bits from 16 up, and a symbol or sub-table offset
        // in the low 16 bits. table must have room, from offset, for the root table of 2^rootBits
        // entries plus every second-level table, and every codeLengths value must be 0..15.
        // Symbols are first put in order by code length, then by symbol number, with a counting
        // sort.
        int[] sorted = new int[codeLengthsSize];
        int[] count = new int[16];
        int[] offsets = new int[16];
        int key = 0;
        for (int symbol = 0; symbol < codeLengthsSize; symbol++) {
            count[codeLengths[symbol]]++;
        }
        // offsets[len] becomes the first slot in sorted for codes of that length. Symbols of
        // length 0 are counted but never placed.
        offsets[1] = 0;
        int next;
        for (int len = 1; len < 15; len = next) {
            next = len + 1;
            offsets[next] = offsets[len] + count[len];
        }
        for (int symbol = 0; symbol < codeLengthsSize; symbol++) {
            if (codeLengths[symbol] != 0) {
                sorted[offsets[codeLengths[symbol]]++] = symbol;
            }
        }
        int tableSize = 1 << rootBits;
        // After placement, offsets[15] holds the number of coded symbols. A value of 1 therefore
        // means a single symbol: every root slot gets it with length 0, so no bits are consumed.
        if (offsets[15] == 1) {
            for (int k = 0; k < tableSize; k++) {
                table[offset + k] = sorted[0];
            }
            return;
        }
        int subStep = 2;
        int step = 2;
        int symbol = 0;
        int len = 1;
        // Root phase: a code of length len is stored at its bit-reversed key and repeated every
        // 2^len slots (step), filling every root slot whose low len bits match.
        while (len <= rootBits) {
            while (count[len] > 0) {
                int base = offset + key;
                int nextSymbol = symbol + 1;
                int code = len << 16 | sorted[symbol];
                int pos = tableSize;
                do {
                    pos -= step;
                    table[base + pos] = code;
                } while (pos > 0);
                int bit;
                // Increments key in bit-reversed order: find the highest clear bit below 2^len,
                // clear the bits above it and set it. For len 2 the keys go 0, 2, 1, 3, which are
                // the reversals of 00, 01, 10 and 11.
                for (bit = 1 << len - 1; (key & bit) != 0; bit >>= 1) {}
                key = (key & bit - 1) + bit;
                count[len]--;
                symbol = nextSymbol;
            }
            len++;
            step <<= 1;
        }
        // mask takes the root table size, read before tableSize is reused for sub-table sizes.
        int mask = tableSize - 1;
        int subLen = rootBits + 1;
        int low = -1;
        int currentTable = offset;
        while (subLen <= 15) {
            while (count[subLen] > 0) {
                int lowBits = key & mask;
                // A new low-bits prefix opens a new sub-table right after the previous one. Its
                // size grows from subLen for as long as the codes of each length do not use up the
                // remaining slots in left. The root slot records the total bit count and the
                // distance from that slot to the sub-table.
                if (lowBits != low) {
                    currentTable += tableSize;
                    int left = 1 << subLen - rootBits;
                    int bitsLen = subLen;
                    while (bitsLen < 15) {
                        int remaining = left - count[bitsLen];
                        if (remaining <= 0) {
                            break;
                        }
                        bitsLen++;
                        left = remaining << 1;
                    }
                    int tableBits = bitsLen - rootBits;
                    tableSize = 1 << tableBits;
                    table[offset + lowBits] = tableBits + rootBits << 16 | currentTable - offset - lowBits;
                } else {
                    lowBits = low;
                }
                // Inside a sub-table, the key's bits above rootBits pick the slot, and entries
                // repeat every 2^(subLen - rootBits) slots (subStep).
                int base = currentTable + (key >> rootBits);
                int nextSymbol = symbol + 1;
                int code = subLen - rootBits << 16 | sorted[symbol];
                int pos = tableSize;
                do {
                    pos -= subStep;
                    table[base + pos] = code;
                } while (pos > 0);
                int bit;
                for (bit = 1 << subLen - 1; (key & bit) != 0; bit >>= 1) {}
                key = (key & bit - 1) + bit;
                count[subLen]--;
                low = lowBits;
                symbol = nextSymbol;
            }
            subLen++;
            subStep <<= 1;
        }
    }

    public static boolean createFailureFlagUnused() {
        return false;
    }

    /**
     * Wraps the exception in Kotlin's Result.Failure, which throwOnFailure later rethrows.
     */
    public static final Object createFailure(Throwable exception) {
        checkParameterNotNull(exception, "exception");
        return new Result.Failure(exception);
    }

    public static String concat(String s, Object o) {
        return s + o;
    }

    /**
     * A Result.Failure has its exception rethrown as it is, checked or not, through sneakyThrow;
     * any other value returns normally. The catch sees only the exception just thrown, so nothing
     * gets wrapped.
     */
    public static final void throwOnFailure(Object result) {
        try {
            if (result instanceof Result.Failure) {
                throw ((Result.Failure) result).exception;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Negative values pass through unchanged, and non-negative ones keep their low 16 bits: 70000
     * gives 4464 (70000 - 65536), and 65535 stays 65535.
     */
    public static int toUnsignedShort(int value) {
        if (value < 0) {
            return value;
        }
        return value & 0xffff;
    }

    @Override
    public void encode(EncoderContext context) {
        // Two or more digits at pos are packed two per codeword as first * 10 + second + 130, so
        // "42" gives 172 and pos advances by 2. Otherwise lookAheadTest picks a mode. A mode other
        // than 0 writes that mode's latch codeword, sets newEncoding and returns with pos
        // unchanged. In mode 0, characters that AppLogger.isExtendedAscii accepts get codeword 235
        // followed by the char minus 127, so code 233 gives 235 then 106. Other characters are
        // written as the char plus 1, so 'A' (65) gives 66.
        String message = context.msg;
        int startPos = context.pos;
        int length = message.length();
        int index;
        // Counts consecutive digits starting at pos; only the count matters, and two or more
        // choose the digit-pair path.
        for (index = startPos; index < length && AppLogger.isDigit(message.charAt(index)); index++) {}
        if (index - startPos >= 2) {
            int first = context.msg.charAt(context.pos);
            int second = context.msg.charAt(context.pos + 1);
            if (!AppLogger.isDigit((char) first) || !AppLogger.isDigit((char) second)) {
                throw new IllegalArgumentException("not digits: " + (char) first + (char) second);
            }
            first -= 48;
            second -= 48;
            context.writeCodeword((char) (second + first * 10 + 130));
            context.pos += 2;
        } else {
            int currentChar = context.getCurrentChar();
            int newMode = AppLogger.lookAheadTest(context.msg, context.pos, 0);
            if (newMode != 0) {
                if (newMode == 1) {
                    context.writeCodeword('\u00e6');
                    context.newEncoding = 1;
                    return;
                }
                if (newMode != 2) {
                    if (newMode != 3) {
                        if (newMode != 4) {
                            if (newMode != 5) {
                                throw new IllegalStateException(TextHelper.concatStringInt("Illegal mode: ", newMode));
                            }
                            context.writeCodeword('\u00e7');
                            context.newEncoding = 5;
                            return;
                        }
                        context.writeCodeword('\u00f0');
                        context.newEncoding = 4;
                    } else {
                        context.writeCodeword('\u00ee');
                        context.newEncoding = 3;
                    }
                } else {
                    context.writeCodeword('\u00ef');
                    context.newEncoding = 2;
                }
            } else if (AppLogger.isExtendedAscii((char) currentChar)) {
                context.writeCodeword('\u00eb');
                currentChar -= 128;
                context.writeCodeword((char) (currentChar + 1));
                context.pos++;
            } else {
                context.writeCodeword((char) (currentChar + 1));
                context.pos++;
            }
        }
    }

    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) {
        // The Aztec symbol is built by the zxing library's writer.
        return new AztecWriter().encode(contents, format, width, height, hints);
    }

    /**
     * Generic erasure makes the cast a no-op, so a checked throwable leaves without being
     * declared. The RuntimeException return type only lets callers write throw sneakyThrow(x); the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
