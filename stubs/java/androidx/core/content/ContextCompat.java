// Stand-in for androidx.core ContextCompat (AAR not served as a jar here): the framework calls it wraps on API 28+.
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    protected ContextCompat() {
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
