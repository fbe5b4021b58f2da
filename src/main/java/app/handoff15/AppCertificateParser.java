/*
 * Loads a set of SHA-256 certificate strings from the bundled app_certificate XML resource into a
 * shared singleton map. parseAppCertificate walks every parser event and hands each start tag to
 * parseCertificateInfo. That method logs the version attribute of a certificate_config element and
 * records the text of each SHA256 element as a key in mCertificates. Callers obtain the object
 * through getInstance, and the map stays empty until parseAppCertificate has run.
 */
package app.handoff15;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.huawei.pcassistant.R;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses App certificate info.
 */
public final class AppCertificateParser {
    public static AppCertificateParser sInstance;

    /**
     * Shared dummy value that lets the concurrent map act as a set of certificate strings; only
     * the keys carry meaning.
     */
    public static final Object PLACE_HOLDER = new Object();

    public ConcurrentHashMap<String, Object> mCertificates = new ConcurrentHashMap<>();

    /**
     * Returns the singleton instance
     *
     * @return AppCertificateParser
     */
    public static synchronized AppCertificateParser getInstance() {
        if (sInstance == null) {
            sInstance = new AppCertificateParser();
        }
        return sInstance;
    }

    /**
     * Parses the app certificate config
     *
     * @param context context
     */
    public final void parseAppCertificate(Context context) {
        XmlResourceParser parser = context.getResources().getXml(R.xml.app_certificate);
        if (parser == null) {
            return;
        }

        try {
            int eventType = parser.getEventType();
            // An exception that escapes the walk ends it early but keeps the entries already
            // added, and the parser is still closed in finally.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    parseCertificateInfo(parser);
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException exception) {
            Log.e("HandoffPcConfigParser", "parseAppCertificate XmlPullParserException.");
        } catch (IOException exception) {
            Log.e("HandoffPcConfigParser", "parseAppCertificate IOException.");
        } catch (NumberFormatException exception) {
            Log.e("HandoffPcConfigParser", "parseAppCertificate NumberFormatException.");
        } finally {
            parser.close();
        }
    }

    public final void parseCertificateInfo(XmlResourceParser parser) {
        try {
            String tag = parser.getName();
            if (Objects.equals(tag, "certificate_config")) {
                Log.i("HandoffPcConfigParser", "parseCertificateInfo Config data version:"
                    + parser.getAttributeValue(null, "version"));
            } else if (Objects.equals(tag, "SHA256")) {
                // This next() call consumes one event, so the outer loop in parseAppCertificate
                // never sees it. The text is stored unchanged, surrounding whitespace included,
                // and putIfAbsent turns a repeated value into a no-op.
                if (parser.next() == XmlPullParser.TEXT) {
                    mCertificates.putIfAbsent(parser.getText(), PLACE_HOLDER);
                }
            }
        } catch (XmlPullParserException | IOException exception) {
            Log.e("HandoffPcConfigParser", "parseCertificateInfo Exception.");
        }
    }
}
