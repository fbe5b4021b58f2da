/*
 * Holds an Android Context, and defines NotificationInfo as a plain record of a key, an extra and
 * a label.
 */
package handoff.notification2;

import android.content.Context;

public final class HandoffContext {
    public Context context;

    public HandoffContext(Context context) {
        this.context = context;
    }

    public static final class NotificationInfo {
        public int key;
        public String extra;
        public String label;
    }
}
