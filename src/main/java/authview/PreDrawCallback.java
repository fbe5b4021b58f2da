package authview;

import android.widget.Button;

/**
 * Lets the auth dialog's owner set the cancel button text before the dialog is first drawn; the
 * default leaves the text to CancelButtonLayoutListener.
 */
public interface PreDrawCallback {
    default void setCancelButton(Button button) {
    }
}
