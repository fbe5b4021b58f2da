package app.clipboard;

import android.text.TextUtils;
import android.util.Log;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlUtils {
    /**
     * Null or empty input returns an empty string, not null.
     */
    public static String fixWebpUrls(String str) {
        if (TextUtils.isEmpty(str)) {
            Log.w("HtmlParser", "getFixedHtmlStr htmlStr is null ");
            return "";
        }
        String fixedStr = "";
        if (TextUtils.isEmpty(str)) {
            Log.w("HtmlParser", "fixedWebp str is null!");
        } else {
            fixedStr = str.replace(".webp", ".jpg");
        }
        Matcher matcher = Pattern.compile("tp=\\S*?;").matcher(Normalizer.normalize(fixedStr, Normalizer.Form.NFKC));
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group().replace("webp", "jpg")));
        }
        // Only text with a tp= segment takes the normalized form; other text is returned as is.
        if (sb.length() > 0) {
            matcher.appendTail(sb);
            fixedStr = sb.toString();
        }
        return fixedStr;
    }

    /**
     * Little-endian: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}, lowest byte first.
     */
    public static byte[] intToBytes(int i) {
        return new byte[]{Integer.valueOf(i & 255).byteValue(), Integer.valueOf((i >> 8) & 255).byteValue(), Integer.valueOf((i >> 16) & 255).byteValue(), Integer.valueOf((i >> 24) & 255).byteValue()};
    }

    /**
     * True only for text that starts with the ClipData.Item HTML prefix; null or empty input gives
     * false.
     */
    public static boolean isHtmlString(String str) {
        if (!TextUtils.isEmpty(str)) {
            return str.startsWith("ClipData.Item { H:");
        }
        Log.w("HtmlParser", "isHtmlString is null!");
        return false;
    }
}
