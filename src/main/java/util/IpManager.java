/*
 * Hands out addresses from one shared pool built on a common prefix. resetIpPool sets the prefix
 * through setIpPrefix and refills the queue with prefix+2 through prefix+100, skipping the
 * caller's own address. pollIp then removes from the front, so each address is given out once
 * until the next reset. Both methods synchronize on the class, but ipQueue and ipPrefix are public
 * static fields. getGatewayIp works independently of the pool.
 */
package util;

import android.util.Log;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * IP地址管理器
 */
public final class IpManager {

    public static LinkedList<String> ipQueue = new LinkedList<String>();
    public static String ipPrefix = null;

    /**
     * 获取ip地址，获取完认为被占用，下次不再使用
     *
     * @return ip地址
     */
    public static synchronized String pollIp() {
        // An empty queue makes removeFirst throw, and the caller receives "".
        String ip = "";
        try {
            int size = ipQueue.size();
            ip = ipQueue.removeFirst();
        } catch (NoSuchElementException exception) {
            Log.e("Handoff IpManager", "getIp fail");
        }
        return ip;
    }

    /**
     * 获取网关地址
     *
     * @param ipAddress ip地址
     * @return 网关地址
     */
    public static String getGatewayIp(String ipAddress) {
        boolean isValidateIp = false;
        if (ipAddress != null) {
            // Each dotted part must be 0 to 255. Input that does not match yields "", and a match
            // a.b.c.d becomes a.b.c.1.
            Pattern pattern =
                    Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
            isValidateIp = pattern.matcher(ipAddress).matches();
        }

        if (!isValidateIp) {
            return "";
        }

        StringBuilder gateway = new StringBuilder();
        String[] splits = ipAddress.trim().split("\\.");
        if (splits.length > 1) {
            int i = 0;
            gateway.append(splits[i]);
            i++;

            while (i < splits.length - 1) {
                gateway.append(".");
                gateway.append(splits[i]);
                i++;
            }
        }
        return gateway.append(".").toString() + "1";
    }

    /**
     * 重置ip地址池
     *
     * @param ipAddress 用于计算前缀且不放入地址池的ip地址
     */
    public static synchronized void resetIpPool(String ipAddress) {
        int id;
        // The prefix must be set before the loop, because every pool entry is built from it. A
        // null address leaves the previous prefix in place.
        setIpPrefix(ipAddress);

        ipQueue.clear();

        // Fills in 99 candidates, or 98 when the caller's address falls in range. Suffix .1 is
        // never added, which keeps the address getGatewayIp returns out of the pool.
        for (id = 2; id <= 100; id++) {
            String newIp = ipPrefix + id;
            if (newIp.equals(ipAddress)) {
                Log.w("Handoff IpManager", "same as head ip.");
                continue;
            }
            ipQueue.add(ipPrefix + id);
        }
    }

    /**
     * 根据ip地址设置地址前缀（去掉最后一段）
     *
     * @param ipAddress ip地址
     */
    public static void setIpPrefix(String ipAddress) {
        if (ipAddress != null) {
            StringBuilder gateway = new StringBuilder();
            String[] splits = ipAddress.trim().split("\\.");

            if (splits.length > 1) {
                int i = 0;
                gateway.append(splits[i]);
                i++;

                while (i < splits.length - 1) {
                    gateway.append(".");
                    gateway.append(splits[i]);
                    i++;
                }
            }
            // Drops the last part and keeps the dot, so a.b.c.d gives "a.b.c.". Input with no dot
            // leaves just ".".
            gateway.append(".");
            ipPrefix = gateway.toString();
        }
    }
}
