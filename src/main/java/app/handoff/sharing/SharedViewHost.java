/*
 * Single-method host that accepts a View to share, with an int parameter.
 */
package app.handoff.sharing;

import android.view.View;

public interface SharedViewHost {
    void addSharedView(View view, int param);
}
