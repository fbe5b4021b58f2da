// Stand-in for androidx.constraintlayout Group (AAR not served as a jar here): an invisible helper view whose visibility is applied to the sibling views it references.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class Group extends View {
    private int[] mReferencedIds = new int[0];
    private String mReferenceNames;

    public Group(Context context) {
        super(context);
    }

    public Group(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("constraint_referenced_ids".equals(attrs.getAttributeName(i))) {
                    mReferenceNames = attrs.getAttributeValue(i);
                }
            }
        }
    }

    /** Referenced ids given in layout XML by name ("a,b") are resolved once the view has resources. */
    private void resolveNames() {
        if (mReferenceNames == null) {
            return;
        }
        String[] names = mReferenceNames.split(",");
        int[] ids = new int[names.length];
        int count = 0;
        for (String name : names) {
            String trimmed = name.trim();
            if (trimmed.startsWith("@+id/") || trimmed.startsWith("@id/")) {
                trimmed = trimmed.substring(trimmed.indexOf('/') + 1);
            }
            int id = getResources().getIdentifier(trimmed, "id", getContext().getPackageName());
            if (id != 0) {
                ids[count++] = id;
            }
        }
        mReferencedIds = java.util.Arrays.copyOf(ids, count);
        mReferenceNames = null;
    }

    private void applyVisibility() {
        ViewParent parent = getParent();
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        resolveNames();
        for (int id : mReferencedIds) {
            View view = ((ViewGroup) parent).findViewById(id);
            if (view != null) {
                view.setVisibility(getVisibility());
            }
        }
    }

    /**
     * Referenced views follow only when this visibility is set or the group is attached; the
     * library reapplies the group's visibility to them before each layout of the parent.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        applyVisibility();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyVisibility();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
