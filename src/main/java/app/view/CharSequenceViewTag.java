/*
 * Text view tag backed by Api28Impl. TextUtils.equals compares characters and treats two nulls as
 * equal, so distinct objects holding the same text count as unchanged.
 */
package app.view;

import android.text.TextUtils;
import android.view.View;

public final class CharSequenceViewTag extends ViewTags.TagType {
    @Override public void setValue(View view, Object value) {
        ViewTags.Api28Impl.setCharSequenceValue(view, (CharSequence) value);
    }

    @Override public Object getValue(View view) {
        return ViewTags.Api28Impl.getCharSequenceValue(view);
    }

    @Override public boolean isDifferent(Object a, Object b) {
        return !TextUtils.equals((CharSequence) a, (CharSequence) b);
    }

    public CharSequenceViewTag(int key, Class type) {
        super(key, type, 8, 28);
    }
}
