package com.huawei.pcassistant.common.util.radar;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 数据脱敏
 *
 */

public final class DataMaskUtil
{
    /**
     * Each octet is 0 to 255 without leading zeros, or a literal *, so addresses that are already
     * masked still match.
     */
    public static final Pattern IPV4_PATTERN = Pattern
            .compile("^((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])\\.){3}"
                    + "(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])$");

    /**
     * mask the last byte of an ip address
     * @param ipv4 ipv4 address
     * @return masked ip address
     */
    public static String maskIpv4(String ipv4)
    {
        if (ipv4 == null)
        {
            return "unknown";
        }
        boolean matchs = IPV4_PATTERN.matcher(ipv4).matches();
        if (!matchs)
        {
            return  "unknown";
        }
        return ipv4.substring(0, ipv4.lastIndexOf(".")) + ".***";
    }

    /**
     * 中间遮蔽策略，前5后5
     *
     * @param content  mask content
     * @return mask context
     */
    public static String maskMiddle(String content)
    {
        // Keeps five characters at each end: "ABCDEFGHIJKL" becomes "ABCDE**HIJKL". At exactly ten
        // characters, all ten are kept around the stars.
        if (TextUtils.isEmpty(content) || content.length() < 10)
        {
            return "unknown";
        }
        return content.substring(0, 5) + "**" + content.substring(content.length() - 5);
    }

    /**
     * mask the 4th and 5th byte of a mac address
     * @param mac mac address
     * @return masked mac address
     */
    public static String maskMacAddress(String mac)
    {
        // Only the length is checked, not the separators. For "AA:BB:CC:DD:EE:FF", indexes 9, 10,
        // 12 and 13 give "AA:BB:CC:**:**:FF". Other input gives "unknow".
        if (TextUtils.isEmpty(mac) || mac.length() != 17)
        {
            return "unknow";
        }
        //need mask 4th and 5th byte
        int[] maskBitMap = {9,10,12,13};
        char[] charArray = mac.toCharArray();
        for (int i = 0; i< maskBitMap.length; ++i)
        {
            charArray[maskBitMap[i]] = '*';
        }
        return String.valueOf(charArray);
    }
}
