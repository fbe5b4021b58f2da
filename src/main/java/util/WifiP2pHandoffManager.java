/*
 * Wraps Wi-Fi P2P group operations for handoff: group-client connect and removal, group-owner
 * creation and removal, IP address configuration and release, and the exchange of Wi-Fi
 * configuration data. The p2p extension methods are looked up once by reflection and cached in
 * static fields, with gcSupported recording whether that lookup succeeded. Each wrapper that
 * invokes a cached method calls ensureGcMethodsLoaded first and gives up with false, an empty
 * Optional or no action when it fails. The WifiManagerEx calls are resolved afresh on each call
 * instead. Instance state is a WifiP2pManager and the Channel it opened on the main looper, shared
 * through a lazily created singleton and reopened when the framework reports the channel lost.
 */
package util;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.huawei.android.net.wifi.WifiManagerEx;

import app.handoff11.AppLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

public final class WifiP2pHandoffManager implements WifiP2pManager.ChannelListener {
    /**
     * Created by getInstance, and removeGroup reads its manager.
     */
    public static WifiP2pHandoffManager instance;

    /**
     * This field and the Method fields below are filled together by ensureGcMethodsLoaded, and the
     * shown wrappers read them only after it returns true.
     */
    public static Class wifiP2pCommonExClass = null;
    public static Method removeGcGroupMethod = null;
    public static Method createGroupMethod = null;
    public static Method configIpMethod = null;
    public static Method connectMethod = null;
    public static Method releaseIpMethod = null;
    public static Method getGroupConfigMethod = null;
    public static Method removeSharelinkMethod = null;
    public static Method linkedInfoMethod = null;

    /**
     * Holds three states: null means the lookup has not run, TRUE means every method was found,
     * and FALSE means one was missing. Once set it is never cleared, so a failed lookup is not
     * retried.
     */
    public static Boolean gcSupported = null;
    public WifiP2pManager.Channel channel = null;
    public WifiP2pManager manager = null;
    public Context context;

    /**
     * Opens a channel on the app's main looper with this object as the ChannelListener, so
     * onChannelDisconnected is called when the channel is lost. If the service is not a
     * WifiP2pManager, manager and channel stay null, and channel-based calls on this instance then
     * pass a null channel.
     */
    public WifiP2pHandoffManager(Context context) {
        this.context = context;
        Object object = this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (object instanceof WifiP2pManager) {
            this.manager = (WifiP2pManager) object;
            this.channel = this.manager.initialize(this.context, this.context.getMainLooper(), this);
        } else {
            Log.e("HandoffP2pMgr", "systemService is not instance of mWifiP2pManager");
        }
    }

    /**
     * Only the first caller's context is used, and later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized WifiP2pHandoffManager getInstance(Context context) {
        if (instance == null) {
            instance = new WifiP2pHandoffManager(context);
        }
        return instance;
    }

    /**
     * Synchronized on the class, like the block in removeGroup, so the lookup runs once even with
     * concurrent callers. One missing method fails the whole lookup: methods found before it stay
     * in their fields, but gcSupported becomes FALSE, so the shown wrappers never invoke them. The
     * Boolean is never null by the time it is unboxed on return.
     */
    public static synchronized boolean ensureGcMethodsLoaded() {
        if (gcSupported == null) {
            try {
                wifiP2pCommonExClass = Class.forName("com.huawei.android.net.wifi.p2p.WifiP2pManagerCommonEx");

                connectMethod = wifiP2pCommonExClass.getMethod("magiclinkConnect",
                    WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class);
                removeGcGroupMethod = wifiP2pCommonExClass.getMethod("magiclinkRemoveGcGroup",
                    WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class);
                releaseIpMethod = wifiP2pCommonExClass.getMethod("releaseIPAddr", String.class);
                createGroupMethod = wifiP2pCommonExClass.getMethod("magiclinkCreateGroup",
                    WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class);
                getGroupConfigMethod = wifiP2pCommonExClass.getMethod("getGroupConfigInfo");
                configIpMethod = wifiP2pCommonExClass.getMethod("configIPAddr",
                    String.class, String.class, String.class);
                removeSharelinkMethod = wifiP2pCommonExClass.getMethod("sharelinkRemoveGroup",
                    WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class);
                linkedInfoMethod = wifiP2pCommonExClass.getMethod("getP2pLinkedInfo");
                gcSupported = Boolean.TRUE;
            } catch (ReflectiveOperationException e) {
                AppLogger.error("HandoffP2pMgr", "GC DOES NOT SUPPORT!!!");
                gcSupported = Boolean.FALSE;
            }
        }
        return gcSupported;
    }

    /**
     * GC连接
     *
     * @param channel    GC本端的连接通道
     * @param groupBssid 希望连接的目标组
     * @param listener   表示回调
     * @return true if succeed
     */
    public static boolean connectGc(WifiP2pManager.Channel channel, String groupBssid,
                                    WifiP2pManager.ActionListener listener) {
        // true only means the reflective call returned without throwing, and the result of the
        // connection itself arrives through listener. Only ReflectiveOperationException is caught,
        // so runtime exceptions from invoke reach the caller.
        if (!ensureGcMethodsLoaded()) {
            AppLogger.error("HandoffP2pMgr", "GC Connect but wifi p2p module don't working.");
            return false;
        }
        try {
            AppLogger.info("HandoffP2pMgr", "GC Connect start...");
            connectMethod.invoke(wifiP2pCommonExClass, channel, groupBssid, listener);
            AppLogger.info("HandoffP2pMgr", "GC Connect finish.");
            return true;
        } catch (ReflectiveOperationException e) {
            AppLogger.error("HandoffP2pMgr", "GC Connect Failed");
        }
        return false;
    }

    /**
     * 创建GO
     *
     * @param channel 连接通道
     * @param goMode  创建参数
     * @param listener 表示回调
     */
    public static void createGo(WifiP2pManager.Channel channel, String goMode,
                                WifiP2pManager.ActionListener listener) {
        // Gives no result: a lookup or reflective failure is only logged, and when the call is
        // made its outcome arrives through listener.
        if (!ensureGcMethodsLoaded()) {
            Log.e("HandoffP2pMgr", "GO Create but wifi p2p module don't working.");
            return;
        }
        try {
            LogUtils.checkModuleLoggable("HandoffP2pMgr");
            createGroupMethod.invoke(wifiP2pCommonExClass, channel, goMode, listener);
            LogUtils.checkModuleLoggable("HandoffP2pMgr");
        } catch (ReflectiveOperationException e) {
            Log.e("HandoffP2pMgr", "GO Create Failed");
        }
    }

    /**
     * 查询预期信道
     *
     * @param context 上下文
     * @return 信道号，失败返回-1
     */
    public static int queryRecommendChannel(Context context) {
        // The method is resolved with getDeclaredMethod on every call rather than cached. Any
        // result that is not an Integer, including null, falls through to -1, as do the listed
        // exceptions, so -1 covers both cases.
        try {
            Object p2pChannel = WifiManagerEx.class
                .getDeclaredMethod("getP2pRecommendChannel", Context.class)
                .invoke(WifiManagerEx.class, context);
            LogUtils.logInfo("HandoffP2pMgr", "getP2pRecommendChannel : " + p2pChannel);
            if (p2pChannel instanceof Integer) {
                return (int) p2pChannel;
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException |
            InvocationTargetException | IllegalArgumentException e) {
            Log.e("HandoffP2pMgr", "Exception occurred when getP2pRecommendChannel.");
        }
        return -1;
    }

    /**
     * 注册Wifi/P2P信息变更回调，用来接收通知。
     *
     * @param context  上下文
     * @param callback 回调
     * @return 执行结果，失败返回-1
     */
    public static int registerCfgCallback(Context context, WifiManagerEx.WifiCfgCallback callback) {
        // Follows the same pattern as queryRecommendChannel: a non-Integer result or a listed
        // exception yields -1, and otherwise the int from the call is returned unchanged.
        try {
            Object cfgEnable = WifiManagerEx.class
                .getDeclaredMethod("registerWifiCfgCallback", Context.class, WifiManagerEx.WifiCfgCallback.class)
                .invoke(WifiManagerEx.class, context, callback);
            LogUtils.logInfo("HandoffP2pMgr", "registerWifiCfgCallback : " + cfgEnable);
            if (cfgEnable instanceof Integer) {
                return (int) cfgEnable;
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException |
            InvocationTargetException | IllegalArgumentException e) {
            Log.e("HandoffP2pMgr", "Exception occurred when registerWifiCfgCallback.");
        }
        return -1;
    }

    /**
     * 注销回调，停止接收该通知。
     *
     * @param context 上下文
     * @return 执行结果，失败返回-1
     */
    public static int unregisterCfgCallback(Context context) {
        // Only the context is passed, and the callback given to registerCfgCallback is not.
        try {
            Object unRegisterCfgEnable = WifiManagerEx.class
                .getDeclaredMethod("unregisterWifiCfgCallback", Context.class)
                .invoke(WifiManagerEx.class, context);
            LogUtils.logInfo("HandoffP2pMgr", "unregisterWifiCfgCallback : " + unRegisterCfgEnable);
            if (unRegisterCfgEnable instanceof Integer) {
                return (int) unRegisterCfgEnable;
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException |
            InvocationTargetException | IllegalArgumentException e) {
            Log.e("HandoffP2pMgr", "Exception occurred when unregisterWifiCfgCallback.");
        }
        return -1;
    }

    /**
     * 查询本端配置
     *
     * @param context  上下文
     * @param dataType 配置类型
     * @return 配置信息，失败返回空数组
     */
    public static byte[] querySelfWifiCfgInfo(Context context, int dataType) {
        // Returns a zero-length array, not null, on failure or when the result is not a byte[].
        // Only dataType is logged, not the returned data.
        try {
            Object selfCfg = WifiManagerEx.class
                .getDeclaredMethod("getSelfWifiCfgInfo", Context.class, int.class)
                .invoke(WifiManagerEx.class, context, dataType);
            LogUtils.logInfo("HandoffP2pMgr", "getSelfWifiCfgInfo: " + dataType);
            if (selfCfg instanceof byte[]) {
                return (byte[]) selfCfg;
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException |
            InvocationTargetException | IllegalArgumentException e) {
            Log.e("HandoffP2pMgr", "Exception occurred when getSelfWifiCfgInfo.");
        }
        return new byte[0];
    }

    /**
     * 下发对端配置信息
     *
     * @param context  上下文
     * @param dataType 配置类型
     * @param dataArr  对端信息
     * @return 执行结果，失败返回-1
     */
    public static int setPeerCfgInfo(Context context, int dataType, byte[] dataArr) {
        // dataArr is passed through as given, and the int result or -1 follows the same rule as
        // registerCfgCallback.
        try {
            Object setPeerEnable = WifiManagerEx.class
                .getDeclaredMethod("setPeerWifiCfgInfo", Context.class, int.class, byte[].class)
                .invoke(WifiManagerEx.class, context, dataType, dataArr);
            LogUtils.logInfo("HandoffP2pMgr", "setPeerWifiCfgInfo: " + setPeerEnable);
            if (setPeerEnable instanceof Integer) {
                return (int) setPeerEnable;
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException |
            InvocationTargetException | IllegalArgumentException e) {
            Log.e("HandoffP2pMgr", "Exception occurred when setPeerWifiCfgInfo");
        }
        return -1;
    }

    /**
     * Returns the reflective result converted by CommUtils.toBoolean. It returns false when the
     * methods are unavailable or the call throws a reflective exception.
     */
    public static boolean releaseIpAddr(String iface) {
        if (!ensureGcMethodsLoaded()) {
            AppLogger.error("HandoffP2pMgr", "GC releaseIPAddr but wifi p2p module don't working.");
            return false;
        }

        try {
            AppLogger.info("HandoffP2pMgr", "GC releaseIPAddr start...");
            boolean result = CommUtils.toBoolean(releaseIpMethod.invoke(wifiP2pCommonExClass, iface));
            AppLogger.info("HandoffP2pMgr", "GC releaseIPAddr finish.");
            return result;
        } catch (ReflectiveOperationException e) {
            AppLogger.error("HandoffP2pMgr", "release ip addr Failed");
        }
        return false;
    }

    /**
     * Passes the three strings in the given order. isSuccess stays false unless the call returns
     * normally.
     */
    public static boolean configIpAddr(String bWifiP2pConfigMode, String bWifiP2pIp,
                                       String peerIp) {
        if (!ensureGcMethodsLoaded()) {
            Log.e("HandoffP2pMgr", "GC configIPAddr but wifi p2p module don't working.");
            return false;
        }
        boolean isSuccess = false;
        try {
            LogUtils.checkModuleLoggable("HandoffP2pMgr");
            isSuccess = CommUtils.toBoolean(
                configIpMethod.invoke(wifiP2pCommonExClass, bWifiP2pConfigMode, bWifiP2pIp, peerIp));
            LogUtils.checkModuleLoggable("HandoffP2pMgr");
        } catch (ReflectiveOperationException e) {
            Log.e("HandoffP2pMgr", "config ip addr Failed, error");
        }
        return isSuccess;
    }

    /**
     * Returns nothing, so callers such as removeGc and removeGroup cannot learn whether the lookup
     * or the call failed. When the call is made, its outcome comes through listener.
     */
    public static void removeSharelinkGroup(WifiP2pManager.Channel channel, String bssid,
                                            WifiP2pManager.ActionListener listener) {
        if (!ensureGcMethodsLoaded()) {
            Log.e("HandoffP2pMgr", "GO remove but wifi p2p module don't working.");
            return;
        }
        try {
            LogUtils.logInfo("HandoffP2pMgr", "sharelinkRemoveGroup start...");
            removeSharelinkMethod.invoke(wifiP2pCommonExClass, channel, bssid, listener);
            LogUtils.logInfo("HandoffP2pMgr", "sharelinkRemoveGroup finish.");
        } catch (ReflectiveOperationException e) {
            Log.e("HandoffP2pMgr", "Exception occurred when sharelinkRemoveGroup.");
        }
    }

    /**
     * GC下线
     *
     * @param groupBssid 要下线的组的bssid
     * @param listener   表示回调
     * @return success if true
     */
    public final boolean removeGc(String groupBssid, WifiP2pManager.ActionListener listener, boolean isStb) {
        // With isStb set, the group named by groupBssid is removed through the cached
        // magiclinkRemoveGcGroup method on this instance's channel, and the return value follows
        // the same rule as connectGc. Without it, removal goes through removeSharelinkGroup, and
        // true is returned whatever that call did.
        if (isStb) {
            if (!ensureGcMethodsLoaded()) {
                AppLogger.error("HandoffP2pMgr", "GC Remove but wifi p2p module don't working.");
                return false;
            }
            try {
                AppLogger.info("HandoffP2pMgr", "GC Remove start...");
                removeGcGroupMethod.invoke(wifiP2pCommonExClass, channel, groupBssid, listener);
                AppLogger.info("HandoffP2pMgr", "GC Remove finish.");
                return true;
            } catch (ReflectiveOperationException e) {
                AppLogger.error("HandoffP2pMgr", "GC Disconnect Failed");
            }
        } else {
            removeSharelinkGroup(channel, groupBssid, listener);
            return true;
        }
        return false;
    }

    /**
     * 查询组配置信息
     *
     * @return 组配置信息
     */
    public static Optional<String> getGroupInfo() {
        // An empty Optional covers three cases: the methods are unavailable, the call fails
        // reflectively, or it returns null. A non-String result would throw ClassCastException
        // from the cast, which is not caught here.
        if (!ensureGcMethodsLoaded()) {
            Log.e("HandoffP2pMgr", "get Group Info but wifi p2p module don't working.");
            return Optional.empty();
        }
        String config = null;
        try {
            LogUtils.checkModuleLoggable("HandoffP2pMgr");
            config = (String) getGroupConfigMethod.invoke(wifiP2pCommonExClass);
            LogUtils.checkModuleLoggable("HandoffP2pMgr");
        } catch (ReflectiveOperationException e) {
            Log.e("HandoffP2pMgr", "get Group Info Failed");
        }
        return Optional.ofNullable(config);
    }

    /**
     * GO下线
     *
     * @param listener 表示回调
     */
    public final void removeGroup(WifiP2pManager.ActionListener listener, boolean isStb) {
        // The isStb path holds the class lock, so it cannot overlap ensureGcMethodsLoaded or
        // another such removal, and it checks the lookup even though it then calls the standard
        // WifiP2pManager.removeGroup. It uses the singleton's manager together with this object's
        // channel. The other path hands a null bssid to removeSharelinkGroup.
        if (isStb) {
            synchronized (WifiP2pHandoffManager.class) {
                if (!ensureGcMethodsLoaded()) {
                    Log.e("HandoffP2pMgr", "GO remove but wifi p2p module don't working.");
                    return;
                }
                LogUtils.checkModuleLoggable("HandoffP2pMgr");
                instance.manager.removeGroup(channel, listener);
                LogUtils.checkModuleLoggable("HandoffP2pMgr");
            }
        } else {
            removeSharelinkGroup(channel, null, listener);
        }
    }

    @Override
    public final void onChannelDisconnected() {
        LogUtils.checkModuleLoggable("HandoffP2pMgr");
        // Replaces the lost channel with a new one on the main looper and registers this object
        // again, so later calls that read channel use the new one.
        this.channel = manager.initialize(context, context.getMainLooper(), this);
    }
}
