/*
 * Static helpers that convert between Wi-Fi channel numbers and center frequencies in MHz, and
 * read the station connection through WifiManager. A lookup that cannot reach a WifiManager or
 * WifiInfo logs an error and returns -1, false or null instead of throwing. Channel load is read
 * through reflection and is -1 when that read fails.
 */
package app.callback;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.handoff2.TextHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import util.LogUtils;

public final class WifiUtils {
  public static final String TAG =
          TextHelper.appendSimpleName(
                  WifiUtils.class, TextHelper.startBuilder("Onehop - "));


  /**
   * 2.4 GHz channels step 5 MHz up from 2412, so 6 gives 2437. 5 GHz channels step 5 MHz up from
   * 5170 at channel 34, so 149 gives 5745. Channel 14 and anything else give -1.
   */
  public static int getFrequencyFromChannel(int channel) {
    if (channel >= 1 && channel <= 13) {
      return (channel - 1) * 5 + 2412;
    }
    if (channel >= 34 && channel <= 165) {
      return (channel - 34) * 5 + 5170;
    }
    return -1;
  }

  /**
   * Returns the frequency as a string only when the channel is in channelList, and null otherwise;
   * a listed channel outside both ranges gives "-1".
   */
  public static String getFrequencyIfInList(int channel, int[] channelList) {
    for (int channelIt : channelList) {
      if (channelIt == channel) {
        return Integer.toString(getFrequencyFromChannel(channel));
      }
    }
    return null;
  }

  public static boolean is2gChannel(int channel) {
    return channel >= 1 && channel <= 13;
  }

  public static boolean is5gChannel(int channel) {
    return channel >= 34 && channel <= 165;
  }

  /**
   * The reverse of getFrequencyFromChannel, using integer division, so off-grid values round down:
   * 2419 gives 2 and 5745 gives 149. Unlike the forward direction, 2484 maps to channel 14.
   * Anything else, including -1, gives -1.
   */
  public static int getChannelFromFrequency(int frequency) {
    if (frequency >= 2412 && frequency <= 2472) {
      return (frequency - 2412) / 5 + 1; // (x - 1) * 5 + 2412;
    } else if (frequency == 2484) {
      // Special case for channel 14
      return 14;
    }
    if (frequency >= 5170 && frequency <= 5825) {
      return (frequency - 5170) / 5 + 34; // (x - 34) * 5 + 5170;
    }
    return -1;
  }

    public static WifiInfo getConnectionInfo(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null) {
            Log.e(TAG, "getConnectionInfoOverWifiManager :wifiManager is null");
            return  null;
        }
        return  wifiManager.getConnectionInfo();
    }

    /**
     * -1 when not connected, or when the frequency maps to no channel.
     */
    public static int getWifiChannel(Context context) {
        return isWifiConnected(context) ?
                WifiUtils.getChannelFromFrequency(WifiUtils.getWifiFrequency(context)) : -1;
    }

    /**
     * -1 when no WifiInfo is available; otherwise the frequency WifiInfo reports.
     */
    public static int getWifiFrequency(Context context) {
        int frequency = -1;
        WifiInfo wifiInfo = WifiUtils.getConnectionInfo(context);
        if (wifiInfo == null) {
            Log.e(TAG, "getWifiConnectionFreq : wifiInfo is null");
            return frequency;
        }
        frequency = wifiInfo.getFrequency();
        return frequency;
    }

    /**
     * null when context is null or the service is missing or not a WifiManager.
     */
    public static WifiManager getWifiManager(Context context) {
        if (context == null) {
            Log.e(TAG, "getWifiManager context is null ! ");
            return null;
        }
        Object object = context.getSystemService(Context.WIFI_SERVICE);
        if (object == null || !(object instanceof WifiManager)) {
            return null;
        }
        return (WifiManager) object;
    }

    /**
     * Connected means the supplicant has reached COMPLETED and, when DHCP info exists, the IP
     * address is nonzero; with no DHCP info, the supplicant state decides alone.
     */
    public static boolean isWifiConnected(Context context) {
        boolean isWifiConnected = false;
        if (context == null) {
            Log.e(TAG, "context is null ! ");
            return isWifiConnected;
        }
        Object object = context.getSystemService(Context.WIFI_SERVICE);
        if (object == null || !(object instanceof WifiManager)) {
            Log.e(TAG, "getIsWifiConnected : wifiManager is null");
            return isWifiConnected;
        }
        WifiManager wifiManager = (WifiManager) object;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            Log.e(TAG, "getIsWifiConnected : wifiInfo is null ! ");
            return isWifiConnected;
        }
        LogUtils.logInfo(TAG, "wifiInfo getSupplicantState = " + wifiInfo.getSupplicantState());
        isWifiConnected = SupplicantState.COMPLETED == wifiInfo.getSupplicantState();
        // A zero DHCP address overrides a COMPLETED supplicant state, so the result is not
        // connected.
        if (wifiManager.getDhcpInfo() != null && wifiManager.getDhcpInfo().ipAddress == 0) {
            isWifiConnected = false;
            LogUtils.logInfo(TAG, "wifiManager dhcp ipAddress is zero");
        }
        return isWifiConnected;
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null) {
            Log.e(TAG, "isWifiEnabled :wifiManager is null");
            return false;
        }
        return wifiManager.isWifiEnabled();
    }

    /**
     * Returns -1 when the method is missing, cannot be accessed or throws, or when it returns
     * something other than an Integer.
     */
    public static int getChannelLoad(WifiInfo wifiInfo) {
        int channelLoad = -1;
        try {
            Method wifiChloadMethod = WifiInfo.class.getDeclaredMethod("getChload");
            // Lets the declared method be invoked even if it is not public.
            wifiChloadMethod.setAccessible(true);
            Object result = wifiChloadMethod.invoke(wifiInfo);
            LogUtils.logInfo(TAG, "getWifiP2PLinkInfo getChload: " + result);
            if (result instanceof Integer) {
                channelLoad = (int) result;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "wifiInfoChload failed.");
        }
        return channelLoad;
    }
}
