/*
 * Boolean view tag that uses the compat getter and setter of Api28Impl rather than the plain ones.
 * A change is detected with areEqual on the two Boolean values.
 */
package app.view;

import android.view.View;

public final class BooleanViewTagApi extends ViewTags.TagType {
    @Override public void setValue(View view, Object value) {
        ViewTags.Api28Impl.setBooleanValueCompat(view, (Boolean) value);
    }

    @Override public Object getValue(View view) {
        return ViewTags.Api28Impl.getBooleanValueCompat(view);
    }

    @Override
    public boolean isDifferent(Object a, Object b) {
        return !areEqual((Boolean) a, (Boolean) b);
    }

    public BooleanViewTagApi(int key) {
        super(key, Boolean.class, 0, 28);
    }
}
