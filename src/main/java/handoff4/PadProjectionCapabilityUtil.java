/*
 * Looks up configuration values from multiscreen_capability_config.xml, which it finds through
 * ParsingXmlPropertyUtil.openConfigParser, using the capability block whose first attribute is
 * "pad_capability". The first call parses the file under the class lock and stores each configure
 * element's first attribute and text in capabilityMap. It stops once that block closes, and later
 * calls read only the map. Lookups return the text "-1" for anything absent, and getCapabilityInt
 * turns absent or non-numeric values into the caller's default.
 */
package handoff4;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Optional;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import util.LogUtils;

/**
 *  提供PAD和车机投屏相关的能力配置项查询
 */
public final class PadProjectionCapabilityUtil {
    private static final String FILE_PATH = "multiscreen_capability_config.xml";

    private static final String TAG = "Handoff-PadProjectionCapbilityUtil";

    private static final String ATTRIBUTE_NAME_FOR_PAD = "pad_capability";

    private static final String TAG_VALUE = "capability";

    private static final String TAG_NAME_VALUE = "configure";

    /**
     * Null until a parse starts. Once set it is never rebuilt, so it keeps whatever the first
     * parse stored.
     */
    public static HashMap<String, String> capabilityMap;

    public static boolean padCapabilityFound = false;

    /**
     * 用于获取投屏相关配置项值
     *
     * @param name 配置项名称
     * @return String 配置项值
     */
    public static String getCapabilityValue(String name) {
        synchronized (PadProjectionCapabilityUtil.class) {
            if (capabilityMap != null) {
                return getValueFromMap(name);
            }

            Optional<XmlPullParser> optionalParser = ParsingXmlPropertyUtil.openConfigParser(FILE_PATH);
            if (!optionalParser.isPresent()) {
                Log.e(TAG, "projection switch limit list is null");
                // The map is still null here, so this returns "-1" and the next call tries to open
                // the file again.
                return getValueFromMap(name);
            }
            XmlPullParser parser = optionalParser.get();
            padCapabilityFound = false;
            try {
                // Assigned before parsing, so an exception part way through leaves a partial map
                // that later calls keep using.
                capabilityMap = new HashMap<String, String>();
                int event = parser.getEventType();
                // Carries the first attribute of the latest capability element across events,
                // which tells configure elements which block they sit in.
                String tagValue = null;
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            LogUtils.logInfo(TAG, "Start projection switch limit list");
                            break;
                        case XmlPullParser.START_TAG:
                            tagValue = parseCapabilityTag(parser, tagValue, parser.getName());
                            break;
                        case XmlPullParser.END_TAG:
                            // Returns at the end of the first pad block that stored at least one
                            // entry. A pad block with no configure children does not stop the
                            // loop.
                            if (TAG_VALUE.equals(parser.getName()) && padCapabilityFound) {
                                return getValueFromMap(name);
                            }
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
                LogUtils.logInfo(TAG, "End parse projection switch limit list");
            } catch (XmlPullParserException xmlEx) {
                Log.e(TAG, "XmlPullParserException");
            } catch (NumberFormatException numberEx) {
                Log.e(TAG, "Invalid configuration value input.");
            } catch (IOException ex) {
                Log.e(TAG, "get IOException");
            }

            return getValueFromMap(name);
        }
    }

    /**
     * 用于获取int型的投屏相关配置项值
     *
     * @param name   配置项名称
     * @param defVal 默认值
     * @return int 配置值 如果没有找到则返回默认值
     */
    public static int getCapabilityInt(String name, int defVal) {
        String value = getCapabilityValue(name);
        synchronized (PadProjectionCapabilityUtil.class) {
            // Needed because getValueFromMap returns "-1" for a missing key. For example, with
            // defVal 5 a missing key gives 5, not -1.
            if (capabilityMap == null || !capabilityMap.containsKey(name)) {
                return defVal;
            }
        }
        int result = defVal;
        try {
            // A missing key or an unread file yields defVal, as does a non-numeric value.
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.e(TAG, "config value is not number");
            result = defVal;
        }
        return result;
    }

    /**
     * Example: <capability name="pad_capability"> sets the result to "pad_capability", and a
     * following <configure name="k">3</configure> then stores k -> "3". Attributes are taken by
     * position 0, whatever their names. nextText leaves the parser on the configure end tag, and
     * the caller's loop moves on from there.
     */
    public static String parseCapabilityTag(XmlPullParser parser, String tagValue, String tagName)
            throws IOException, XmlPullParserException {
        String result = tagValue;
        if (TAG_VALUE.equals(tagName)) {
            result = parser.getAttributeValue(0);
        }
        if (ATTRIBUTE_NAME_FOR_PAD.equals(tagValue) && TAG_NAME_VALUE.equals(tagName)) {
            padCapabilityFound = true;
            String key = parser.getAttributeValue(0);
            String value = parser.nextText();
            capabilityMap.put(key, value);
        }
        return result;
    }

    /**
     * Gives "-1" both for a missing key and for an empty or unloaded map, so callers cannot tell a
     * stored "-1" from an absent one.
     */
    private static String getValueFromMap(String name) {
        if (capabilityMap == null || capabilityMap.size() == 0) {
            // map没有任何数据，属于异常场景，此处赋默认值
            return "-1";
        }
        return capabilityMap.getOrDefault(name, "-1");
    }
}
