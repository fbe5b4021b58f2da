// Stand-in for the AndroidX core library's view helper (obfuscated name, not served as a jar): content delivery to a view.
package f0;

import android.os.Build;
import android.view.ContentInfo;
import android.view.View;

public final class x_2 {
    /**
     * Hands the content to the view and returns what it did not consume, or null when all was
     * taken. Before API 31 the platform has no receive-content path and the content is returned
     * untouched.
     */
    public static c_2 i(View view, c_2 payload) {
        if (Build.VERSION.SDK_INT < 31) {
            return payload;
        }
        ContentInfo info = new ContentInfo.Builder(payload.clip, payload.source)
                .setLinkUri(payload.linkUri)
                .setExtras(payload.extras)
                .build();
        ContentInfo remaining = view.performReceiveContent(info);
        if (remaining == null) {
            return null;
        }
        c_2 result = new c_2(remaining.getClip(), remaining.getSource());
        result.linkUri = remaining.getLinkUri();
        result.extras = remaining.getExtras();
        return result;
    }
}
