// Stand-in for androidx.core InputConnectionCompat (AAR not served as a jar here): its listener for content an input method commits.
package androidx.core.view.inputmethod;

import android.os.Bundle;

public final class InputConnectionCompat {
    /**
     * Listener for content an input method commits to a view (images, GIFs and the like).
     * onCommitContent returns true when the content was taken.
     */
    public interface OnCommitContentListener {
        boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts);
    }
}
