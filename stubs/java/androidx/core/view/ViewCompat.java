// Stand-in for androidx.core ViewCompat (AAR not served as a jar here): content delivery to a view.
package androidx.core.view;

import android.os.Build;
import android.view.ContentInfo;
import android.view.View;

public final class ViewCompat {
    /**
     * Hands the content to the view and returns what it did not consume, or null when all was
     * taken. Before API 31 the platform has no receive-content path and the content is returned
     * untouched.
     */
    public static ContentInfoCompat performReceiveContent(View view, ContentInfoCompat payload) {
        if (Build.VERSION.SDK_INT < 31) {
            return payload;
        }
        ContentInfo remaining = view.performReceiveContent(payload.toContentInfo());
        if (remaining == null) {
            return null;
        }
        return ContentInfoCompat.toContentInfoCompat(remaining);
    }
}
