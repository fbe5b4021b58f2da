/*
 * Wraps four static native methods from the native-lib library, checking arguments before the
 * calls reach native code. The curve-name setup and third-output wrappers return null on bad
 * arguments and otherwise pass cloned arrays, so the native side works on copies rather than the
 * caller's arrays. The first-output and session-key wrappers forward with no checks.
 */
package com.huawei.pcassistant.util;

import app.handoff11.AppLogger;

/**
 * Description: 此类为 Tbpeke 本地方法的包装类
 * 1.对外提供调用接口; 2.对本地方法的入参做必要校验
 */
public class SecurityTbpeke {
    private static final String TAG = "SecurityTbpeke";
    /**
     * Thin forwarders to the private natives; the session-key call bypasses this class.
     */
    private static final class NativeBridge {
        public static byte[] generateSystemWithCurveName(byte[] curveName, byte[] mpub, byte[] mpri) {
            return TbpekeOneGenerateSystemWithCurveName(curveName, mpub, mpri);
        }

        public static byte[] getOneOutput() {
            return TbpekeOneOutput();
        }

        public static byte[] getThreeOutput(byte[] claf, int result) {
            return TbpekeThreeOutput(claf, result);
        }
    }

    static {
        // Runs at class initialization, before any native method can be called; a missing library
        // makes class loading fail instead of returning null.
        System.loadLibrary("native-lib");
    }

    /**
     * 对TbpekeOneGenerateSystemWithCurveName 的包装
     *
     * @return 本地方法的返回值，参数为空时返回null
     */
    public static byte[] generateSystemWithCurveName(byte[] curveName, byte[] mpub, byte[] mpri) {
        byte[] pekeOneGenerateSystemWithCurveNameReturn = null;
        // Any single null array rejects the whole call, logging and returning null.
        if (curveName == null || mpub == null || mpri == null) {
            AppLogger.debug(TAG, "wrapper_TbpekeOneGenerateSystemWithCurveName param error");
            return null;
        } else {
            pekeOneGenerateSystemWithCurveNameReturn = NativeBridge
                .generateSystemWithCurveName(curveName.clone(), mpub.clone(), mpri.clone());
            return pekeOneGenerateSystemWithCurveNameReturn;
        }
    }

    /**
     * 对TbpekeOneOutput的包装
     *
     * @return 本地方法的返回值
     */
    public static byte[] getOneOutput() {
        return NativeBridge.getOneOutput();
    }

    /**
     * 对TbpekeThreeOutput的包装
     *
     * @param claf 输入数据，长度不能小于result
     * @return 本地方法的返回值，参数错误时返回null
     */
    public static byte[] getThreeOutput(byte[] claf, int result) {
        // A negative length is rejected before it reaches native code.
        if (null == claf || result < 0) {
            AppLogger.debug(TAG, "wrapper_TbpekeThreeOutput param error");
            return null;
        } else if (claf.clone().length < result) {
            AppLogger.debug(TAG, "wrapper_TbpekeThreeOutput Input.length < Inputlength,error");
            return null;
        } else {
            return NativeBridge.getThreeOutput(claf.clone(), result);
        }
    }

    /**
     * 对TbpekeSessionKey的包装
     *
     * @return SessionKey
     */
    public static byte[] getSessionKey() {
        // No argument checks apply here; native output is returned unchanged.
        return TbpekeSessionKey();
    }

    // tbpekeOne初始化操作
    private static native byte[] TbpekeOneGenerateSystemWithCurveName(byte[] mcurveName, byte[] mpub, byte[] mpri);

    // tbpekeOne操作
    private static native byte[] TbpekeOneOutput();

    // PEKE协议执行第三轮操作
    private static native byte[] TbpekeThreeOutput(byte[] claf, int result);

    // PEKE会话密钥取回操作
    private static native byte[] TbpekeSessionKey();
}
