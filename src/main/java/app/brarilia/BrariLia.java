/*
 * Static helpers for a device-pairing flow. They derive a 32-character hex string from seed bytes
 * and a serial, and turn byte arrays and longs into hex, MAC and ID strings. They also test
 * single-byte flags at fixed offsets in a capability array. getLocalDeviceId and
 * isEmuiVersionSupported read OneHopApplication.themeContext, so it must be set before they run.
 * Within this class, only sha256Hex (which uses toHexString) and getLocalDeviceId (which uses
 * stripColons) call each other.
 */
package app.brarilia;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.common.OneHopApplication;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import app.handoff12.CastFeatures;

import handoff.protocol.ChipCapabilities;

import util.CommUtils;
import util.HandoffSecurity;
import util.HexUtils;

public final class BrariLia {
    /**
     * This is evaluated once at class initialization, while isSupportPc queries CastFeatures again
     * on every call.
     */
    public static final boolean pcSupported = CastFeatures.isWiredWindowsCastEnabled();

    public static int lastError;

    public static String lastHash;

    public static int lastCode;

    /**
     * Returns null if either input is null, the seed's hex form is not 16 characters, hashing
     * yields null, or the final hex is not 32 characters.
     */
    public static String buildPinCode(byte[] seedBytes, String sn) {
        if (seedBytes == null || sn == null) {
            Log.e("BrariLia", "null first or second pin");
            return null;
        }
        String snHashStr = HandoffSecurity.toHex(seedBytes, 8);
        byte[] snBytes = HandoffSecurity.hexToBytes(sn, 16);
        if (snHashStr.length() != 16) {
            Log.e("BrariLia", "buildPinCode snHashStr error");
            return null;
        } else {
            byte[] seedPrefix = HandoffSecurity.hexToBytes(snHashStr, 16);
            // The first 8 bytes decoded from the seed's hex form are followed by the first 8 bytes
            // decoded from sn, so sn must decode to at least 8 bytes or arraycopy throws.
            byte[] src = new byte[16];
            System.arraycopy(seedPrefix, 0, src, 0, 8);
            System.arraycopy(snBytes, 0, src, 8, 8);
            byte[] pin = HandoffSecurity.sha256(src);
            if (pin != null) {
                // Only bytes 16 to 31 of the digest are kept, and a digest shorter than 32 bytes
                // makes this copy throw.
                byte[] pinTail = new byte[16];
                System.arraycopy(pin, 16, pinTail, 0, 16);
                String finalRandomStr = HandoffSecurity.toHex(pinTail, 16);
                if (finalRandomStr.length() != 32) {
                    Log.e("BrariLia", "buildPinCode finalRandomStr fail:");
                } else {
                    return finalRandomStr;
                }
            }
            return null;
        }
    }

    /**
     * Only the first 8 bytes are encoded, two lowercase digits each, so {0x0A, (byte) 0xFF} gives
     * "0aff" and longer arrays give 16 characters. Null or empty input gives "".
     */
    public static String toHexString(byte[] bytesArray) {
        if (bytesArray == null || bytesArray.length == 0) {
            Log.e("BrariLia", "bytesArray is empty!");
            return "";
        }
        int len = bytesArray.length;
        if (bytesArray.length > 8) {
            len = 8;
        }
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            String temp = Integer.toHexString(bytesArray[i] & 255);
            // Masking with 255 stops negative bytes from sign-extending, and values below 0x10 get
            // a leading zero.
            if (temp.length() == 1) {
                sb.append("0");
            }
            sb.append(temp);
        }
        return sb.toString();
    }

    /**
     * The separator is skipped while nothing has been appended yet, so there is no leading colon.
     * An empty array gives "" and a null array throws. Locale.ENGLISH keeps the uppercasing
     * independent of the device locale.
     */
    public static String formatMacAddress(byte[] macAddress) {
        StringBuffer macAddrStr = new StringBuffer();
        for (byte byt : macAddress) {
            if (!"".equals(macAddrStr.toString())) {
                macAddrStr.append(":");
            }
            macAddrStr.append(HexUtils.byteToHex(byt));
        }
        return macAddrStr.toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * The digest is 32 bytes, but toHexString keeps the first 8, so the result is 16 uppercase hex
     * characters. Empty input or a missing algorithm or charset gives "".
     */
    public static String sha256Hex(String sn) {
        if (TextUtils.isEmpty(sn)) {
            Log.e("BrariLia", "srcString is empty");
            return "";
        }
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
            mDigest.update(sn.getBytes("UTF-8"));
            return toHexString(mDigest.digest()).toUpperCase();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Log.e("BrariLia", "getHashcodeOfFilePath exception!");
            return "";
        }
    }

    /**
     * The UDID is chosen only when feature 19 is enabled and byte 19 is exactly 1, which needs at
     * least 20 bytes. Otherwise the Bluetooth MAC is returned without separators.
     */
    public static String getLocalDeviceId(byte[] deviceId) {
        if (ChipCapabilities.isFeature19Enabled(OneHopApplication.themeContext)
                && (deviceId != null && deviceId.length - 1 >= 19 && deviceId[19] == 1)) {
            return CommUtils.getUdid();
        }
        return stripColons(CommUtils.getLocalBtMac(OneHopApplication.themeContext));
    }

    /**
     * Spaces are removed before the colon-separated pieces are joined, so "AA:BB:CC:DD:EE:FF"
     * becomes "AABBCCDDEEFF". Null gives "".
     */
    public static String stripColons(String addr) {
        if (addr == null) {
            return "";
        }
        String[] arr = addr.replaceAll(" ", "").split(":");
        StringBuilder sb = new StringBuilder(12);
        for (int i = 0; i < arr.length; i++) {
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    /**
     * The EMUI property is parsed after its first '_' as major.minor, and passes when the version
     * is at least 8.1, e.g. "_9.1.0" gives true. If parsing fails or does not pass, package checks
     * decide.
     */
    public static boolean isEmuiVersionSupported() {
        Context context = OneHopApplication.themeContext;
        boolean result = false;
        String emuiVersion = "";
        try {
            // A reflective failure leaves emuiVersion empty, so only the package checks decide.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            emuiVersion = (String) systemProperties.getDeclaredMethod("get", String.class).invoke(systemProperties, "ro.build.version.emui");
        } catch (ReflectiveOperationException unused) {
        }
        if (emuiVersion == null || emuiVersion.isEmpty()) {
            Log.w("BrariLia", "isGreaterEmui51And81: version is null");
        } else {
            // 95 is '_', and a version with no underscore skips parsing, leaving result false.
            int index = emuiVersion.indexOf(95);
            if (index != -1) {
                try {
                    emuiVersion = emuiVersion.substring(index + 1);
                } catch (StringIndexOutOfBoundsException e) {
                    Log.e("BrariLia", "isGreaterEmui51And81");
                }
                int dot = emuiVersion.indexOf('.');
                if (dot != -1) {
                    try {
                        int major = Integer.parseInt(emuiVersion.substring(0, dot));
                        if (major >= 5) {
                            // A minor is parsed only when a second dot follows, so "_8.1.0" passes
                            // while "_8.1" gets minor 0 and fails. A major below 5 fails without
                            // reading the minor.
                            int minorEnd = emuiVersion.indexOf('.', dot + 1);
                            boolean satisfied = minorEnd != -1 && minorEnd >= dot + 1;
                            int minor = satisfied ? Integer.parseInt(emuiVersion.substring(dot + 1, minorEnd)) : 0;
                            if (major > 8 || (major == 8 && minor >= 1)) {
                                result = true;
                            }
                        }
                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                        Log.e("BrariLia", "occure exception.");
                    }
                }
            }
        }
        // iconnect versionCode >= 2 returns true. Otherwise nearby must have versionCode >= 800400
        // and the class must load. A missing iconnect package falls through to the nearby check; a
        // missing nearby package throws NameNotFoundException, which is caught and gives false.
        if (!result) {
            try {
                boolean supported = true;
                PackageManager pm = context.getPackageManager();
                PackageInfo pkgInfo = null;
                try {
                    pkgInfo = pm.getPackageInfo("com.huawei.iconnect", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("BrariLia", "iconnect package not found.");
                }
                if (pkgInfo != null && pkgInfo.versionCode >= 2) {
                    return true;
                }
                PackageInfo pInfo = pm.getPackageInfo("com.huawei.nearby", 0);
                if (pInfo == null) {
                    Log.e("BrariLia", "fail to get nearby package.");
                    supported = false;
                } else if (pInfo.versionCode >= 800400) {
                    // If this class is absent, the catch below logs and the method returns false.
                    Class.forName("h3.i");
                } else {
                    Log.e("BrariLia", "nearby version is too small. versionCode is " + pInfo.versionCode);
                    supported = false;
                }
                return supported;
            } catch (PackageManager.NameNotFoundException | ClassNotFoundException | IllegalArgumentException | IndexOutOfBoundsException e) {
                Log.e("BrariLia", "occur exception.", e);
            }
        }
        return result;
    }

    /**
     * Requires byte 16 to be exactly 1, so at least 17 bytes, plus wired Windows casting enabled.
     */
    public static boolean isSupportPc(byte[] deviceId) {
        boolean result = (deviceId != null && deviceId.length - 1 >= 16 && deviceId[16] == 1)
                && CastFeatures.isWiredWindowsCastEnabled();
        Log.i("BrariLia", "isSupportPc:" + result);
        return result;
    }

    /**
     * The long is written big-endian and bytes 2 to 7 are kept, so 0x0000AABBCCDDEEFFL gives {AA,
     * BB, CC, DD, EE, FF} and the top 16 bits are dropped.
     */
    public static byte[] toMacBytes(long mac) {
        byte[] macArray = new byte[6];
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(mac);
        System.arraycopy(buffer.array(), 2, macArray, 0, 6);
        return macArray;
    }

    /**
     * Each flag test is true only for a non-null array long enough for the index whose byte there
     * is exactly 1. isFlag30Set's length > 30 is the same bound.
     */
    public static boolean isFlag12Set(byte[] data) {
        return data != null && data.length - 1 >= 12 && data[12] == 1;
    }

    public static boolean isFlag40Set(byte[] data) {
        return data != null && data.length - 1 >= 40 && data[40] == 1;
    }

    public static boolean isFlag30Set(byte[] data) {
        return data != null && data.length > 30 && data[30] == 1;
    }

    public static boolean isFlag22Set(byte[] data) {
        return data != null && data.length - 1 >= 22 && data[22] == 1;
    }

    public static boolean isFlag8Set(byte[] data) {
        return data != null && data.length - 1 >= 8 && data[8] == 1;
    }

    public static boolean isFlag18Set(byte[] data) {
        return data != null && data.length - 1 >= 18 && data[18] == 1;
    }

    /**
     * Reads little-endian, so {0x01, 0x02, 0x03} gives 0x030201 = 197121. The range is
     * 0..16777215, and fewer than 3 bytes throws.
     */
    public static int readUnsigned24(byte[] bytes) {
        return (bytes[0] & 255) | ((bytes[1] & 255) << 8) | ((bytes[2] & 255) << 16);
    }
}
