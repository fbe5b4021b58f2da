// Stands in for the phone's Android Keystore (the "AndroidKeyStore" provider), which Robolectric does not have.
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Keeps the AES keys and RSA key pairs the app generates under an alias (KeyGenParameterSpec) in
 * memory for the process, and hands them back through the KeyStore: a key pair's public key as its
 * certificate. Installed before each Robolectric run's application starts, as the phone installs
 * its keystore provider in every process.
 */
public final class AndroidKeyStoreProvider extends Provider implements TestEnvironmentLifecyclePlugin {
    private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    @Override
    public void onSetupApplicationState() {
        if (Security.getProvider(getName()) == null) {
            Security.addProvider(this);
        }
    }

    /** The alias and key size a KeyGenParameterSpec carries (-1 when the size is not set). */
    private static Object spec(AlgorithmParameterSpec spec, String getter) {
        try {
            return spec.getClass().getMethod(getter).invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("not a KeyGenParameterSpec: " + spec, e);
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object entry = ENTRIES.get(alias);
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object entry = ENTRIES.get(alias);
            return entry instanceof KeyPair ? new PublicKeyCertificate(((KeyPair) entry).getPublic()) : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
            throw new KeyStoreException("keys are made by the keystore's generators");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the keystore's generators");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the keystore's generators");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;

        private int bits = 128;

        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom secureRandom) {
            throw new IllegalStateException("needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom secureRandom) {
            alias = (String) spec(params, "getKeystoreAlias");
            int size = (Integer) spec(params, "getKeySize");
            bits = size > 0 ? size : bits;
            random = secureRandom != null ? secureRandom : random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom secureRandom) {
            throw new IllegalStateException("needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(alias, key);
            return key;
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;

        private int bits = 2048;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = (String) spec(params, "getKeystoreAlias");
            int size = (Integer) spec(params, "getKeySize");
            bits = size > 0 ? size : bits;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(bits);
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(alias, pair);
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** What the app reads from a key pair's certificate: its public key. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "key-pair certificate " + publicKey.getAlgorithm();
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }
}
