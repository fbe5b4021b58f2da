/*
 * Computes SHA-256 fingerprints of the certificates an installed package is signed with, formatted
 * as colon-separated upper-case hex. getSignatureHashes reads the package's signing info and runs
 * each signer's bytes through sha256Fingerprint. That method parses an X.509 certificate, digests
 * its encoding and formats the digest with toHexString.
 */
package app.handoff15;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.huawei.pcassistant.service.sink.SinkLogHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public final class SignatureUtils {
    /**
     * Formats bytes as colon-separated upper-case hex pairs.
     */
    public static Optional<String> toHexString(byte[] bytes) {
        if (bytes == null) {
            return Optional.empty();
        }

        StringBuilder ret = new StringBuilder(2 * bytes.length);
        for (int i = 0; i < bytes.length; ++i) {
            // Integer.toHexString sign-extends negative bytes, so -1 gives ffffffff, which is cut
            // to its last two digits. A one-digit result such as 5 gets a leading zero. For
            // example, {0x0A, -1} yields 0A:FF, and an empty array yields an empty string.
            String base16 = Integer.toHexString(bytes[i]);
            int length = base16.length();
            if (length == 1) {
                base16 = SinkLogHelper.concatStrings("0", base16);
            } else if (length > 2) {
                base16 = base16.substring(length - 2, length);
            }
            ret.append(base16.toUpperCase(Locale.ENGLISH));
            if (i < bytes.length - 1) {
                ret.append(':');
            }
        }
        return Optional.ofNullable(ret.toString());
    }

    /**
     * Returns an empty list for a null context or package manager, a null or empty package name,
     * or a package that is not installed. Otherwise the list holds one entry per signer, in order.
     * An entry is empty when that signer's certificate could not be parsed.
     */
    public static List<Optional<String>> getSignatureHashes(Context context, String packageName) {
        List<Optional<String>> sha256s = new ArrayList<Optional<String>>();

        if (context == null) {
            Log.w("HandoffCallPermission", "query: error 1");
            return sha256s;
        }

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            Log.w("HandoffCallPermission", "query: error 2");
            return sha256s;
        }

        if (packageName == null || packageName.length() == 0) {
            Log.w("HandoffCallPermission", "query: error 3");
            return sha256s;
        }

        try {
            // GET_SIGNING_CERTIFICATES fills signingInfo, and getApkContentsSigners returns the
            // signers of the APK contents rather than the rotation history.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            if (packageInfo == null) {
                Log.w("HandoffCallPermission", "query: error 4");
                return sha256s;
            }

            Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();
            if (signatures != null && signatures.length > 0) {
                for (int i = 0; i < signatures.length; i++) {
                    sha256s.add(SignatureUtils.sha256Fingerprint(signatures[i].toByteArray()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("HandoffCallPermission", "query: error 5");
        }
        return sha256s;

    }

    /**
     * certData must be non-null. Parse, encoding and algorithm failures give an empty Optional.
     * The digest is 32 bytes, so a successful result is 95 characters: 64 hex digits and 31
     * colons.
     */
    public static Optional<String> sha256Fingerprint(byte[] certData){
        String fingerData = null;
        ByteArrayInputStream certPemInputStream = null;
        try {
            certPemInputStream = new ByteArrayInputStream(certData);

            CertificateFactory cf = CertificateFactory.getInstance("X509");
            Certificate cert = cf.generateCertificate(certPemInputStream);
            if (!(cert instanceof X509Certificate)) {
                return Optional.empty();
            }
            X509Certificate x509cert = (X509Certificate) cert;
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            // get() cannot fail because the digest array is never null. getEncoded re-encodes the
            // parsed certificate, so the fingerprint covers its DER form.
            fingerData = toHexString(sha256Digest.digest(x509cert.getEncoded())).get();
        } catch (CertificateException exception) {
            Log.e("HandoffCallPermission", "getSha256FingerData: CertificateException");
        } catch (NoSuchAlgorithmException exception) {
            Log.e("HandoffCallPermission", "getSha256FingerData: NoSuchAlgorithmException");
        } finally {
            if (certPemInputStream != null) {
                try {
                    certPemInputStream.close();
                } catch (IOException e) {
                    Log.e("HandoffCallPermission", "getSha256FingerData IOException");
                }
            }
        }

        return Optional.ofNullable(fingerData);
    }
}
