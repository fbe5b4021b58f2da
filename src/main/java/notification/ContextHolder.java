/*
 * Wraps a Context for notification code, and nests a plain holder for a notification's type, title
 * and content.
 */
package notification;

import android.content.Context;

public final class ContextHolder {
    public Context context;


    public ContextHolder(Context contextIn) {
        this.context = contextIn;
    }

    public static final class NotificationInfo {
        public int type;
        public String title;
        public String content;

    }
}
