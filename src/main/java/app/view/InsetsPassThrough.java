/*
 * Shared singleton insets listener whose apply returns the content payload it receives, unchanged,
 * passing it straight through.
 */
package app.view;

import android.view.View;

import java.util.WeakHashMap;

public final class InsetsPassThrough implements InsetsListener {
    public static final InsetsPassThrough INSTANCE = new InsetsPassThrough();

    @Override
    public ContentPayload apply(ContentPayload content) {
        WeakHashMap<View, ViewEntry> tags = ViewTags.tags;
        return content;
    }
}
