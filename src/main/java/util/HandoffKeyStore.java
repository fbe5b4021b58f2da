/*
 * Uses the Android Keystore to hold an AES-CBC key for encrypting stored data and an RSA key pair
 * for signing. Encrypted data is carried as one hex string: 32 hex characters of IV followed by
 * the hex ciphertext. encryptWithKeyStore produces this layout and decryptWithKeyStore splits it.
 * savePcKey and verifyPcSignature share the same preference entry, which holds the paired PC's
 * public key encrypted under the AES key. Encrypt and decrypt only succeed once ensureAesKey has
 * created that key.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import app.handoff15.HandoffManager;

import app.handoff2.TextHelper;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

public final class HandoffKeyStore {



    /**
     * Returns an empty array for null input, an odd hex length, fewer than 32 hex characters, or a
     * missing AES key alias. Every other failure is turned into a CryptoException with a fixed
     * message.
     */
    public static byte[] decryptWithKeyStore(String data) throws CryptoException {

        String KEYSTORE_TAG = "handoffAdaptAPIKeyStore";
        String cbc_iv = null;
        String cipherHex;

        byte[] keyDecryption;
        Cipher cipher;


        LogUtils.checkModuleLoggable(KEYSTORE_TAG);
        // 0x20 hex characters is the 16-byte AES IV, so shorter input cannot even hold an IV.
        // Input of exactly 32 characters passes, leaving an empty ciphertext string.
        if (data == null || data.length() % 2 != 0 || data.length() < 0x20) {
            Log.e(KEYSTORE_TAG, "Data is null or Length error!");
            return new byte[0];
        }
        // 前 32 个十六进制字符为 IV，其余为密文
        try {
            cbc_iv = data.substring(0, 0x20);
            cipherHex = data.substring(0x20, data.length());
        } catch (StringIndexOutOfBoundsException e) {
            Log.e(KEYSTORE_TAG, "aesKeyStoreDecption");
            cipherHex = null;
        }
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            try {
                KeyStore load = KeyStore.getInstance("AndroidKeyStore");
                try {
                    // AndroidKeyStore is loaded with a null parameter because it takes no stream
                    // or password.
                    load.load(null);
                    try {
                        if (!load.containsAlias("com.huawei.pcassistant.AESCBCKEY")) {
                            Log.e(KEYSTORE_TAG, "KeyStore Have not Exist!");
                            return new byte[0];
                        }
                        try {
                            keyDecryption = decryptBlock(cbc_iv, cipherHex, cipher, load);
                            return keyDecryption;
                        } catch (CryptoException e) {
                            // The inner exception's message is replaced, so callers only see this
                            // fixed text.
                            throw new CryptoException("KeyStore.inner KeyStoreException");
                        }
                    } catch (KeyStoreException e) {
                        throw new CryptoException("KeyStore.load KeyStoreException");
                    }
                } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
                    throw new CryptoException("KeyStore.load KeyStoreException");
                }
            } catch (KeyStoreException e) {
                throw new CryptoException("KeyStore.getInstance KeyStoreException");
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new CryptoException("Cipher.getInstance NoSuchAlgorithmException");
        }
    }

    /**
     * ivHex is the IV hex and cipherHex the ciphertext hex. Null inputs or a key that is not a SecretKey
     * return an empty array. The key is fetched before the null check, so keystore errors still
     * throw.
     */
    public static byte[] decryptBlock(String ivHex, String cipherHex, Cipher cipher, KeyStore keyStore) throws CryptoException{
        boolean isSecKeyInst = false;
        String KEYSTORE_TAG = "handoffAdaptAPIKeyStore";
        try {
            Key key = keyStore.getKey("com.huawei.pcassistant.AESCBCKEY", null);
            if (key instanceof SecretKey) {
                isSecKeyInst = true;
            } else {
                Log.e(KEYSTORE_TAG, "key is not instance of secretKey");
                key = null;
            }
            if (ivHex == null || cipherHex == null) {
                Log.e(KEYSTORE_TAG, "aesKeyStoreDecption:cbc_iv is null !");
                return new byte[0];
            } else if (isSecKeyInst) {
                try {
                    // AES-CBC needs a 16-byte IV; any other decoded length makes init throw, which
                    // surfaces as the cipher.init CryptoException.
                    cipher.init(Cipher.DECRYPT_MODE, (SecretKey) key, new IvParameterSpec(HandoffSecurity.hexToBytes(ivHex, ivHex.length())));
                    try {
                        return cipher.doFinal(HandoffSecurity.hexToBytes(cipherHex, cipherHex.length()));
                    } catch (IllegalBlockSizeException | BadPaddingException e) {
                        throw new CryptoException("cipher.doFinal KeyStoreException");
                    }
                } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
                    throw new CryptoException("cipher.init KeyStoreException");
                }
            } else {
                return new byte[0];
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new CryptoException("KeyStore.getKey KeyStoreException");
        }
    }

    /**
     * Encrypts data with the stored AES key and returns hex IV then hex ciphertext, the layout
     * decryptWithKeyStore expects. Returns null when the alias is missing or is not a secret key,
     * and lets all other exceptions propagate. Example: 5 data bytes pad to one 16-byte block
     * under PKCS7, giving 32 IV hex characters plus 32 ciphertext hex characters.
     */
    public static String encryptWithKeyStore(byte[] data) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, IOException {
        String KEYSTORE_TAG = "handoffAdaptAPIKeyStore";
        String ivHex;
        String cipherHex;
        Key key;
        SecretKey secretKey = null;
        LogUtils.checkModuleLoggable(KEYSTORE_TAG);
        KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
        instance.load(null);
        if (!instance.containsAlias("com.huawei.pcassistant.AESCBCKEY")) {
            Log.e(KEYSTORE_TAG, "KeyStore Have not Exist!");
            return null;
        }
        key = instance.getKey("com.huawei.pcassistant.AESCBCKEY", null);
        if (key instanceof SecretKey) {
            secretKey = (SecretKey) key;
        } else {
            Log.e(KEYSTORE_TAG, "key is not instanceof SecretKey");
        }
        if (secretKey == null) {
            Log.e(KEYSTORE_TAG, "keyStore.getKey return null");
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // No IV is passed, so the cipher picks one, which getIV then reads back.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] doFinal = cipher.doFinal(data);
        byte[] iv = cipher.getIV();
        ivHex = HandoffSecurity.toHex(iv, iv.length);
        cipherHex = HandoffSecurity.toHex(doFinal, doFinal.length);
        return SinkLogHelper.concatStrings(ivHex, cipherHex);
    }

    /**
     * Returns true at once if the AES key already exists. Otherwise it clears paired-device info
     * and then generates a new key. Any value stored encrypted under an earlier key with this
     * alias could not be decrypted by the new one.
     */
    public static boolean ensureAesKey(Context context) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException {
        String KEYSTORE_TAG = "handoffAdaptAPIKeyStore";
        LogUtils.checkModuleLoggable(KEYSTORE_TAG);
        KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
        instance.load(null);
        if (instance.containsAlias("com.huawei.pcassistant.AESCBCKEY")) {
            LogUtils.checkModuleLoggable(KEYSTORE_TAG);
            return true;
        }
        HandoffManager.getInstance().clearPairedDeviceInfo(context);
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        LogUtils.checkModuleLoggable(KEYSTORE_TAG);
        // Purpose 3 is PURPOSE_ENCRYPT | PURPOSE_DECRYPT. Block mode and padding must match the
        // "AES/CBC/PKCS7Padding" transformation used by the encrypt and decrypt methods, or cipher
        // init is rejected.
        generator.init(new KeyGenParameterSpec.Builder("com.huawei.pcassistant.AESCBCKEY", 3).setBlockModes("CBC").setEncryptionPaddings("PKCS7Padding").build());
        if (generator.generateKey() == null) {
            Log.e(KEYSTORE_TAG, "createKeyStore Failed!");
            return false;
        }
        LogUtils.checkModuleLoggable(KEYSTORE_TAG);
        return true;
    }

    /**
     * Returns true if the RSA pair exists or was just created. Returns false if generation yields
     * no public key or any listed exception occurs, instead of throwing.
     */
    public static boolean ensureRsaKeyPair() {
        String KEYSTORE_TAG = "handoffAdaptAPIKeyStore";
        try {
            KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
            instance.load(null);
            if (!instance.containsAlias("com.huawei.pcassistant.RSAKEY")) {
                // Purpose 12 is PURPOSE_SIGN | PURPOSE_VERIFY, which signWithPhoneKey needs. PKCS1
                // padding and SHA-256 match its SHA256withRSA signatures.
                KeyGenParameterSpec build = new KeyGenParameterSpec.Builder("com.huawei.pcassistant.RSAKEY", 12).setDigests("SHA-256", "SHA-512").setCertificateSubject(new X500Principal("CN=demoSigner, O=Example")).setKeySize(2048).setSignaturePaddings("PKCS1").build();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(build);
                if (generator.generateKeyPair().getPublic() == null) {
                    Log.w(KEYSTORE_TAG, " generatePhoneRsaKeyPairAndSave keyStore KEY_RSA_ALIAS create failed");
                    return false;
                }
                LogUtils.logInfo(KEYSTORE_TAG, " generatePhoneRsaKeyPairAndSave keyStore KEY_RSA_ALIAS create success");
            }
            return true;
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
            Log.w(KEYSTORE_TAG, " GeneratePhoneRSAKeyPairAndSave : exception");
            return false;
        }
    }

    /**
     * Verifies signData as a SHA256withRSA signature over data, using the PC key stored by savePcKey.
     * Set lacksX509Header when the stored key lacks its X.509 header. Every failure returns false.
     */
    public static boolean verifyPcSignature(Context context, byte[] data, byte[] signData, boolean lacksX509Header) {
        String KEYSTORE_TAG = "handoffAdaptAPIKeyStore";
        byte[] rsaPub;
        String concat;
        LogUtils.checkModuleLoggable(KEYSTORE_TAG);
        // Throws NullPointerException if no HandoffManager instance is available.
        Objects.requireNonNull(HandoffManager.getInstance());
        // Yields null if savePcKey never stored a key. decryptWithKeyStore then returns an empty
        // array, and key parsing below fails with a GeneralSecurityException, giving false.
        String string = context.getSharedPreferences("coffee_mate_preference", Context.MODE_PRIVATE).getString("key_last_paired_pc_rsa_publickey", null);
        try {
            rsaPub = decryptWithKeyStore(string);

            if (lacksX509Header) {
                // 补上 X.509 SubjectPublicKeyInfo 头
                concat = TextHelper.startBuilder("30820122300D06092A864886F70D01010105000382010F00").append(HandoffSecurity.toHex(rsaPub, rsaPub.length)).toString();
            } else {
                concat = HandoffSecurity.toHex(rsaPub, rsaPub.length);
            }
            // The bytes go through hex and back so that the optional header and the key end up in
            // one array for X509EncodedKeySpec.
            rsaPub = HandoffSecurity.hexToBytes(concat, concat.length());
            try {
                Signature instance = Signature.getInstance("SHA256withRSA");
                PublicKey generatePublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsaPub));
                instance.initVerify(generatePublic);
                instance.update(data);
                return instance.verify(signData);
            } catch (GeneralSecurityException e) {
                Log.e(KEYSTORE_TAG, " verify Exception error.");
                return false;
            }
        } catch (CryptoException e) {
            Log.e(KEYSTORE_TAG, "GetPC KeyStore Decryption Exception error");
            return false;
        }
    }

    /**
     * Signs data with SHA256withRSA using the phone's keystore RSA private key. Returns an empty
     * array, never null, when the alias is missing, the entry is not a private key entry, or any
     * listed exception occurs.
     */
    public static byte[] signWithPhoneKey(byte[] data) {
        String KEYSTORE_TAG = "handoffAdaptAPIKeyStore";
        byte[] signData = new byte[0];
        try {

            KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
            instance.load(null);
            if (instance.containsAlias("com.huawei.pcassistant.RSAKEY")) {
                KeyStore.Entry entry = instance.getEntry("com.huawei.pcassistant.RSAKEY", null);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initSign(privateKeyEntry.getPrivateKey());
                    signature.update(data);
                    signData = signature.sign();
                    return signData;
                }
                Log.w(KEYSTORE_TAG, "Not an instance of a PrivateKeyEntry");
                return signData;
            }
            Log.e(KEYSTORE_TAG, "getPhoneRsaPrivateKeyAndSignData KeyStore is not contain KEY_RSA_ALIAS !");
            return signData;
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | InvalidKeyException | UnrecoverableEntryException | SignatureException e) {
            Log.e(KEYSTORE_TAG, " getPhoneRsaPrivateKeyAndSignData Exception");
            return signData;
        }
    }

    /**
     * Accepts only 32-byte session keys and returns null for any other length. On success the
     * result is 32 hex characters of random IV followed by the hex ciphertext. If the RSA alias is
     * missing, it tries to create the pair first and returns null if that fails.
     */
    public static String encryptSessionKey(byte[] sessionKey) {
        byte[] keyCipher;
        byte[] encryptedKey;
        String KEYSTORE_TAG = "handoffAdaptAPIKeyStore";
        LogUtils.checkModuleLoggable(KEYSTORE_TAG);
        if (sessionKey.length != 0x20) {
            return null;
        }
        try {
            KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
            instance.load(null);
            if (!instance.containsAlias("com.huawei.pcassistant.RSAKEY")) {
                Log.e(KEYSTORE_TAG, "EncryptWithTbpekeSessionKey KeyStore is not contain KEY_RSA_ALIAS!");
                boolean ensureRsaKeyPair = ensureRsaKeyPair();
                LogUtils.logInfo(KEYSTORE_TAG, "generateKeyPairOK =" + ensureRsaKeyPair);
                if (!ensureRsaKeyPair) {
                    Log.e(KEYSTORE_TAG, "EncryptWithTbpekeSessionKey create keyStore KEY_RSA_ALIAS failed!");
                    return null;
                }
            }
            // The encoded public key bytes are passed as the first argument to aesCbcEncrypt
            // below. If one of the caught exceptions occurs, null is passed instead.
            keyCipher = instance.getCertificate("com.huawei.pcassistant.RSAKEY").getPublicKey().getEncoded();
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            Log.e(KEYSTORE_TAG, "getPhoneRsaPublicKeyAndEncryptWithTbpekeSessionKey,Exception");
            keyCipher = null;
        }

        // 0x10 bytes is the AES block size, so the IV hex is always 32 characters.
        byte[] iv = HandoffSecurity.generateRandomBytes(0x10);
        if (iv.length == 0) {
            Log.e(KEYSTORE_TAG, "iv.length is zero");
            return null;
        }
        String ivHex = HandoffSecurity.toHex(iv, iv.length);
        try {
            encryptedKey = HandoffSecurity.aesCbcEncrypt(keyCipher, sessionKey, iv);
        } catch (CryptoException e) {
            Log.e(KEYSTORE_TAG, " AES_Encrypt exception error");
            return null;
        }
        // An empty result is treated as failure alongside a CryptoException.
        if (encryptedKey.length == 0) {
            Log.e(KEYSTORE_TAG, "AES_Encrypt keyCiper null");
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(ivHex);
        builder.append(HandoffSecurity.toHex(encryptedKey, encryptedKey.length));
        return builder.toString();
    }

    /**
     * Stores the PC key encrypted as a hex string under the preference that verifyPcSignature
     * reads. If encryption fails or returns null, null is written, and SharedPreferences treats
     * putString with null as removing the entry.
     */
    public static void savePcKey(Context context, byte[] pcKey) {
        String KEYSTORE_TAG = "handoffAdaptAPIKeyStore";
        String encryPublicKey;

        LogUtils.checkModuleLoggable(KEYSTORE_TAG);
        try {
            encryPublicKey = encryptWithKeyStore(pcKey);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IOException e) {
            Log.e(KEYSTORE_TAG, "SavePCKey Encyption error!");
            encryPublicKey = null;
        }

        Objects.requireNonNull(HandoffManager.getInstance());
        SharedPreferences.Editor edit = context.getSharedPreferences("coffee_mate_preference", Context.MODE_PRIVATE).edit();
        edit.putString("key_last_paired_pc_rsa_publickey", encryPublicKey);
        // commit writes synchronously; its boolean result is ignored.
        edit.commit();
        LogUtils.checkModuleLoggable(KEYSTORE_TAG);
    }
}
