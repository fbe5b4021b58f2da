/*
 * Decides whether this device and a peer can set up a link while each stays on its own Wi-Fi
 * network, by comparing address strings that have passed through CollaborationUtils.hashSha256.
 * isSupportCoexistHotspotBoth collects the local values: getArpDeviceIps gives neighbour IPs read
 * from /proc/net/arp, and getLocalIpAddress gives the active network's IPv4 address. It packs
 * these with the peer's values into a DeviceNetWorkInfo and hands that to isSatisfyCoexistHotspot.
 * The comparison is a substring test on the bracketed list text that getArpDeviceIps builds, so
 * both sides must produce their values the same way. The getProtocolTypes methods pick request
 * type lists from the same coexistence flag.
 */
package handoff4;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.pcassistant.collaboration.util.CollaborationUtils;
import com.huawei.pcassistant.common.OneHopApplication;
import com.huawei.pcassistant.service.sink.SinkLogHelper;

import app.callback.WifiUtils;
import app.handoff2.TextHelper;
import util.HandoffRadioUtil;
import util.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * ipv4地址，get ip
 */
public final class Ipv4Util {
    private static final String TAG = "handoff-IPv4Util";


    /**
     * 判断双方是否能在两个wifi下建链
     *
     * @param peerEncryptIpAddress        对方ip
     * @param peerConnectHotspotDeviceEncryptIp 对方手机当前已连接WiFi热点设备的ip
     * @param isSupportCoexistHotspotAbility 对方是否支持双wifi建链
     * @return boolean 是否支持双wifi建链
     */
    public static boolean isSupportCoexistHotspotBoth(String peerEncryptIpAddress, String peerConnectHotspotDeviceEncryptIp,
            boolean isSupportCoexistHotspotAbility) {
        TextHelper.logDebugBuilderBoolean(new StringBuilder().append("isSupportCoexistHotspotBoth:peerEncryptIpAddress:")
            .append(peerEncryptIpAddress).append(", peerConnectHotspotDeviceEncryptIp:")
            .append(peerConnectHotspotDeviceEncryptIp).append(", isSupportCoexistHotspotAbility:"),
            isSupportCoexistHotspotAbility, TAG);
        if (!isSupportCoexistHotspotAbility) {
            // 对端不支持双建链，则不满足
            return false;
        }

        // 自己已连接WiFi热点设备ip
        String selfConnectHotspotDeviceIp = getArpDeviceIps();

        // 自己ip
        String selfEncryptIp = getLocalIpAddress(OneHopApplication.themeContext);

        // Argument order matters: peer IP, peer's neighbour list, own IP, own neighbour list. This
        // matches the constructor's field order, which isSatisfyCoexistHotspot later reads by
        // field name.
        DeviceNetWorkInfo deviceNetWorkInfo = new DeviceNetWorkInfo(peerEncryptIpAddress, peerConnectHotspotDeviceEncryptIp,
            selfEncryptIp, selfConnectHotspotDeviceIp);
        LogUtils.logInfo(TAG, "deviceNetWorkInfo:" + deviceNetWorkInfo);

        // 判断是否满足双wifi共存
        boolean isSatisfyDoubleHotspot = isSatisfyCoexistHotspot(OneHopApplication.themeContext, deviceNetWorkInfo);

        SinkLogHelper.logStringAndFlag("isSupportCoexistHotspotBoth:", isSatisfyDoubleHotspot, TAG);

        return isSatisfyDoubleHotspot;
    }

    /**
     * 获取本端的请求ipv4PortArray
     *
     * @param canP2pCoexistHotspot 双wifi共存能力
     * @return int[] 服务请求的端口信息
     */
    public static int[] getProtocolTypesV4(boolean canP2pCoexistHotspot) {
        // A new array is built on each call, so a caller can change it without affecting others.
        // With coexistence the list holds 3, 1 and 2 in that order; otherwise it holds 3 alone.
        if (canP2pCoexistHotspot) {
            return new int[] {3, 1, 2};
        } else {
            return new int[] {3};
        }
    }

    /**
     * 获取本端的请求ipv6PortArray
     *
     * @param canP2pCoexistHotspot 是否双wifi共存
     * @return int[] 数组信息
     */
    public static int[] getProtocolTypesV6(boolean canP2pCoexistHotspot) {
        // Same pattern as the IPv4 list but with 6 leading. Unlike the IPv4 case, the
        // non-coexistence list here keeps 3 as a second entry.
        if (canP2pCoexistHotspot) {
            return new int[] {6, 1, 2};
        } else {
            return new int[] {6, 3};
        }
    }

    /**
     * 判断本端设备是否满足双wifi共存
     *
     * @param context              context
     * @param deviceNetWorkInfo    deviceNetWorkInfo
     * @return boolean 双wifi共存
     */
    private static boolean isSatisfyCoexistHotspot(Context context, DeviceNetWorkInfo deviceNetWorkInfo) {
        boolean isSatisfyCoexistHotspot = false;
        String deviceEncryptIpAddress = deviceNetWorkInfo.encryptIpAddress;
        String peerConnectHotspotDeviceEncryptIp = deviceNetWorkInfo.peerDeviceHotspotEncryptIp;
        // With Wi-Fi on, the peer's neighbour list must mention this device's own IP value. With
        // Wi-Fi off, this device's own neighbour list must mention the peer's IP value instead.
        // Each state checks only one direction, and a null or empty input leaves the result false.
        if (HandoffRadioUtil.isWifiEnabled(context)) {
            // 连着wifi，都满足在wifi局域网则为双wifi共存
            if (!TextUtils.isEmpty(peerConnectHotspotDeviceEncryptIp) && !TextUtils.isEmpty(deviceEncryptIpAddress)) {
                // contains is a plain substring test on the list text, so a peer list "[h1, h2]"
                // with own value "h2" gives true.
                isSatisfyCoexistHotspot = peerConnectHotspotDeviceEncryptIp.contains(deviceEncryptIpAddress);
            }
        } else {
            String selfConnectHotspotDeviceEncryptIp = deviceNetWorkInfo.hotspotEncryptIp;
            String peerDeviceEncryptIpAddress = deviceNetWorkInfo.peerDeviceEncryptIpAddress;
            // 未连接wifi，自己已连接设备包含有对端，对端有连接自己才判断双wifi共存
            boolean isSatisfySelfContainsPeerConnect = !HandoffRadioUtil.isWifiEnabled(context)
                    && !TextUtils.isEmpty(peerDeviceEncryptIpAddress) && !TextUtils.isEmpty(selfConnectHotspotDeviceEncryptIp)
                    && selfConnectHotspotDeviceEncryptIp.contains(peerDeviceEncryptIpAddress);
            // Example: an own neighbour list "[p1, p9]" with peer value "p9" gives true.
            isSatisfyCoexistHotspot = isSatisfySelfContainsPeerConnect;
        }
        return isSatisfyCoexistHotspot;
    }

    /**
     * 获取已经连接上热点设备的IP地址
     *
     * @return 所有已经连接当前热点设备的IP
     */
    public static String getArpDeviceIps() {
        // TreeSet drops duplicate entries and keeps the rest sorted, so the same neighbours always
        // give the same output string.
        TreeSet<String> deviceIps = new TreeSet<>();
        BufferedReader br = null;
        InputStreamReader inputStreamReader = null;
        // Read once before the loop. When Wi-Fi is on, only addresses ending in ".1" are kept.
        final boolean isWifiRouter = WifiUtils.isWifiEnabled(OneHopApplication.themeContext);
        try {
            final File file = new File("/proc/net/arp");
            inputStreamReader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            br = new BufferedReader(inputStreamReader);
            String line;
            while ((line = br.readLine()) != null) {
                String[] lines = line.split(" +");
                // The header row of /proc/net/arp splits into "IP", "address", "HW", "type", so
                // its fourth token is "type" and the row is skipped. Data rows start with the
                // neighbour IP.
                if (lines.length >= 3 && !"type".equalsIgnoreCase(lines[3])) {
                    final String ip = lines[0];
                    if (isWifiRouter && !ip.endsWith(".1")) {
                        continue;
                    }
                    deviceIps.add(CollaborationUtils.hashSha256(ip));
                }
            }
        } catch (IOException e) {
            // A read failure is only logged; whatever was collected before it is still returned.
            Log.e(TAG, "get connected devices ips fail, error message:" + e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, TextHelper.appendExceptionMessage(e, TextHelper.startBuilder("br close fail, message:")));
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    Log.e(TAG, TextHelper.appendExceptionMessage(e,
                        TextHelper.startBuilder("inputStreamReader close fail, message:")));
                }
            }
        }
        // An empty set gives "" rather than "[]", so TextUtils.isEmpty in isSatisfyCoexistHotspot
        // treats having no neighbours as missing data. Otherwise the result looks like "[a, b]".
        return deviceIps.isEmpty() ? "" : Arrays.toString(deviceIps.toArray());
    }

    /**
     * Returns the first non-loopback IPv4 address among the active network's link addresses,
     * passed through CollaborationUtils.hashSha256. It returns "" when the link properties are
     * null or no such address exists, and IPv6 addresses are skipped.
     */
    public static String getLocalIpAddress(Context context) {
        ConnectivityManager localManager = context.getSystemService(ConnectivityManager.class);
        Network network = localManager.getActiveNetwork();
        LinkProperties linkProperties = localManager.getLinkProperties(network);
        if (linkProperties != null) {
            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                InetAddress inetAddress = linkAddress.getAddress();
                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                    return CollaborationUtils.hashSha256(inetAddress.getHostAddress());
                }
            }
        } else {
            Log.e(TAG, "failed to get device IP address, linkProperties is null.");
        }
        return "";
    }

    /**
     * Carries the four values that isSatisfyCoexistHotspot compares: the peer's IP and neighbour
     * list, and this device's IP and neighbour list. The fields are public and can be reassigned.
     */
    public static final class DeviceNetWorkInfo {
        public String peerDeviceEncryptIpAddress;

        public String peerDeviceHotspotEncryptIp;

        public String encryptIpAddress;

        public String hotspotEncryptIp;

        public DeviceNetWorkInfo(String peerDeviceEncryptIpAddress, String peerDeviceHotspotEncryptIp,
                String encryptIpAddress, String hotspotEncryptIp) {
            this.peerDeviceEncryptIpAddress = peerDeviceEncryptIpAddress;
            this.peerDeviceHotspotEncryptIp = peerDeviceHotspotEncryptIp;
            this.encryptIpAddress = encryptIpAddress;
            this.hotspotEncryptIp = hotspotEncryptIp;
        }

        @Override
        public String toString() {
            // Prints all four fields; isSupportCoexistHotspotBoth logs this before the comparison.
            return "DeviceNetWorkInfo{" +
                "peerDeviceEncryptIpAddress='" + peerDeviceEncryptIpAddress + '\'' +
                ", peerDeviceHotspotEncryptIp='" + peerDeviceHotspotEncryptIp + '\'' +
                ", encryptIpAddress='" + encryptIpAddress + '\'' +
                ", hotspotEncryptIp='" + hotspotEncryptIp + '\'' +
                '}';
        }
    }
}
