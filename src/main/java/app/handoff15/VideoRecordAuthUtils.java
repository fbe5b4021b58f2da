/*
 * Keeps per-connection screen-recording authorization state in static maps keyed by the integer
 * connection token, which is boxed to Integer.
 */
package app.handoff15;

import android.util.Log;

import app.syratec.session.StreamSession;

import java.net.Socket;
import java.util.HashMap;

/**
 * 录屏授权工具类
 */
public final class VideoRecordAuthUtils {
    // 授权连接
    public static StreamSession connection;

    public static Socket socket = null;

    // 授权中标记
    public static boolean authorizing = false;

    // 录屏授权状态
    public static final HashMap authorizationSwitches = new HashMap(0);

    // 保存各连接的授权状态
    public static final HashMap authorizingSwitches = new HashMap(0);

    /**
     * A token that was never set counts as on; otherwise the stored Boolean is unboxed.
     */
    public static boolean isAuthorizationSwitchOn(int connectionToken) {
        Log.e("HandoffVideoRecordUtils", "getIsAuthorizationSwitchFlag switchMap : " + authorizationSwitches);
        if (authorizationSwitches.containsKey(connectionToken)) {
            return (boolean) authorizationSwitches.get(connectionToken);
        }
        return true;
    }

    /**
     * A later call for the same token overwrites the earlier value.
     */
    public static void setAuthorizationSwitch(int connectionToken, boolean isAuthorizationSwitchOn) {
        Log.e("HandoffVideoRecordUtils", "setIsAuthorizationSwitchFlag : " + isAuthorizationSwitchOn);
        authorizationSwitches.put(connectionToken, isAuthorizationSwitchOn);
        Log.e("HandoffVideoRecordUtils", " switchMap : " + authorizationSwitches);
    }

    /**
     * Only the first mark for a token stores true; later marks leave the entry as it is, and none
     * of these methods removes entries.
     */
    public static void markAuthorizing(int connectionToken) {
        Log.e("HandoffVideoRecordUtils", "mIsAuthorizing : true");
        if (!authorizingSwitches.containsKey(connectionToken)) {
            authorizingSwitches.put(connectionToken, true);
        }
        Log.e("HandoffVideoRecordUtils", "switchMap : " + authorizingSwitches);
    }
}
