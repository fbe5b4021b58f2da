/*
 * Picks the Wi-Fi P2P operating frequency and returns it as a decimal MHz string, or "-1".
 * getRecommendFrequency first tries a recommended channel when isDbac is set. It then falls back,
 * in order, to the local Wi-Fi connection, the chip type, the country code, the prefer5G flag,
 * device 5 GHz support and the peer data in remoteChannel and remoteChannels. Every 2.4 GHz
 * fallback goes through choose2gP2pFrequency. Callers set prefer5G and the remote fields before
 * calling; context is read from the application when the object is built.
 */
package app.callback;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import app.handoff2.TextHelper;

import com.huawei.android.net.wifi.WifiManagerCommonEx;
import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.pcassistant.common.OneHopApplication;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import util.LogUtils;
import util.WifiP2pHandoffManager;

/**
 * Wi-Fi P2P 频率协商
 */
public final class ChannelNegotiator {
    private static final String TAG = "onehop-ChannelNegotiation";
    /**
     * The intersection step takes the last of these that both sides support, so channels later in
     * this array win; with 157 and 149 both common, 149 is chosen.
     */
    public static final int[] FIVE_G_CHANNELS = { 161, 157, 153, 149 };

    public boolean prefer5G;
    /**
     * Defaults to 0, which is in neither the 2.4 GHz nor the 5 GHz range, so it counts as no
     * remote channel.
     */
    public int remoteChannel;

    /**
     * The peer's supported channels; an empty array skips the intersection step.
     */
    public int[] remoteChannels = new int[0];

    public Context context = OneHopApplication.themeContext;

    /**
     * Returns the frequency of the first valid 2.4 GHz channel, checking sinkChannel before
     * sourceChannel, and otherwise "2437", which getFrequencyFromChannel gives for channel 6.
     * Example: sink 36 is 5 GHz and skipped, and source 11 gives (11-1)*5+2412 = "2462". The
     * result is never empty.
     */
    public final Optional<String> choose2gP2pFrequency(int sinkChannel, int sourceChannel) {
        if (sinkChannel != -1 && WifiUtils.is2gChannel(sinkChannel)) {
            Log.i(TAG, "choose2gP2pFrequency, sinkChannel:" + sinkChannel);
            return Optional.ofNullable(Integer.toString(WifiUtils.getFrequencyFromChannel(sinkChannel)));
        }
        if (sourceChannel != -1 && WifiUtils.is2gChannel(sourceChannel)) {
            Log.i(TAG, "choose2gP2pFrequency, sourceChannel:" + sourceChannel);
            return Optional.ofNullable(Integer.toString(WifiUtils.getFrequencyFromChannel(sourceChannel)));
        }
        Log.i(TAG, "choose2gP2pFrequency, channel:2437");
        return  Optional.ofNullable("2437");
    }

    public final String getRecommendFrequency(boolean isDbac) {
        // -1 marks "no usable channel" throughout this method.
        int channel = -1;
        if (isDbac) {
            channel = WifiP2pHandoffManager.queryRecommendChannel(context);
            // A recommended channel outside both bands is dropped, and the method falls back to
            // the connection-based choice.
            if (WifiUtils.is5gChannel(channel) || WifiUtils.is2gChannel(channel)) {
                TextHelper.logInfoStringInt("get recommend channel:", channel, TAG);
            } else {
                Log.i(TAG, "getDbacP2pRecommendFrequency invalid channel");
                channel = -1;
            }
        }
        Optional<String> result = Optional.empty();
        if (channel != -1) {
            result = Optional.ofNullable(Integer.toString(WifiUtils.getFrequencyFromChannel(channel)));
        } else {
            // -1 when Wi-Fi is not connected, and also when the connected frequency maps to no
            // channel.
            int connectedChannel = WifiUtils.isWifiConnected(context)
                    ? WifiUtils.getChannelFromFrequency(WifiUtils.getWifiFrequency(context)) : -1;
            String preferFreq = "";
            String subChipType = SystemPropertiesEx.get("ro.connectivity.sub_chiptype", "");
            LogUtils.logInfo(WifiUtils.TAG, "isConnectivityChip: chipType " + subChipType);
            // On this chip type, a 2.4 GHz station connection leaves the result empty, and it
            // becomes "-1" at the end.
            if (subChipType.contains("hi1102") && WifiUtils.is2gChannel(connectedChannel)) {
                Log.i(TAG, "current device connect 2G wifi");
                result = Optional.empty();
            } else {
                // 通过反射读取国家码，判断是否为日本
                boolean isCountryJp;
                WifiManager countryWifiManager = WifiUtils.getWifiManager(context);
                if (countryWifiManager == null) {
                    Log.e(WifiUtils.TAG, "isCountryJp :wifiManager is null");
                    isCountryJp = false;
                } else {
                    try {
                        Object countryCode = WifiManager.class.getDeclaredMethod("getCountryCode")
                                .invoke(countryWifiManager);
                        // Any reflection failure below counts as not JP.
                        isCountryJp = countryCode instanceof String && "JP".equals(countryCode);
                    } catch (NoSuchMethodException | SecurityException | IllegalAccessException
                            | InvocationTargetException | IllegalArgumentException e) {
                        Log.e(WifiUtils.TAG, "Exception occurred when isCountryJp.");
                        isCountryJp = false;
                    }
                }
                if (isCountryJp) {
                    // For JP only a 2.4 GHz frequency is chosen, whatever prefer5G says.
                    result = choose2gP2pFrequency(connectedChannel, remoteChannel);
                } else if (prefer5G) {
                    boolean isSupport5g = false;
                    WifiManager wifiManager = WifiUtils.getWifiManager(context);
                    if (wifiManager == null) {
                        Log.e(WifiUtils.TAG, "isCountryJp :wifiManager is null");
                    } else {
                        isSupport5g = wifiManager.is5GHzBandSupported();
                    }
                    if (isSupport5g) {
                        int[] channelList5g = WifiManagerCommonEx.getChannelListFor5G();
                        // The local and then the remote 5 GHz channel is used only if the device's
                        // 5 GHz list contains it; getFrequencyIfInList returns null otherwise, and
                        // TextUtils.isEmpty rejects that.
                        String localFreq;
                        String remoteFreq;
                        // 关联双方优先使用关联方上一个使用的5GHZ信道
                        if (WifiUtils.is5gChannel(connectedChannel)
                                && !TextUtils.isEmpty(localFreq = WifiUtils.getFrequencyIfInList(connectedChannel, channelList5g))
                                && !localFreq.equals("-1")) {
                            Log.i(TAG, "choose5GFreq: local freq: " + localFreq);
                            result = Optional.ofNullable(localFreq);
                        } else if (WifiUtils.is5gChannel(remoteChannel)
                                && !TextUtils.isEmpty(remoteFreq = WifiUtils.getFrequencyIfInList(remoteChannel, channelList5g))
                                && !remoteFreq.equals("-1")) {
                            Log.i(TAG, "choose5GFreq: remote freq: " + remoteFreq);
                            result = Optional.ofNullable(remoteFreq);
                        } else {
                            if (remoteChannels != null && remoteChannels.length > 0 && FIVE_G_CHANNELS != null &&
                                    channelList5g != null) {
                                List<Integer> remoteList = new ArrayList<>();
                                for (int remoteChannel : remoteChannels) {
                                    remoteList.add(remoteChannel);
                                }
                                List<Integer> localList = new ArrayList<>();
                                for (int localChannel : channelList5g) {
                                    localList.add(localChannel);
                                }
                                List<Integer> basic5gList = new ArrayList<>();
                                for (int basicChannel : FIVE_G_CHANNELS) {
                                    basic5gList.add(basicChannel);
                                }
                                // localList shrinks to the channels both sides support, kept in
                                // local order. basic5gList then keeps only the preferred channels
                                // in that set, still in FIVE_G_CHANNELS order.
                                localList.retainAll(remoteList);
                                basic5gList.retainAll(localList);
                                // Despite its name this holds a frequency in MHz, not a channel.
                                int preferredChannel = -1;
                                if (!basic5gList.isEmpty()) {
                                    // With common channels 157 and 149, the last entry is 149,
                                    // which gives (149-34)*5+5170 = 5745.
                                    preferredChannel = WifiUtils.getFrequencyFromChannel(basic5gList.get(basic5gList.size() - 1));
                                } else if (!localList.isEmpty()) {
                                    // With no preferred channel in common, the last common channel
                                    // in the device's own list order is used.
                                    preferredChannel = WifiUtils.getFrequencyFromChannel(localList.get(localList.size() - 1));
                                } else {
                                    LogUtils.checkModuleLoggable(WifiUtils.TAG);
                                }
                                if (preferredChannel != -1) {
                                    preferFreq = String.valueOf(preferredChannel);
                                }
                            }
                            // preferFreq stays empty when there is no common channel, and the
                            // choice then falls back to 2.4 GHz.
                            if (TextUtils.isEmpty(preferFreq) || preferFreq.equals("-1")) {
                                result = choose2gP2pFrequency(connectedChannel, remoteChannel);
                            } else {
                                Log.i(TAG, "choose5GFreq in list, preferredFreq: " + preferFreq);
                                result = Optional.of(preferFreq);
                            }
                        }
                    } else {
                        result = choose2gP2pFrequency(connectedChannel, remoteChannel);
                    }
                } else {
                    result = choose2gP2pFrequency(connectedChannel, remoteChannel);
                }
            }
        }
        // Only the chip-type branch leaves result empty; every other path stores a frequency
        // string.
        return result.orElse("-1");
    }
}
