// Stands in for native-lib, the pairing key exchange behind SecurityTbpeke's native methods (not in the repo), under Robolectric.
package nativelib;

import com.huawei.pcassistant.contentshare.pictureshare.util.SecurityTbpeke;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.SRP6GroupParameters;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * A real password-authenticated key exchange, BouncyCastle's SRP-6a (SHA-256, the RFC 5054 3072-bit
 * group, of the strength P-256 names), on the message order the callers use:
 * <ol>
 * <li>initiator (HandoffMessageHandler2, BtConnectorServer, SecurityMessageHandler):
 * tbpekeOneGenerateSystemWithCurveName("P-256", password, own token) gives the system (salt | token),
 * tbpekeOneOutput() gives B; both are sent.</li>
 * <li>responder (HandoffSecConnectorClient): tbpekeGenerateSessionKey1WithSystem(system, password,
 * own token, B, length) gives A | M1, sent back. The SRP identity is the initiator's token from the
 * system, so the responder's own token takes no part.</li>
 * <li>initiator (HandoffSecConnector, BtConnectorServer, SecurityMessageHandler):
 * tbpekeThreeOutput(A | M1, length) checks M1 and gives M2, sent; null when M1 is wrong (another
 * password). tbpekeSessionKey() then gives the 32-byte key.</li>
 * <li>responder: tbpekeSessionKey1Authentication(M2, length) checks M2 and gives the same 32-byte
 * key, or null when it is wrong.</li>
 * </ol>
 * Like the native library, the state is per process; the initiator's and the responder's are kept
 * apart, so one JVM can run both sides.
 */
@Implements(SecurityTbpeke.class)
public class ShadowSecurityTbpeke {
    private static final SRP6GroupParameters GROUP = SRP6StandardGroups.rfc5054_3072;

    private static final int GROUP_LENGTH = BigIntegers.getUnsignedByteLength(GROUP.getN());

    private static final int SALT_LENGTH = 16;

    private static final int HASH_LENGTH = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static SRP6Server initiator;

    private static byte[] initiatorKey;

    private static SRP6Client responder;

    @Resetter
    public static void reset() {
        initiator = null;
        initiatorKey = null;
        responder = null;
    }

    @Implementation
    protected static void initOpensslLib() {
        // BouncyCastle needs no set-up.
    }

    @Implementation
    protected static byte[] tbpekeOneGenerateSystemWithCurveName(byte[] cArray, byte[] csr, byte[] deviceToken) {
        if (!"P-256".equals(new String(cArray, StandardCharsets.UTF_8))) {
            return null;
        }
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        SRP6VerifierGenerator generator = new SRP6VerifierGenerator();
        generator.init(GROUP, new SHA256Digest());
        BigInteger verifier = generator.generateVerifier(salt, deviceToken, csr);
        initiator = new SRP6Server();
        initiator.init(GROUP, verifier, new SHA256Digest(), RANDOM);
        initiatorKey = null;
        byte[] system = Arrays.copyOf(salt, SALT_LENGTH + deviceToken.length);
        System.arraycopy(deviceToken, 0, system, SALT_LENGTH, deviceToken.length);
        return system;
    }

    @Implementation
    protected static byte[] tbpekeOneOutput() {
        if (initiator == null) {
            return null;
        }
        return BigIntegers.asUnsignedByteArray(GROUP_LENGTH, initiator.generateServerCredentials());
    }

    @Implementation
    protected static byte[] tbpekeGenerateSessionKey1WithSystem(byte[] generator, byte[] tbpekeSystemParam,
        byte[] dstDeviceToken, byte[] clientToken, int retBufLength) {
        responder = null;
        if (generator.length <= SALT_LENGTH || retBufLength != GROUP_LENGTH || clientToken.length < retBufLength) {
            return null;
        }
        SRP6Client client = new SRP6Client();
        client.init(GROUP, new SHA256Digest(), RANDOM);
        BigInteger a = client.generateClientCredentials(Arrays.copyOf(generator, SALT_LENGTH),
            Arrays.copyOfRange(generator, SALT_LENGTH, generator.length), tbpekeSystemParam);
        try {
            client.calculateSecret(new BigInteger(1, Arrays.copyOf(clientToken, retBufLength)));
            BigInteger m1 = client.calculateClientEvidenceMessage();
            responder = client;
            return concat(BigIntegers.asUnsignedByteArray(GROUP_LENGTH, a),
                BigIntegers.asUnsignedByteArray(HASH_LENGTH, m1));
        } catch (CryptoException e) {
            return null;
        }
    }

    @Implementation
    protected static byte[] tbpekeThreeOutput(byte[] header, int headerLength) {
        SRP6Server server = initiator;
        initiator = null;
        if (server == null || headerLength != GROUP_LENGTH + HASH_LENGTH || header.length < headerLength) {
            return null;
        }
        try {
            server.calculateSecret(new BigInteger(1, Arrays.copyOf(header, GROUP_LENGTH)));
            if (!server.verifyClientEvidenceMessage(new BigInteger(1,
                Arrays.copyOfRange(header, GROUP_LENGTH, headerLength)))) {
                return null;
            }
            byte[] m2 = BigIntegers.asUnsignedByteArray(HASH_LENGTH, server.calculateServerEvidenceMessage());
            initiatorKey = BigIntegers.asUnsignedByteArray(HASH_LENGTH, server.calculateSessionKey());
            return m2;
        } catch (CryptoException e) {
            return null;
        }
    }

    @Implementation
    protected static byte[] tbpekeSessionKey() {
        return initiatorKey == null ? null : initiatorKey.clone();
    }

    @Implementation
    protected static byte[] tbpekeSessionKey1Authentication(byte[] header, int headerLength) {
        SRP6Client client = responder;
        responder = null;
        if (client == null || headerLength != HASH_LENGTH || header.length < headerLength) {
            return null;
        }
        try {
            if (!client.verifyServerEvidenceMessage(new BigInteger(1, Arrays.copyOf(header, headerLength)))) {
                return null;
            }
            return BigIntegers.asUnsignedByteArray(HASH_LENGTH, client.calculateSessionKey());
        } catch (CryptoException e) {
            return null;
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
