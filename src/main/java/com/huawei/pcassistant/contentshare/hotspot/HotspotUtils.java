/*
 * Static Wi-Fi and tethering helpers for the hotspot feature, several of which reach framework
 * methods through reflection. isHotspotOpenAndWifiConnected combines Wi-Fi connectivity with the
 * access-point state, and isSupportShareWlan decides whether the connected network may be shared
 * by finding its configuration and checking its EAP method. startTethering and stopTethering call
 * TetheringManager reflectively. Reflection failures are caught and logged, so callers get a
 * default result instead of an exception.
 */
package com.huawei.pcassistant.contentshare.hotspot;

import app.callback.WifiUtils;
import app.handoff2.TextHelper;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.android.util.NoExtAPIException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;

import util.LogUtils;

public final class HotspotUtils {

    /**
     * Returns the first element that is a WifiConfiguration whose SSID and networkId both equal
     * the connection's, or null if none does. Elements of other types are skipped, and a profile
     * with the same SSID but another networkId is not chosen.
     */
    public static WifiConfiguration findMatchingWifiConfiguration(WifiInfo wifiInfo, List configList) {
        for (Object config : configList) {
            if (!(config instanceof WifiConfiguration)) {
                continue;
            }
            WifiConfiguration wifiConfiguration = (WifiConfiguration) config;
            if (wifiInfo.getSSID().equals(wifiConfiguration.SSID) && wifiInfo.getNetworkId() == wifiConfiguration.networkId) {
                return wifiConfiguration;
            }
        }
        return null;
    }

    public static boolean isHotspotOpenAndWifiConnected(Context context) {
        if (context == null) {
            Log.e("handoff-HotspotUtils", "context is null");
            return false;
        }
        final boolean isWifiConnected = WifiUtils.isWifiConnected(context);
        boolean ret = false;
        boolean isHotspotEnabled = false;
        Object wifiObj = context.getSystemService("wifi");
        if (wifiObj instanceof WifiManager) {
            WifiManager wManager = (WifiManager) wifiObj;
            try {
                // getWifiApState is looked up reflectively; any reflection failure leaves
                // isHotspotEnabled false, so the method then returns false.
                Method method = WifiManager.class.getDeclaredMethod("getWifiApState");
                int wifiApState = (int) method.invoke(wManager);
                LogUtils.logInfo("handoff-HotspotUtils","wifiApState="+wifiApState);
                // Only the state value 13 counts as enabled; every other state is treated as off.
                isHotspotEnabled = wifiApState == 13;
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException error) {
                String errMessage = TextHelper.startBuilder("getWifiApState ERROR:")
                        .append(error.getLocalizedMessage())
                        .toString();
                Log.e("handoff-HotspotUtils", errMessage);
            }
        } else {
            Log.e("handoff-HotspotUtils", "get wifi SystemService failed");
        }
        String errMessage = "isWifiConnected:" + isWifiConnected +
                ", isHotspotEnabled:" + isHotspotEnabled;
        Log.w("handoff-HotspotUtils", errMessage);

        // True only when both checks pass; for example, Wi-Fi connected with the access point off
        // gives false.
        if (isWifiConnected && isHotspotEnabled) {
            ret = true;
        }
        return ret;
    }

    /**
     * Defaults to true: a null manager, no connection info, an unfinished supplicant handshake, an
     * empty SSID, a failed lookup or a config without enterprise settings all allow sharing. It
     * returns false only when the matched network uses EAP method 1 or 2.
     */
    public static boolean isSupportShareWlan(WifiManager wifiManager) {
        boolean isSupportShareWlan = true;
        if (wifiManager == null) {
            return true;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return true;
        }
        if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
            String errorMsg = TextHelper.startBuilder("wifiInfo.getSupplicantState value:")
                    .append(wifiInfo.getSupplicantState()).toString();
            LogUtils.logInfo("handoff-HotspotUtils", errorMsg);
            return true;
        } else if (!TextUtils.isEmpty(wifiInfo.getSSID())) {
            WifiConfiguration wifiConfiguration = null;
            Class<?> clazz = wifiManager.getClass();
            try {
                // Configured networks come from a reflective call; a non-List result or an
                // exception leaves wifiConfiguration null, which leads to a result of true.
                Method method = clazz.getMethod("getPrivilegedConfiguredNetworks");
                method.setAccessible(true);
                Object obj = method.invoke(wifiManager);
                if (obj instanceof List) {
                    List configuredNetworks = (List) obj;
                    wifiConfiguration = findMatchingWifiConfiguration(wifiInfo, configuredNetworks);
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException error) {
                String errStr = TextHelper.startBuilder("getWifiConfiguration error：")
                        .append(error.getMessage()).toString();
                Log.e("handoff-HotspotUtils", errStr);
            }
            if (wifiConfiguration == null) {
                LogUtils.logInfo("handoff-HotspotUtils", "isSupportShareWlan wifiConfiguration is null.");
                return true;
            }
            WifiEnterpriseConfig enterpriseConfig = wifiConfiguration.enterpriseConfig;
            if (enterpriseConfig == null) {
                LogUtils.logInfo("handoff-HotspotUtils", "isSupportShareWlan enterpriseConfig is null.");
                return true;
            }
            int eapMethod = enterpriseConfig.getEapMethod();
            if (eapMethod == 1 || eapMethod == 2) {
                LogUtils.logInfo("handoff-HotspotUtils", "Eap method is TLS or TTLS can not share.");
                isSupportShareWlan = false;
            }
            return isSupportShareWlan;
        } else {
            return true;
        }
    }

    public static boolean isSupportWifiDirectChip() {
        // The board platform property is read twice and checked against two prefixes. If it is
        // absent, the empty default matches neither prefix; if the extension API throws, both
        // flags stay false. Either way the method returns false.
        boolean isKirinPlatform = false;
        boolean isMtPlatform = false;
        try {
            isKirinPlatform = SystemPropertiesEx.get("ro.board.platform", "").startsWith("kirin");
            isMtPlatform = SystemPropertiesEx.get("ro.board.platform", "").startsWith("mt");
        } catch (NoExtAPIException exception) {
            Log.e("handoff-HotspotUtils", "no ext api exception");
        }
        LogUtils.logInfo("handoff-HotspotUtils", "isSupportWifiDirectChipPhone : " + isKirinPlatform + " or: " + isMtPlatform);
        return isKirinPlatform || isMtPlatform;
    }

    public static void startTethering(Context context) {
        LogUtils.logInfo("handoff-HotspotUtils", "startTethering");
        try {
            Class<?> callbackClass = Class.forName("android.net.TetheringManager$StartTetheringCallback");
            // The callback interface is implemented by a dynamic proxy whose handler answers every
            // method with an empty Optional; if the class loader is null, null is passed as the
            // callback.
            InvocationHandler invocationHandler = new InvocationHandler() {
                @Override
                public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    return Optional.empty();
                }
            };
            ClassLoader classLoader = HotspotServer.class.getClassLoader();
            Object callback = null;
            if (classLoader != null) {
                callback = Proxy.newProxyInstance(classLoader, new Class[] {callbackClass}, invocationHandler);
            }
            Class<?> tetherClazz = Class.forName("android.net.TetheringManager");
            // startTethering is looked up with int, Executor and callback parameters; a class or
            // method that is missing on the running platform is caught and only logged.
            Method startTethering = tetherClazz.getDeclaredMethod("startTethering", int.class, Executor.class, callbackClass);
            Object tManager = context.getSystemService("tethering");
            // The executor's execute returns without running the command it is given.
            startTethering.invoke(tManager, 0, new Executor() {
                @Override
                public final void execute(Runnable command) {
                    return;
                }
            }, callback);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | ClassNotFoundException e) {
            Log.e("handoff-HotspotUtils", "startTethering Exception");
        }
    }

    public static void stopTethering(Context context) {
        LogUtils.logInfo("handoff-HotspotUtils", "stopTethering");
        // A null context returns before any reflective lookup.
        if (context == null) {
            Log.e("handoff-HotspotUtils", "context is null");
            return;
        }
        try {
            Class<?> tetherClazz = Class.forName("android.net.TetheringManager");
            Method stopTethering = tetherClazz.getDeclaredMethod("stopTethering", int.class);
            Object tManager = context.getSystemService("tethering");
            // Passes the same type value 0 that startTethering uses.
            stopTethering.invoke(tManager, 0);
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | ClassNotFoundException e) {
            Log.e("handoff-HotspotUtils", "stopTethering Exception" + e);
        }
    }
}
