/*
 * Exposes static native methods backed by the native-lib library. The class initializer loads that
 * library and then calls initOpensslLib, so both steps run once, before any of these methods can
 * be used.
 */
package com.huawei.pcassistant.contentshare.pictureshare.util;

import android.util.Log;


public class SecurityTbpeke {
    private static final String TAG = "handoff-" + SecurityTbpeke.class.getSimpleName();

    static {
        try {
            System.loadLibrary("native-lib");
            initOpensslLib();
        } catch (UnsatisfiedLinkError error) {
            Log.e(TAG, "load native-lib Library failed !!");
        }
    }

    public static native byte[] tbpekeGenerateSessionKey1WithSystem(byte[] generator, byte[] tbpekeSystemParam,
        byte[] dstDeviceToken, byte[] clientToken, int retBufLength);

    public static native byte[] tbpekeOneGenerateSystemWithCurveName(byte[] cArray, byte[] csr, byte[] deviceToken);

    public static native byte[] tbpekeOneOutput();

    public static native byte[] tbpekeSessionKey();

    public static native byte[] tbpekeSessionKey1Authentication(byte[] header, int headerLength);

    public static native byte[] tbpekeThreeOutput(byte[] header, int headerLength);

    private static native void initOpensslLib();
}
