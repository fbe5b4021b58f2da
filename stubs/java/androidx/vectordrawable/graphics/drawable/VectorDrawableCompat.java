// Stand-in for androidx.vectordrawable VectorDrawableCompat (AAR not served as a jar here): the support-library vector drawable type; on API 24+ the framework VectorDrawable is used instead.
package androidx.vectordrawable.graphics.drawable;

import android.graphics.drawable.Drawable;

public abstract class VectorDrawableCompat extends Drawable {
}
