/*
 * Keeps a single process-wide Toast reference in a static field shared by all callers.
 */
package app.handoff15;

import android.widget.Toast;

public final class ToastHolder {
    public static Toast toast;
}
