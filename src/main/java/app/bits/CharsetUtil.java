/*
 * Resolves the platform default charset and, where the platform supports it, the SJIS charset once
 * at class load and exposes both as constants. SJIS_CHARSET is null where SJIS is unavailable.
 */
package app.bits;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public final class CharsetUtil {
    public static final Charset DEFAULT_CHARSET = Charset.defaultCharset();
    public static final Charset SJIS_CHARSET;
    static {
        Charset c;
        try {
            // Charset.forName throws UnsupportedCharsetException for unknown names, and catching
            // it lets class initialization finish with a null constant instead of failing.
            c = Charset.forName("SJIS");
        } catch (UnsupportedCharsetException use) {
            c = null;
        }
        SJIS_CHARSET = c;
        try {
            Charset.forName("GB2312");
        } catch (UnsupportedCharsetException use) {
            // GB2312 is not available on this platform
        }
        Charset eucJpCharset;
        try {
            eucJpCharset = Charset.forName("EUC_JP");
        } catch (UnsupportedCharsetException use) {
            eucJpCharset = null;
        }

        // True only when SJIS exists and equals the platform default.
        boolean platformDefaultEncodingDetected =
            SJIS_CHARSET != null && SJIS_CHARSET.equals(DEFAULT_CHARSET);
        if (!platformDefaultEncodingDetected && eucJpCharset != null) {
            eucJpCharset.equals(DEFAULT_CHARSET);
        }
    }
}
