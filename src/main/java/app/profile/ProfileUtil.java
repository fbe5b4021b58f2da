package app.profile;

import app.handoff2.TextHelper;

import android.util.Log;

import java.util.Locale;

/**
 * Profile util.
 */
public final class ProfileUtil {
    private static final String TAG = "ProfileBaseUtil";

    /**
     * Cast object to a class.
     *
     * @param object object to cast
     * @param castTo class to cast to
     * @return cast result, or null if the cast fails
     */
    public static <T> T castTo(Object object, Class<T> castTo) {
        try {
            // Class.cast passes null through, so null input returns null without logging. A wrong
            // type also yields null, and callers cannot tell the two apart.
            return castTo.cast(object);
        } catch (ClassCastException e) {
            Log.e(TAG, TextHelper.startBuilder("failed to cast class ").append(castTo.getName()).toString());
            return null;
        }
    }

    /**
     * Log a call of a method and its caller
     *
     * @param method method
     * @param caller who call
     */
    public static void logCall(String method, String caller) {
        // A fixed locale keeps the formatted text the same whatever the device locale.
        Log.i(TAG, String.format(Locale.ENGLISH,
            "start to call %s function, caller is %s", method, caller));
    }
}
