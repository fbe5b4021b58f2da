/*
 * Gathers static helpers for the handoff code: Wi-Fi state and channel math, IPv4 and MAC address
 * conversions, masking of device identifiers for logs, file path checks, byte and hex conversions,
 * device-type and fold-display probes, and reflective calls into platform APIs. Several helpers
 * build on each other: getWifiChannel combines getIsWifiConnected, getWifiFrequency and
 * frequencyToChannel; isP2p24GUnsupported feeds getWifi24GhzBand into getP2pAvailableChannels; the
 * masking helpers parse addresses through macStringToBytes. Shared state lives in public static
 * fields (the sharing flag, the confirm timestamp and the last-call time behind getElapsedMillis)
 * that any caller can read or overwrite. Most methods report bad input by logging and returning a
 * neutral value such as 0, -1, an empty string, an empty array, null or an empty Optional rather
 * than throwing.
 */
package util;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.huawei.android.app.HiView;
import com.huawei.android.net.wifi.WifiManagerEx;
import com.huawei.android.os.BuildEx;
import com.huawei.android.os.ServiceManagerEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.pc.HwPCManagerEx;
import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.common.ui.UnsupportedActivity;
import handoff4.PadProjectionCapabilityUtil;
import handoff.auth2.DeviceListenerManager;
import handoff10.HandoffWifiAccepter;
import chr.service.IChrService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Holds only static members, so callers use it through the class name and never need an instance.
 */
public final class CommUtils {
    private static final String TAG = "Handoff-CommUtils";

    /**
     * Default prefixes for the one-argument checkFilePath. The list is public and mutable, so
     * adding a prefix here widens what that overload accepts for every caller. Matching is by
     * string prefix on the canonical path.
     */
    public static final ArrayList<String> allowedPathPrefixes = new ArrayList<>(Arrays.asList("/storage", "/sdcard"));
    /**
     * Epoch milliseconds of the previous getElapsedMillis call. Because it starts at 0, the first
     * call returns the whole current epoch time rather than a short interval.
     */
    public static long lastCallTimeMillis = 0;

    /**
     * When the user confirmed the current connection, for the connection timing log.
     */
    public static long userConfirmTime = 0;

    /**
     * Last sharing state passed to setSharingState.
     */
    public static boolean sharingState;

    /**
     * Only stores the flag; nothing in this class reads sharingState back, so its effect lies with
     * whoever reads the field.
     */
    public static void setSharingState(boolean sharing) {
        LogUtils.logInfo(TAG, "setSharingState: " + sharing);
        sharingState = sharing;
    }

    /**
     * True when the phone offers no 2.4 GHz channel for Wi-Fi P2P.
     */
    public static boolean isP2p24GUnsupported() {
        // An empty array also comes back when the reflective query fails or no theme context is
        // set, so those cases report unsupported as well.
        return getP2pAvailableChannels(getWifi24GhzBand()).length == 0;
    }

    public static double longToDouble(long value) {
        return (double) value;
    }

    public static int floatToInt(float f) {
        // Truncates toward zero like a cast, e.g. 2.9f gives 2 and -2.9f gives -2; NaN gives 0.
        return Float.valueOf(f).intValue();
    }

    public static byte intToByte(int i) {
        // Keeps only the low 8 bits, so 255 becomes -1 and 256 becomes 0; macStringToBytes depends
        // on this to store hex pairs above 0x7F.
        return Integer.valueOf(i).byteValue();
    }

    public static boolean isSpecificFoldDevice() {
        try {
            // The property is a comma-separated list. An unset property splits into a single empty
            // field, which fails the length check and falls through to false.
            String[] split = SystemPropertiesEx.get("ro.config.hw_fold_disp", "").split(",");
            if (split != null && split.length >= 9) {
                // Integer division keeps the hundreds digit of the ninth field, so 312 and 399
                // both match while 299 and 400 do not; a non-numeric field throws and is logged.
                if (Integer.parseInt(split[8]) / 100 == 3) {
                    return true;
                }
                return false;
            }
        } catch (NumberFormatException e) {
            StringBuilder sb = new StringBuilder("isSpecificFoldDevice exception: ");
            sb.append(e.getMessage());
            Log.e(TAG, sb.toString());
        }
        return false;
    }

    public static String getDeviceOnlineId(String udId, String ip) {
        // Either empty part yields an empty id rather than a partial key.
        if (TextUtils.isEmpty(udId) || TextUtils.isEmpty(ip)) {
            Log.e(TAG, "getDeviceOnlineId error deviceId or ip is empty.");
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(udId);
        sb.append(":");
        sb.append(ip);
        sb.append(":");
        sb.append("com.huawei.pcassistant");
        StringBuilder sb2 = new StringBuilder();
        sb2.append(sb.toString());
        sb2.append(":");
        sb2.append("oneHop");
        return sb2.toString();
    }

    public static String getDeviceType() {
        String str = "";
        try {
            // The hidden SystemProperties.get(String, String) is reached through reflection; any
            // reflection failure leaves str empty.
            Method method = Class.forName("android.os.SystemProperties").getMethod("get", new Class[]{String.class, String.class});
            if (method != null) {
                Object invoke = method.invoke(null, new Object[]{"ro.build.characteristics", ""});
                if (invoke instanceof String) {
                    str = (String) invoke;
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
            Log.e(TAG, "SystemProperties Exception");
        }
        StringBuilder sb = new StringBuilder("device type: ");
        sb.append(str);
        LogUtils.logInfo(TAG, sb.toString());
        // Mapping: "default" gives PHONE, "tv" gives TV, "tablet" or "car" gives PAD, and anything
        // else, including an empty or failed read, gives PHONE.
        if ("default".equals(str)) {
            return "PHONE";
        }
        if ("tv".equals(str)) {
            return "TV";
        }
        return ("tablet".equals(str) || "car".equals(str)) ? "PAD" : "PHONE";
    }

    /**
     * Each call both measures and resets: it returns the milliseconds since the previous call and
     * stores now as the new reference, so two callers sharing it split one interval between them.
     * It uses wall-clock time, so a clock change can make the result negative.
     */
    public static long getElapsedMillis() {
        long currentTimeMillis = System.currentTimeMillis();
        long elapsed = currentTimeMillis - lastCallTimeMillis;
        lastCallTimeMillis = currentTimeMillis;
        return elapsed;
    }

    /**
     * Shows the unsupported-feature screen and passes the reason to it as the intent action.
     */
    public static void notifyUnsupported(String action) {
        if (TextUtils.isEmpty(action)) {
            Log.e(TAG, "notifyUnsupported action is null");
            return;
        }
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK is required because the launch goes through an application-level
        // context rather than an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(OneHopApplication.themeContext, UnsupportedActivity.class);
        intent.setAction(action);
        try {
            // The application's themeContext has to be set before this runs; only
            // ActivityNotFoundException is caught here.
            OneHopApplication.themeContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "notifyUnsupported  startActivity error.");
        }
    }

    public static void logRemoteDeviceId(String remoteId, int position) {
        StringBuilder sb = new StringBuilder();
        sb.append("remote btAddr:");
        // maskBtAddress returns null for null or unparsable input, and appending a null String
        // writes the text "null".
        sb.append(maskBtAddress(remoteId));
        LogUtils.logInfo(TAG, sb.toString());
        // For beta users a hashed device id is logged too, chosen by position: 0 hashes remoteId
        // itself with SHA-256, 1 looks up the device id mapped to that MAC and logs a truncated
        // SHA-256 hash of it, and other positions log nothing more.
        if (!EmuiUtils.isBetaUser() || TextUtils.isEmpty(remoteId)) {
            return;
        }
        if (position == 0) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("pakagename: pcphone, remote deviceId=**");
            sb2.append(CollaborationUtils.hashSha256(remoteId));
            LogUtils.logInfo(TAG, sb2.toString());
            return;
        }
        if (position == 1) {
            String deviceIdByMac = DeviceListenerManager.InstanceHolder.mInstance.getDeviceIdByMac(remoteId);
            StringBuilder sb3 = new StringBuilder();
            sb3.append("pakagename: padphone, remote deviceId=**");
            sb3.append(HiView.genTruncatedHash(deviceIdByMac, "SHA-256", 32));
            LogUtils.logInfo(TAG, sb3.toString());
        }
    }

    public static boolean getIsWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        // "wifi" is the Context.WIFI_SERVICE name; the instanceof test also rejects a null
        // service.
        Object systemService = context.getSystemService("wifi");
        if (!(systemService instanceof WifiManager)) {
            Log.e(TAG, "getIsWifiConnected : wifiManager is null");
            return false;
        }
        WifiInfo connectionInfo = ((WifiManager) systemService).getConnectionInfo();
        if (connectionInfo == null) {
            Log.e(TAG, "getIsWifiConnected : wifiInfo is null ! ");
            return false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("wifiInfo getSupplicantState = ");
        sb.append(connectionInfo.getSupplicantState());
        LogUtils.logInfo(TAG, sb.toString());
        // Only the COMPLETED supplicant state counts as connected; ASSOCIATED, AUTHENTICATING and
        // the other handshake states all return false.
        if (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            return true;
        }
        return false;
    }

    /**
     * True when the chip type contains "hi1102" or the projection capability flag is exactly 1; a
     * missing capability defaults to -1 and so does not count.
     */
    public static boolean isHisiConnectivityChip() {
        boolean closeAssociateOn24G;
        // An unset property gives an empty string, which does not contain the chip marker.
        String chipType = SystemPropertiesEx.get("ro.connectivity.sub_chiptype", "");
        StringBuilder sb = new StringBuilder();
        sb.append("isHisiConnectivityChip: chipType ");
        sb.append(chipType);
        LogUtils.logInfo(TAG, sb.toString());
        if (PadProjectionCapabilityUtil.getCapabilityInt("sink_close_associate_on_2_4G", -1) == 1) {
            closeAssociateOn24G = true;
        } else {
            closeAssociateOn24G = false;
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append("sink close associate on 2.4G: ");
        sb2.append(closeAssociateOn24G);
        LogUtils.logInfo(TAG, sb2.toString());
        if (chipType.contains("hi1102") || closeAssociateOn24G) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive range 34..165 with no check for gaps between defined channels, so any integer in
     * that range passes, e.g. 35.
     */
    public static boolean isWifi5GhzChannel(int channel) {
        if (channel < 34 || channel > 165) {
            return false;
        }
        return true;
    }

    /**
     * Inclusive range 1..13, so channel 14 is rejected.
     */
    public static boolean isWifi24GhzChannel(int channel) {
        if (channel < 1 || channel > 13) {
            return false;
        }
        return true;
    }

    public static int frequencyToChannel(int freq) {
        // 2.4 GHz: 2412..2472 MHz in 5 MHz steps map to channels 1..13, e.g. 2437 gives
        // (2437-2412)/5+1 = 6. 5 GHz: 5170..5825 count up from 34, e.g. 5180 gives
        // (5180-5170)/5+34 = 36. Integer division rounds off-grid values down, e.g. 2414 gives 1.
        // Anything else, including -1 from getWifiFrequency, gives -1.
        if (freq >= 2412 && freq <= 2472) {
            return ((freq - 2412) / 5) + 1;
        }
        if (freq < 5170 || freq > 5825) {
            return -1;
        }
        return ((freq - 5170) / 5) + 34;
    }

    /**
     * Returns the frequency in MHz reported by WifiInfo, or -1 for a missing context, service or
     * info; it does not check that Wi-Fi is connected, which is why getWifiChannel checks first.
     */
    public static int getWifiFrequency(Context context) {
        if (context == null) {
            return -1;
        }
        Object systemService = context.getSystemService("wifi");
        if (!(systemService instanceof WifiManager)) {
            Log.e(TAG, "getWifiConnectionFreq :wifiManager is null");
            return -1;
        }
        WifiInfo connectionInfo = ((WifiManager) systemService).getConnectionInfo();
        if (connectionInfo != null) {
            return connectionInfo.getFrequency();
        }
        Log.e(TAG, "getWifiConnectionFreq : wifiInfo is null");
        return -1;
    }

    /**
     * Returns -1 when not connected, otherwise frequencyToChannel's result, which is itself -1 for
     * frequencies outside both bands.
     */
    public static int getWifiChannel(Context context) {
        if (getIsWifiConnected(context)) {
            return frequencyToChannel(getWifiFrequency(context));
        }
        return -1;
    }

    public static int strIpToInt(String ip) {
        boolean isNull;
        if (ip == null) {
            Log.e(TAG, "strIpToInt: ip is null");
            return 0;
        }
        // split drops trailing empty strings, so "1.2.3." yields three parts and is rejected by
        // the length test.
        String[] split = ip.split("\\.");
        int result = 0;
        if (split == null || split.length != 4) {
            if (split != null) {
                isNull = false;
            } else {
                isNull = true;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("strIpToInt: arrNums is ");
            sb.append(isNull);
            Log.e(TAG, sb.toString());
            return 0;
        }
        try {
            result = (Integer.parseInt(split[3]) << 24) + (Integer.parseInt(split[2]) << 16) + (Integer.parseInt(split[1]) << 8) + Integer.parseInt(split[0]);
        } catch (NumberFormatException e) {
            Log.e(TAG, "strIpToInt: ip is valid ");
        }
        return result;
    }

    public static String ipIntToString(int ip) {
        StringBuilder sb = new StringBuilder();
        sb.append(ip & 255);
        sb.append(".");
        sb.append((ip >> 8) & 255);
        sb.append(".");
        sb.append((ip >> 16) & 255);
        sb.append(".");
        sb.append((ip >> 24) & 255);
        return sb.toString();
    }

    /**
     * A colon goes before each byte once the buffer holds text, so no leading or trailing colon
     * appears; the result is upper-cased with a fixed locale so it does not change with the device
     * language.
     */
    public static String macBytesToString(byte[] address) {
        if (address == null) {
            Log.e(TAG, "bytesToMacString: arrAddr is null");
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (byte b : address) {
            if (!"".equals(stringBuffer.toString())) {
                stringBuffer.append(":");
            }
            stringBuffer.append(HexUtils.byteToHex(b));
        }
        return stringBuffer.toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Parses up to six hex pairs and skips each ':' wherever it appears, so "AA:BB:CC:DD:EE:FF"
     * and "AABBCCDDEEFF" give the same bytes. Fewer than six pairs leave the remaining bytes 0; a
     * seventh pair, an odd trailing digit or a non-hex pair ends in a caught exception and returns
     * null.
     */
    public static byte[] macStringToBytes(String address) {
        if (address == null) {
            Log.w(TAG, "getBytesFromAddress: address is null");
            return null;
        }
        byte[] bytes = new byte[6];
        int length = address.length();
        int i = 0;
        int byteIndex = 0;
        while (i < length) {
            int nextByteIndex;
            if (address.charAt(i) != ':') {
                nextByteIndex = byteIndex + 1;
                try {
                    // parseInt gives 0..255 for a valid pair, and intToByte wraps values above 127
                    // to negative bytes, e.g. "FF" gives -1.
                    bytes[byteIndex] = intToByte(Integer.parseInt(address.substring(i, i + 2), 16));
                    i += 2;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "getBytesFromAddress: NumberFormatException occur");
                    return null;
                } catch (IndexOutOfBoundsException e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("getBytesFromAddress: IndexOutOfBoundsException occur ");
                    sb.append(e);
                    sb.append(" i ");
                    sb.append(i);
                    Log.e(TAG, sb.toString());
                    return null;
                }
            } else {
                i++;
                // A colon advances the cursor without using a byte slot.
                nextByteIndex = byteIndex;
            }
            byteIndex = nextByteIndex;
        }
        return bytes;
    }

    /**
     * Folds six colon-separated hex groups into the low 48 bits, most significant group first,
     * e.g. "00:11:22:33:44:55" gives 0x001122334455. Null, a group count other than six or a
     * non-hex group gives 0.
     */
    public static long strMacToLong(String mac) {
        if (mac == null) {
            Log.w(TAG, "strMacToLong: macaddr is null");
            return 0;
        }
        String[] split = mac.split(":");
        if (split == null || split.length != 6) {
            StringBuilder sb = new StringBuilder();
            sb.append("strMacToLong: macStrSegments is ");
            sb.append(split == null);
            Log.w(TAG, sb.toString());
            return 0;
        }
        long value = 0;
        for (int i = 0; i < 6; i++) {
            try {
                // The & 255 keeps only the low byte of each group, so an oversized group such as
                // "1FF" contributes 0xFF rather than spilling into the neighbouring byte.
                value = (value << 8) + ((long) (Integer.parseInt(split[i], 16) & 255));
            } catch (NumberFormatException e) {
                Log.e(TAG, "strMacToLong: NumberFormatException occur");
                return 0;
            }
            if (i == 5) {
                return value;
            }
        }
        return value;
    }

    /**
     * Writes the long big-endian into 8 bytes and keeps bytes 2..7, so the top 16 bits are
     * dropped, e.g. 0x001122334455 gives {00,11,22,33,44,55}.
     */
    public static byte[] longToMacBytes(long value) {
        byte[] bytes = new byte[6];
        ByteBuffer allocate = ByteBuffer.allocate(8);
        allocate.putLong(value);
        System.arraycopy(allocate.array(), 2, bytes, 0, 6);
        return bytes;
    }

    /**
     * Accepts a path only if it exists and its canonical form starts with one of the given
     * prefixes. Canonicalizing first resolves ".." and symbolic links, so "/sdcard/../data/x" is
     * judged as the path it resolves to. A null or empty prefix list rejects every path.
     */
    public static boolean checkFilePath(String path, List<String> list) {
        if (path == null) {
            Log.w(TAG, "checkFilePath file path is null!");
            return false;
        } else if (list == null || list.size() <= 0) {
            Log.w(TAG, "checkFilePath path list is null!");
            return false;
        } else {
            File file = new File(path);
            if (!file.exists()) {
                Log.e(TAG, "checkFilePath file is not exists");
                return false;
            }
            try {
                String canonicalPath = file.getCanonicalPath();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    if (canonicalPath.startsWith(list.get(i))) {
                        return true;
                    }
                }
                return false;
            } catch (IOException e) {
                Log.e(TAG, "checkFilePath IOException !");
                return false;
            }
        }
    }

    public static long getFileSize(String path) {
        // Normalizer.normalize throws on a null argument, so path must not be null.
        File file = new File(Normalizer.normalize(path, Normalizer.Form.NFKC));
        if (!file.exists()) {
            return 0;
        }
        FileInputStream fileInputStream = null;
        try {
            // Opening a stream makes an unreadable file fail with an IOException and report 0
            // instead of its length; the stream is closed in the finally block.
            fileInputStream = new FileInputStream(file.getCanonicalPath());
            // The size is read as a long from File.length(), so files over 2 GiB are reported in
            // full. A missing file or an IOException yields 0.
            return file.length();
        } catch (IOException e) {
            LogUtils.checkModuleLoggable(TAG);
            return 0;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "get FileSize failed");
                }
            }
        }
    }

    /**
     * Checks against the shared allowedPathPrefixes, so any change to that list changes what this
     * overload accepts.
     */
    public static boolean checkFilePath(String path) {
        return checkFilePath(path, allowedPathPrefixes);
    }

    /**
     * Maps an absent UDID to an empty string so callers need no null or Optional handling.
     */
    public static String getUdid() {
        Optional<String> optional = getHarmonyUdidOptional();
        if (optional.isPresent()) {
            return optional.get();
        }
        Log.e(TAG, "udId is not present");
        return "";
    }

    /**
     * The platform UDID call can throw AndroidRuntimeException or SecurityException when the id
     * cannot be read or permission is missing; both are logged and, like a null return, become an
     * empty Optional.
     */
    public static Optional<String> getHarmonyUdidOptional() {
        String udId = null;
        try {
            udId = BuildEx.getHarmonyUDID();
        } catch (AndroidRuntimeException e) {
            Log.e(TAG, "AndroidRuntimeException happened when get udId.");
        } catch (SecurityException e) {
            Log.e(TAG, "Get udId failed, permission denied.");
        }
        return Optional.ofNullable(udId);
    }

    /**
     * Decodes as UTF-8 regardless of the platform default charset; invalid sequences become the
     * replacement character rather than throwing.
     */
    public static String bytesToUtf8String(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Null passes through as null, unlike hexStringToBytes which returns an empty array.
     */
    public static byte[] stringToUtf8Bytes(String str) {
        if (str == null) {
            return null;
        }
        return str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads the same property as isSpecificFoldDevice, but here the whole ninth field must equal
     * 1, e.g. "1" matches while "100" does not.
     */
    public static boolean isDualDisplayFoldDevice() {
        try {
            String[] split = SystemPropertiesEx.get("ro.config.hw_fold_disp", "").split(",");
            if (split != null) {
                if (split.length >= 9) {
                    if (Integer.parseInt(split[8]) == 1) {
                        return true;
                    }
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "isDualDisplayFoldDevice: number format exception");
        }
        return false;
    }

    /**
     * Tests only the first character, case-sensitively, so "r123" is false, as is a null or empty
     * id.
     */
    public static boolean startsWithRorS(String udId) {
        if (TextUtils.isEmpty(udId) || !(udId.startsWith("R") || udId.startsWith("S"))) {
            return false;
        }
        return true;
    }

    /**
     * Keeps the first and last five characters with five asterisks between, e.g. "ABCDEFGHIJKL"
     * gives "ABCDE*****HIJKL"; ids of ten characters or fewer give an empty string.
     */
    public static String getMaskUdid(String udid) {
        if (udid == null || TextUtils.isEmpty(udid)) {
            Log.e(TAG, "getMaskUdid empty");
            return "";
        } else if (udid.length() > 10) {
            Object[] parts = {udid.substring(0, 5), "*****", udid.substring(udid.length() - 5)};
            StringBuilder sb = new StringBuilder();
            sb.append(parts[0]);
            sb.append(parts[1]);
            sb.append(parts[2]);
            return sb.toString();
        } else {
            Log.e(TAG, "getMaskUdid length invalid");
            return "";
        }
    }

    /**
     * Keeps the first six characters and appends six asterisks, e.g. "abcdefgh" gives
     * "abcdef******"; six or fewer characters give only the asterisks.
     */
    public static String maskNetworkId(String networkId) {
        if (networkId == null) {
            Log.w(TAG, "getMaskNetworkId: networkId is null");
            return "";
        } else if (networkId.length() > 6) {
            return networkId.substring(0, 6) + "******";
        } else {
            return "******";
        }
    }

    /**
     * Reads the secure setting "bluetooth_address", which returns null when the setting is absent,
     * unlike the empty string returned for a null context or resolver.
     */
    public static String getLocalBtMac(Context context) {
        if (context == null) {
            Log.e(TAG, "getLocalBtMac context is null");
            return "";
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            Log.e(TAG, "getLocalBtMac contentResolver is null");
            return "";
        }
        return Settings.Secure.getString(contentResolver, "bluetooth_address");
    }

    /**
     * Returns empty unless the default adapter exists and is enabled; it then reads the adapter's
     * private mService field and calls getAddress on that object reflectively. A reflection
     * failure or a null address also gives an empty Optional.
     */
    public static Optional<String> getBluetoothAddress() {
        String address;
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null || !defaultAdapter.isEnabled()) {
            Log.e(TAG, "bluetooth not enable");
            return Optional.empty();
        }
        BluetoothAdapter defaultAdapter2 = BluetoothAdapter.getDefaultAdapter();
        try {
            Field declaredField = BluetoothAdapter.class.getDeclaredField("mService");
            declaredField.setAccessible(true);
            Object service = declaredField.get(defaultAdapter2);
            Method method = service.getClass().getMethod("getAddress", new Class[0]);
            if (method == null) {
                address = null;
            } else {
                Object invoke = method.invoke(service, new Object[0]);
                if (invoke != null) {
                    address = invoke.toString();
                } else {
                    address = null;
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("getBtAddressByReflection e:");
            sb.append(e.getMessage());
            Log.e(TAG, sb.toString());
            address = null;
        }
        return Optional.ofNullable(address);
    }

    /**
     * Shows the first two octets and the last one, e.g. "AA:BB:CC:DD:EE:FF" gives
     * "AA:BB:**:**:**:FF". %02X prints a negative Byte as its unsigned value, so 0xAA still prints
     * as "AA". Null or unparsable input returns null.
     */
    public static String maskBtAddress(String mac) {
        if (mac == null) {
            Log.w(TAG, "getPartAddressString: address is null");
            return null;
        }
        byte[] macBytes = macStringToBytes(mac);
        if (macBytes != null && macBytes.length == 6) {
            return String.format(Locale.ENGLISH, "%02X:%02X:**:**:**:%02X", new Object[]{macBytes[0], macBytes[1], macBytes[5]});
        }
        Log.w(TAG, "getPartAddressString: adr bytes is null");
        return null;
    }

    /**
     * Keeps the first four octets without separators and masks the rest with four asterisks, e.g.
     * "AA:BB:CC:DD:EE:FF" gives "AABBCCDD****".
     */
    public static String maskMacString(String mac) {
        if (mac == null) {
            Log.w(TAG, "getPartMacString: adr is null");
            return null;
        }
        byte[] macBytes = macStringToBytes(mac);
        if (macBytes != null && macBytes.length == 6) {
            return String.format(Locale.ENGLISH, "%02X%02X%02X%02X****", new Object[]{macBytes[0], macBytes[1], macBytes[2], macBytes[3]});
        }
        Log.w(TAG, "getPartMacString: adr bytes is null");
        return null;
    }

    /**
     * Returns the 32-byte SHA-256 digest of the UTF-8 bytes, or an empty array for null or empty
     * input or a failure, so callers need to test the length before using the result.
     */
    public static byte[] getSha256(String str) {
        byte[] digest = new byte[0];
        if (str == null || str.isEmpty()) {
            Log.e(TAG, "getSha256 str is null");
            return digest;
        }
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            instance.update(str.getBytes("UTF-8"));
            return instance.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getSha256 NoSuchAlgorithmException");
            return digest;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "getSha256 UnsupportedEncodingException");
            return digest;
        }
    }

    /**
     * Truncates Double, Float, Integer and Long toward zero, e.g. 3.9 gives 3; a Long outside int
     * range keeps only its low 32 bits. Any other type, including Short, Byte, String and null,
     * gives 0.
     */
    public static int toInt(Object obj) {
        if ((obj instanceof Double) || (obj instanceof Float) || (obj instanceof Integer) || (obj instanceof Long)) {
            return ((Number) obj).intValue();
        }
        return 0;
    }

    /**
     * Unboxes without a check: null throws NullPointerException and a non-Boolean throws
     * ClassCastException.
     */
    public static boolean toBoolean(Object obj) {
        return ((Boolean) obj).booleanValue();
    }

    /**
     * Returns the frequency only when nChannel is listed, e.g. 6 in {1, 6, 11} gives "2437"; an
     * unlisted channel or a null list gives null, and a listed channel outside both bands gives
     * "-1".
     */
    public static String channelToFrequencyString(int nChannel, int[] channels) {
        if (channels == null) {
            return null;
        }
        int[] iArr = channels;
        for (int channel : iArr) {
            if (channel == nChannel) {
                return Integer.toString(channelToFrequency(nChannel));
            }
        }
        return null;
    }

    /**
     * Decodes two hex digits per byte and puts a 0 in front of odd-length input, so "abc" reads as
     * "0abc" and gives {0x0A, 0xBC}. Null, empty or any non-hex character all give an empty array.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return new byte[0];
        }
        int length = hexString.length();
        if (length == 0) {
            return new byte[0];
        }
        if (!(length % 2 == 0)) {
            hexString = "0".concat(hexString);
            length++;
        }
        byte[] bytes = new byte[(length / 2)];
        for (int i = 0; i < length; i += 2) {
            try {
                int digit = Character.digit(hexString.charAt(i), 16);
                int digit2 = Character.digit(hexString.charAt(i + 1), 16);
                if (digit == -1 || digit2 == -1) {
                    return new byte[0];
                }
                // (digit << 4) + digit2 lies in 0..255, and the byte cast wraps the upper half,
                // e.g. "ff" gives -1.
                bytes[i / 2] = (byte) ((digit << 4) + digit2);
            } catch (IndexOutOfBoundsException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("toBytesFromHex: ioobe exception: i ");
                sb.append(i);
                Log.e(TAG, sb.toString());
                return new byte[0];
            }
        }
        return bytes;
    }

    /**
     * Copies first and then each array of rest in order into one new array, e.g. {1,2} and {3}
     * give {1,2,3}. Only a null first is handled, so every element of rest must be non-null.
     */
    public static byte[] concatenateAll(byte[] first, byte[]... rest) {
        if (first == null) {
            Log.e(TAG, "concatnateAll: first or rest is null");
            return new byte[0];
        }
        int length = first.length;
        for (byte[] part : rest) {
            length += part.length;
        }
        byte[] result = new byte[length];
        System.arraycopy(first, 0, result, 0, first.length);
        int offset = first.length;
        for (byte[] part : rest) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    /**
     * A null source is skipped silently and bounds, type or null errors are logged and swallowed.
     * An ArrayStoreException can stop the copy midway, leaving dest partly written.
     */
    public static void arrayCopy(Object src, int srcPos, Object dest, int destPos, int length) {
        if (src != null) {
            try {
                System.arraycopy(src, srcPos, dest, destPos, length);
            } catch (IndexOutOfBoundsException | ArrayStoreException | NullPointerException e) {
                Log.e(TAG, "arrayCopy exception");
            }
        }
    }

    /**
     * Asks the platform for usable Wi-Fi P2P channels in the given band through the application's
     * theme context; band 1 is logged as 2.4G and any other value as 5G. Each failure path returns
     * an empty array rather than null, so callers can test the length directly.
     */
    public static int[] getP2pAvailableChannels(int band) {
        String bandName;
        StringBuilder sb = new StringBuilder();
        sb.append("getP2pAvailableChannels: band is ");
        if (band == 1) {
            bandName = "2.4G";
        } else {
            bandName = "5G";
        }
        sb.append(bandName);
        LogUtils.logInfo(TAG, sb.toString());
        ContextThemeWrapper themeContext = OneHopApplication.themeContext;
        if (themeContext != null) {
            int[] p2pAvailableChannels = null;
            try {
                // The API is not always exposed, so it is looked up at runtime.
                Object result = WifiManagerEx.class
                        .getDeclaredMethod("getP2pAvailableChannels", new Class[]{Context.class, Integer.TYPE, Integer.TYPE})
                        .invoke(WifiManagerEx.class, new Object[]{themeContext, Integer.valueOf(band), Integer.valueOf(1)});
                // A result that is not an int array leaves p2pAvailableChannels null and falls
                // into the empty-array return below.
                if (result instanceof int[]) {
                    p2pAvailableChannels = (int[]) result;
                }
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                Log.e(TAG, "failed to invoke WifiManagerEx");
                return new int[0];
            }
            if (p2pAvailableChannels == null || p2pAvailableChannels.length == 0) {
                Log.w(TAG, "WifiManagerEx reported no available channels");
                return new int[0];
            }
            StringBuilder sb2 = new StringBuilder();
            sb2.append("getP2pAvailableChannels: availChannels size is ");
            sb2.append(p2pAvailableChannels.length);
            LogUtils.logInfo(TAG, sb2.toString());
            return p2pAvailableChannels;
        }
        Log.w(TAG, "getP2pAvailableChannels, context == null");
        return new int[0];
    }

    /**
     * Channels 1..13 give 2412 + 5*(channel-1), e.g. 11 gives 2462; 34..165 give 5170 +
     * 5*(channel-34), e.g. 36 gives 5180; anything else gives -1.
     */
    public static int channelToFrequency(int channel) {
        if (channel < 1 || channel > 13) {
            return (channel < 34 || channel > 165) ? -1 : ((channel - 34) * 5) + 5170;
        }
        return ((channel - 1) * 5) + 2412;
    }

    /**
     * Reads WifiScanner.WIFI_BAND_24_GHZ reflectively and falls back to 1 when it is missing or
     * not an Integer; this value is the band isP2p24GUnsupported passes on.
     */
    public static int getWifi24GhzBand() {
        Object systemConstant = getSystemConstant("WIFI_BAND_24_GHZ");
        if (systemConstant instanceof Integer) {
            return ((Integer) systemConstant).intValue();
        }
        Log.w(TAG, "getSystemConstant WIFI_BAND_24_GHZ failed, use default");
        return 1;
    }

    /**
     * Same lookup for the 5 GHz constant, with 2 as the fallback.
     */
    public static int getWifi5GhzBand() {
        Object systemConstant = getSystemConstant("WIFI_BAND_5_GHZ");
        if (systemConstant instanceof Integer) {
            return ((Integer) systemConstant).intValue();
        }
        Log.w(TAG, "getSystemConstant WIFI_BAND_5_GHZ failed, use default");
        return 2;
    }

    /**
     * Looks up a public field of android.net.wifi.WifiScanner by name and reads it with a null
     * receiver, which works for static fields; any lookup failure returns null. The value comes
     * back boxed, so callers test instanceof before unboxing.
     */
    public static Object getSystemConstant(String fieldName) {
        if (TextUtils.isEmpty("android.net.wifi.WifiScanner") || TextUtils.isEmpty(fieldName)) {
            Log.w(TAG, "getSystemConstant invalid param");
            return null;
        }
        try {
            return Class.forName("android.net.wifi.WifiScanner").getField(fieldName).get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            Log.e(TAG, "getSystemConstant exception");
            return null;
        }
    }

    /**
     * For beta users only, binds the system service named "chr_service" and sends it a bundle with
     * openTcpdump set to true; a missing service is skipped quietly and a RemoteException is
     * logged.
     */
    public static void enableChrTcpdump() {
        if (EmuiUtils.isBetaUser()) {
            LogUtils.logInfo(TAG, "Using IHwCHrService interface");
            IBinder service = ServiceManagerEx.getService("chr_service");
            IChrService chrService;
            if (service == null) {
                chrService = null;
            } else {
                IInterface localInterface = service.queryLocalInterface("com.huawei.chr.IHwChrService");
                // queryLocalInterface returns an object only for a binder in the same process;
                // across processes it is null and calls go through a proxy that marshals them over
                // the binder.
                if (localInterface != null && localInterface instanceof IChrService) {
                    chrService = (IChrService) localInterface;
                } else {
                    chrService = new IChrService.ChrServiceStub.ChrServiceProxy(service);
                }
            }
            if (chrService != null) {
                PersistableBundle persistableBundle = new PersistableBundle();
                try {
                    persistableBundle.putBoolean("openTcpdump", true);
                    chrService.exchangeBundle(persistableBundle);
                    LogUtils.logInfo(TAG, "start set CHR:  openTcpdump");
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException by IHwChrService interface");
                }
            }
        }
    }

    /**
     * Invokes setPadAssistant(boolean) reflectively with a null receiver; reflection failures are
     * only logged, so the caller gets no signal when the call did not happen.
     */
    public static void setPadAssistant(boolean szGoRunning) {
        try {
            Class<HwPCManagerEx> hwPCManagerExClazz = HwPCManagerEx.class;
            hwPCManagerExClazz.getDeclaredMethod("setPadAssistant", new Class[]{Boolean.TYPE}).invoke(null, new Object[]{Boolean.valueOf(szGoRunning)});
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
            Log.e(TAG, "setPadAssistant exception:");
        }
    }

    /**
     * Reads the private mReferrer field of android.app.Activity from the given context and returns
     * an empty string when it is unset or not a String. The context should be an Activity, since
     * Field.get rejects other receivers with IllegalArgumentException.
     */
    public static String getReflectedReferrer(Context context) {
        try {
            Field declaredField = Class.forName("android.app.Activity").getDeclaredField("mReferrer");
            declaredField.setAccessible(true);
            Object obj = declaredField.get(context);
            if (obj instanceof String) {
                return (String) obj;
            }
            Log.e(TAG, "reflectGetReferrer result is not instance of");
            return "";
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            Log.e(TAG, "reflectGetReferrer get refer package filed");
            return "";
        }
    }

    /**
     * Reads the global setting wifi_repeater_on with 0 as the default; only a value of exactly 1
     * counts as on, and then all P2P networks are removed, while any other value does nothing.
     */
    public static void syncWifiRepeaterStatus(Context context) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }
        int bridgeStatus = Settings.Global.getInt(context.getContentResolver(), "wifi_repeater_on", 0);
        boolean isBridgeOn = true;
        StringBuilder sb = new StringBuilder();
        sb.append("bridgeStatus:");
        sb.append(bridgeStatus);
        LogUtils.logInfo(TAG, sb.toString());
        if (bridgeStatus != 1) {
            isBridgeOn = false;
        }
        if (isBridgeOn) {
            HandoffWifiAccepter.removeAllP2PNetworks(context, null);
        }
    }
}
