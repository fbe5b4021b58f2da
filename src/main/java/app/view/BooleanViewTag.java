/*
 * Boolean view tag that reads and writes through the plain Api28Impl getter and setter. Two values
 * count as different when areEqual reports them unequal.
 */
package app.view;

import android.view.View;

public final class BooleanViewTag extends ViewTags.TagType {
    @Override public void setValue(View view, Object value) {
        ViewTags.Api28Impl.setBooleanValue(view, (Boolean) value);
    }

    @Override public Object getValue(View view) {
        return ViewTags.Api28Impl.getBooleanValue(view);
    }

    @Override
    public boolean isDifferent(Object a, Object b) {
        return !areEqual((Boolean) a, (Boolean) b);
    }

    public BooleanViewTag(int key) {
        super(key, Boolean.class, 0, 28);
    }
}
