// Stand-in for the vendor framework class com.huawei.android.app.HiView (not available off the phone): helpers of the system's event reporter.
package com.huawei.android.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HiView {
    /** Hash of the value with the given algorithm, as hex, cut to length characters; "" on failure. */
    public static String genTruncatedHash(String value, String algorithm, int length) {
        if (value == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.length() > length ? sb.substring(0, length) : sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
