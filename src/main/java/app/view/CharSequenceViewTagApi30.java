/*
 * Text view tag backed by Api30Impl instead of Api28Impl. TextUtils.equals compares characters and
 * treats two nulls as equal, so an equal-content replacement counts as unchanged.
 */
package app.view;

import android.text.TextUtils;
import android.view.View;

public final class CharSequenceViewTagApi30 extends ViewTags.TagType {
    @Override public void setValue(View view, Object value) {
        ViewTags.Api30Impl.setCharSequenceValue(view, (CharSequence) value);
    }

    @Override public Object getValue(View view) {
        return ViewTags.Api30Impl.getCharSequenceValue(view);
    }

    @Override public boolean isDifferent(Object a, Object b) {
        return !TextUtils.equals((CharSequence) a, (CharSequence) b);
    }

    public CharSequenceViewTagApi30(int key, Class type) {
        super(key, type, 64, 30);
    }
}
