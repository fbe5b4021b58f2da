// Stand-in for androidx.core InputContentInfoCompat (AAR not served as a jar here): content committed by an input method, over the platform's InputContentInfo.
package androidx.core.view.inputmethod;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

/**
 * Content committed by an input method, as handed to
 * {@link InputConnectionCompat.OnCommitContentListener#onCommitContent}.
 */
public final class InputContentInfoCompat {
    private final InputContentInfo info;

    private InputContentInfoCompat(InputContentInfo info) {
        this.info = info;
    }

    /** Wraps a platform InputContentInfo; null for null. */
    public static InputContentInfoCompat wrap(Object inputContentInfo) {
        if (inputContentInfo == null) {
            return null;
        }
        return new InputContentInfoCompat((InputContentInfo) inputContentInfo);
    }

    public Uri getContentUri() {
        return this.info.getContentUri();
    }

    public ClipDescription getDescription() {
        return this.info.getDescription();
    }

    public Uri getLinkUri() {
        return this.info.getLinkUri();
    }

    /** Asks the input method for read permission on the content URI. */
    public void requestPermission() {
        this.info.requestPermission();
    }

    /** The platform InputContentInfo. */
    public Object unwrap() {
        return this.info;
    }
}
