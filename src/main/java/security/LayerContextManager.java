/*
 * Keeps one shared context for the security layer managers, set through init on a lazily created
 * singleton.
 */
package security;

import android.content.Context;

/**
 * The application context the lock-screen and security layer managers work with.
 */
public final class LayerContextManager {
    private static LayerContextManager instance;

    public Context context;

    public static synchronized LayerContextManager getInstance() {
        if (instance == null) {
            instance = new LayerContextManager();
        }
        return instance;
    }

    public void init(Context ctx) {
        if (ctx != null) {
            // Prefers the application context and falls back to ctx when that is null; a null ctx
            // leaves the stored context unchanged.
            this.context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }
}
