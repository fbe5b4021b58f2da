/*
 * Decrypts AES/CFB ciphertext with keys derived from a root key, and renders the plaintext as
 * colon-separated hex. encryptHex parses the hex input, picks the caller's Base64 IV or a built-in
 * one, and hands both to decryptCfb. decryptCfb builds an HMAC key from two built-in Base64 parts
 * and a resource string by rotating and XOR-ing them with xorBytes. It can also mix the IV into
 * that key. It then runs HMAC-SHA256 over the IV and splits the 32-byte result into the AES key
 * and the AES IV. The resource string is cached in the static rootKey on first use, so later calls
 * skip the resource lookup.
 */
package app.handoff15;

import android.util.Base64;
import android.util.Log;

import com.huawei.pcassistant.R;
import com.huawei.pcassistant.common.OneHopApplication;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.handoff11.AppLogger;
import app.handoff2.TextHelper;
import util.CommUtils;
import util.HandoffSecurity;
import util.HexUtils;

public final class CfbEncryptor {
    /**
     * Base64 text of the resource key part, loaded lazily by decryptCfb and shared by every later
     * call.
     */
    public static String rootKey;

    public static final class CryptoException extends Exception {
        public CryptoException(String message) {
            super(message);
        }
    }

    /**
     * Decrypts rather than encrypts, then formats the plaintext as hex pairs joined by colons. It
     * returns "" when the input is null or empty, when decryption throws, or when decryption
     * yields null.
     */
    public static String encryptHex(String hexData, String ivBase64, boolean useNonce) {
        StringBuffer stringBuffer = new StringBuffer();
        if (hexData != null && !hexData.isEmpty()) {
            byte[] hexToBytes = HexUtils.hexToBytes(hexData);
            byte[] decodeClipboardIV = ivBase64 != null ? Base64.decode(ivBase64, 0) : Base64.decode("P8lNNVJgEOyTILz+AHoeVQ==", 0);
            byte[] plainBytes;
            try {
                plainBytes = decryptCfb(hexToBytes, decodeClipboardIV, useNonce);
            } catch (CryptoException e) {
                AppLogger.error("EncryptCFB", TextHelper.startBuilder("Error in encrypt").append(e.getLocalizedMessage()).toString());
                return stringBuffer.toString();
            }
            if (plainBytes == null) {
                Log.e("EncryptCFB", "decodeBtMac maxBytes is null!");
                return stringBuffer.toString();
            }
            String hex = HandoffSecurity.toHex(plainBytes, plainBytes.length);
            for (int i = 0; i < hex.length(); i++) {
                // The condition holds for every even index except 0, so a colon goes in front of
                // each new pair: hex "0abc" becomes "0a:bc".
                if (!(i == 0 || i % 2 != 0)) {
                    stringBuffer.append(':');
                }
                stringBuffer.append(String.valueOf(hex.charAt(i)));
            }
        }
        return stringBuffer.toString();
    }

    /**
     * The HMAC-SHA256 of the IV gives 32 bytes: bytes 0 to 15 become the AES key and bytes 16 to
     * 31 the AES IV. It returns null when data is null, and throws CryptoException when a key part
     * is shorter than 16 bytes or the cipher fails.
     */
    public static byte[] decryptCfb(byte[] data, byte[] iv, boolean useNonce) throws CryptoException {
        byte[] hmacKey;
        byte[] aesKey = new byte[16];
        byte[] aesIv = new byte[16];
        if (rootKey == null) {
            if (CommUtils.allowedPathPrefixes == null) {
            }
            rootKey = OneHopApplication.themeContext.getResources().getString(R.string.key_string);
        }
        byte[] doFinal = null;
        if (rootKey == null) {
            AppLogger.error("EncryptCFB", "rootKey is null!");
            hmacKey = null;
        } else {
            // the root key is derived from two built-in parts and the key from the resources
            byte[] firstPart = Base64.decode("AnIqp+OQ+x5omVY49B1a1w==", 0);
            byte[] secondPart = Base64.decode("V/a52QXvI4ujFDi+rSKiSA==", 0);
            byte[] resourcePart = Base64.decode(rootKey, 0);
            // Every part needs at least 16 bytes; the rotations below also rely on at least 5
            // bytes in each array.
            if (firstPart.length < 16 || secondPart.length < 16 || resourcePart.length < 16) {
                AppLogger.error("EncryptCFB", "generateRootKey root key is invalid value");
                throw new CryptoException("invalid value");
            }
            // Rotate left by 3: for 16 bytes, indices 3..15 move to 0..12 and indices 0..2 move to
            // 13..15.
            byte[] rotated = new byte[firstPart.length];
            CommUtils.arrayCopy(firstPart, 3, rotated, 0, firstPart.length - 3);
            CommUtils.arrayCopy(firstPart, 0, rotated, firstPart.length - 3, 3);
            byte[] xorBytes = xorBytes(rotated, secondPart);
            // Rotate right by 5: for 16 bytes, indices 11..15 move to 0..4 and indices 0..10 move
            // to 5..15.
            byte[] shifted = new byte[xorBytes.length];
            CommUtils.arrayCopy(xorBytes, 0, shifted, 5, xorBytes.length - 5);
            CommUtils.arrayCopy(xorBytes, xorBytes.length - 5, shifted, 0, 5);
            hmacKey = xorBytes(shifted, resourcePart);
        }
        // With useNonce the key also depends on the IV, so the same data under different IVs is
        // decrypted with different keys.
        if (useNonce) {
            hmacKey = AppLogger.deriveAesKey(hmacKey, iv);
        }
        SecretKeySpec secretKeySpec = new SecretKeySpec(hmacKey, "hmacSHA256");
        byte[] hmac = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKeySpec);
            hmac = mac.doFinal(iv);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            AppLogger.error("handoff-Encrypt", "hmacSHA256 error");
        }
        CommUtils.arrayCopy(hmac, 0, aesKey, 0, 16);
        CommUtils.arrayCopy(hmac, 16, aesIv, 0, 16);
        // The derived key material is zeroed once the AES key and IV are taken; the finally block
        // below wipes those two whether decryption succeeds or throws.
        Arrays.fill(hmacKey, CommUtils.intToByte(0));
        if (data != null) {
            SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey, "AES");
            try {
                // CFB without padding works as a stream, so the output has exactly as many bytes
                // as the input.
                Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, aesKeySpec, new IvParameterSpec(aesIv));
                doFinal = cipher.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new CryptoException("decrypt fail");
            } finally {
                Arrays.fill(aesKey, CommUtils.intToByte(0));
                Arrays.fill(aesIv, CommUtils.intToByte(0));
            }
        } else {
            AppLogger.error("EncryptCFB", "decrypt Key is null");
        }
        return doFinal;
    }

    /**
     * XORs over the shorter length and copies the tail of the longer array unchanged, e.g. {1,2,3}
     * with {1} gives {0,2,3}. For equal lengths the else branch copies zero bytes.
     */
    public static byte[] xorBytes(byte[] first, byte[] second) {
        byte[] result;
        int length = first.length > second.length ? second.length : first.length;
        if (first.length >= second.length) {
            result = new byte[first.length];
        } else {
            result = new byte[second.length];
        }
        for (int i = 0; i < length; i++) {
            result[i] = CommUtils.intToByte(first[i] ^ second[i]);
        }
        if (length < first.length) {
            CommUtils.arrayCopy(first, length, result, length, first.length - length);
        } else {
            CommUtils.arrayCopy(second, length, result, length, second.length - length);
        }
        return result;
    }
}
