/*
 * Rewrites webp image references in clipboard HTML to jpg, packs an int into four little-endian
 * bytes, and recognizes HTML clip text by a fixed prefix. Each static method works alone, with no
 * shared state.
 */
package app.clipboard;

import android.text.TextUtils;
import android.util.Log;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlUtils {
    public static String fixWebpUrls(String html) {
        if (TextUtils.isEmpty(html)) {
            Log.w("HtmlParser", "getFixedHtmlStr htmlStr is null ");
            return "";
        }
        String fixedStr = "";
        if (TextUtils.isEmpty(html)) {
            Log.w("HtmlParser", "fixedWebp str is null!");
        } else {
            fixedStr = html.replace(".webp", ".jpg");
        }
        // NFKC normalization folds compatibility forms, such as full-width letters, into plain
        // ones before matching. A tp= run stops at the nearest semicolon and has no whitespace
        // inside, so 'tp=webp;' becomes 'tp=jpg;'.
        Matcher matcher = Pattern.compile("tp=\\S*?;").matcher(Normalizer.normalize(fixedStr, Normalizer.Form.NFKC));
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps any $ or backslash in the matched text literal instead of
            // treating it as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group().replace("webp", "jpg")));
        }
        // Only text with a tp= segment takes the normalized form; other text is returned as is.
        if (sb.length() > 0) {
            matcher.appendTail(sb);
            fixedStr = sb.toString();
        }
        return fixedStr;
    }

    public static byte[] intToBytes(int value) {
        // The least significant byte comes first: 258 gives {2, 1, 0, 0}, and -1 gives four bytes
        // of 0xFF.
        return new byte[]{Integer.valueOf(value & 255).byteValue(), Integer.valueOf((value >> 8) & 255).byteValue(), Integer.valueOf((value >> 16) & 255).byteValue(), Integer.valueOf((value >> 24) & 255).byteValue()};
    }

    public static boolean isHtmlString(String text) {
        if (!TextUtils.isEmpty(text)) {
            return text.startsWith("ClipData.Item { H:");
        }
        Log.w("HtmlParser", "isHtmlString is null!");
        return false;
    }
}
