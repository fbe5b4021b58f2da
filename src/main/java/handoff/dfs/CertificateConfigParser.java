/*
 * Collects per-package signing certificate strings from an XML pull parser into a shared static
 * map. The caller advances the parser and calls parseAppCertificate for each tag, passing back the
 * package name it last returned and the same signs list, which holds signatures between calls.
 */
package handoff.dfs;

import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import util.LogUtils;

public final class CertificateConfigParser {
    private static final String TAG = "Handoff-FileExtendTrustManager";
    public static volatile CertificateConfigParser instance;
    /**
     * Keyed by package name; a repeated package name replaces the earlier list.
     */
    public static HashMap<String, List<String>> appCertificates = new HashMap<>();

    public static CertificateConfigParser getInstance() {
        if (instance == null) {
            synchronized (CertificateConfigParser.class) {
                if (instance == null) {
                    instance = new CertificateConfigParser();
                }
            }
        }
        return instance;
    }

    // Handles the current tag and returns the package name now being read
    public final String parseAppCertificate(XmlResourceParser parser, String packageName,
                                            List<String> signs) {
        try {
            String tag = parser.getName();
            LogUtils.checkModuleLoggable(TAG);
            if ("config".equals(tag)) {
                LogUtils.logInfo(TAG, "parseAppCertificate config data version:" +
                        parser.getAttributeValue(null, "version"));
            } else if ("package".equals(tag)) {
                // Stores the previous package's signatures as a copy, since signs is cleared next;
                // e.g. package A, sign s1, sign s2, package B leaves A mapped to [s1, s2] and
                // returns B. Empty lists are not stored.
                if (!signs.isEmpty()) {
                    appCertificates.put(packageName, new ArrayList<>(signs));
                }
                packageName = parser.nextText();
                signs.clear();
            } else if ("sign".equals(tag)) {
                signs.add(parser.nextText());
            } else {
                LogUtils.checkModuleLoggable(TAG);
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "parseAppCertificate Exception");
        }
        return packageName;
    }

}
