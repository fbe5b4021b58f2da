package handoff.callbacks;

import android.os.Bundle;

/**
 * Listener for content an input method commits to a view (images, GIFs and the like). k returns
 * true when the content was taken.
 */
public interface d_2 {
    boolean k(e_2 contentInfo, int flags, Bundle opts);
}
