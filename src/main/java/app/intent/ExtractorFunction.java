/*
 * A single Function whose behaviour is fixed by the integer kind given at construction: apply
 * switches on that kind, casts its input to the type the branch expects, and returns a derived
 * value. Branches read Gson elements, Intent actions and device-info fields, map a hex device type
 * to a small category code, parse integers and group JSON, split paths, or ignore the input and
 * return a fresh empty collection. The public constants are shared preset instances, and the only
 * state is the immutable kind, so each instance can be reused freely.
 */
package app.intent;

import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.huawei.hwddmp.discover.DeviceType;
import com.huawei.pcassistant.contentshare.pictureshare.handoffcoauth.HandoffCoAuthSession;
import com.huawei.profile.profile.DeviceProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

import app.handoff.message3.HiChainGroupManager;
import handoff.HandoffConnectAdapter;
import util.LogUtils;

/**
 * Behaviour comes only from the number passed to the constructor, not from the constant's name;
 * for example DEVICE_TYPE_CODE is kind 5, the hex-to-category branch.
 */
public final class ExtractorFunction implements Function {
    public static final ExtractorFunction DEVICE_TYPE_CODE = new ExtractorFunction(5);
    public static final ExtractorFunction EMPTY_HASH_SET = new ExtractorFunction(14);
    public static final ExtractorFunction EMPTY_INTEGER_LIST = new ExtractorFunction(6);
    public static final ExtractorFunction EMPTY_TASK_LIST = new ExtractorFunction(2);
    public static final ExtractorFunction GROUP_INFO_PARSE = new ExtractorFunction(16);
    public static final ExtractorFunction INTENT_ACTION = new ExtractorFunction(1);
    public static final ExtractorFunction INTENT_ACTION_DEFAULT = new ExtractorFunction(22);
    public static final ExtractorFunction INTENT_ACTION_RAW = new ExtractorFunction(13);
    public static final ExtractorFunction JSON_ARRAY = new ExtractorFunction(0);
    public static final ExtractorFunction JSON_ARRAY_COPY = new ExtractorFunction(4);
    public static final ExtractorFunction JSON_SERVICES = new ExtractorFunction(3);
    public static final ExtractorFunction LAST_PATH_SEGMENT = new ExtractorFunction(21);
    public static final ExtractorFunction PARSE_INT = new ExtractorFunction(15);
    public static final ExtractorFunction PROFILE_CAPABILITIES = new ExtractorFunction(12);
    public static final ExtractorFunction DEVICE_ID = new ExtractorFunction(10);
    public static final ExtractorFunction CONNECT_TYPE = new ExtractorFunction(11);
    public static final ExtractorFunction DEVICE_TYPE = new ExtractorFunction(9);
    public static final ExtractorFunction SERVICE_TYPE = new ExtractorFunction(7);
    public static final ExtractorFunction DEV_NAME = new ExtractorFunction(8);
    public static final ExtractorFunction SESSION_MAP = new ExtractorFunction(17);
    public static final ExtractorFunction SESSION_MAP_CHAIN = new ExtractorFunction(18);
    public static final ExtractorFunction SESSION_MAP_TABLE = new ExtractorFunction(19);
    public static final ExtractorFunction SPLIT_PATH = new ExtractorFunction(20);
    /**
     * Kinds 0 to 21 have their own branches; any other value, such as the 22 used by
     * INTENT_ACTION_DEFAULT, falls to the default and returns the Intent action.
     */
    public final int kind;

    public ExtractorFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object object) {
        // The input must match the cast in the chosen branch, or apply throws ClassCastException.
        switch (kind) {
            case 0:
                // Gson's getAsJsonArray throws IllegalStateException when the element is not an
                // array; kind 4 behaves the same.
                return ((JsonElement) object).getAsJsonArray();

            case 1:
                return ((Intent) object).getAction();

            case 2:
                // A new list is built on every call, so no two results share storage; kinds 6 and
                // 14 do the same for a list and a set.
                return new ArrayList();

            case 3:
                // Gson returns null when the object has no "services" member.
                return ((JsonObject) object).get("services");

            case 4:
                return ((JsonElement) object).getAsJsonArray();

            case 5: {
                // The value stays -1 when the string does not resolve to a DeviceType or the type
                // is not listed below.
                int typeCode = -1;
                DeviceType deviceType = DeviceType.fromHexString((String) object);
                LogUtils.logInfo("OneHop-DeviceData", "getDeviceTypeBySyraTec, type:" + deviceType);
                if (deviceType == null) {
                    Log.e("OneHop-DeviceData", "getDeviceTypeBySyraTec, type null");
                } else {
                    // Laptops and desktops map to 1, pads to 2, TVs to 3, watches to 4 and
                    // speakers to 5; for example SMART_PAD gives 2.
                    switch (deviceType) {
                        case LAPTOP:
                        case DESKTOP_PC:
                        case THIRD_LAPTOP:
                            typeCode = 1;
                            break;
                        case SMART_PAD:
                        case THIRD_PAD:
                            typeCode = 2;
                            break;
                        case SMART_SPEAKER:
                        case THIRD_SPEAKERS:
                            typeCode = 5;
                            break;
                        case THIRD_TV:
                        case SMART_TV:
                            typeCode = 3;
                            break;
                        case SMART_WATCH:
                        case CHILDREN_WATCH:
                            typeCode = 4;
                            break;
                        default:
                            break;
                    }
                }
                // The int is boxed to an Integer because apply returns Object.
                return typeCode;
            }

            case 6:
                Object list = new ArrayList();
                return list;

            case 7:
                // Kinds 7 to 11 read a field directly, so a null input throws
                // NullPointerException.
                return ((HandoffConnectAdapter.DeviceInfo2) object).serviceType;

            case 8:
                return ((HandoffConnectAdapter.DeviceInfo2) object).devName;

            case 9:
                return ((HandoffConnectAdapter.DeviceInfo2) object).deviceType;

            case 10:
                return ((HandoffConnectAdapter.DeviceInfo2) object).deviceId;

            case 11:
                return ((HandoffConnectAdapter.DeviceInfo2) object).connectType;

            case 12:
                return ((DeviceProfile) object).c();

            case 13:
                return ((Intent) object).getAction();

            case 14:
                Set hashSet = new HashSet();
                return hashSet;

            case 15:
                // "12" gives 12; an empty or non-numeric string throws NumberFormatException.
                return Integer.parseInt((String) object);

            case 16: {
                HiChainGroupManager.GroupInfo groupInfo;
                try {
                    // The opt getters return "" or 0 for missing keys, so only text that is not a
                    // valid JSON object reaches the catch; GroupInfo is built from groupId alone.
                    JSONObject json = new JSONObject((String) object);
                    String groupId = json.optString("groupId");
                    int groupType = json.optInt("groupType");
                    int groupVisibility = json.optInt("groupVisibility");
                    String groupOwner = json.optString("groupOwner");
                    String groupName = json.optString("groupName");
                    groupInfo = new HiChainGroupManager.GroupInfo(groupId);
                } catch (JSONException e) {
                    Log.e("handoff-HiChainGroupManager", "parseGroupInfo: parse groupInfo exception");
                    groupInfo = null;
                }
                // A parse failure returns null; FilterPredicate's default branch keeps only
                // non-null GroupInfo values.
                return groupInfo;
            }

            case 17: {
                // reading the field initializes its class
                ConcurrentHashMap<Integer, ConcurrentHashMap<Long, HandoffCoAuthSession>> sessions = HandoffCoAuthSession.sessionsByType;
                // The result is a new empty map with initial capacity 8, not the sessions map that
                // was read; kinds 18 and 19 do the same.
                return new ConcurrentHashMap(8);
            }

            case 18: {
                ConcurrentHashMap<Integer, ConcurrentHashMap<Long, HandoffCoAuthSession>> sessions = HandoffCoAuthSession.sessionsByType;
                return new ConcurrentHashMap(8);
            }

            case 19: {
                ConcurrentHashMap<Integer, ConcurrentHashMap<Long, HandoffCoAuthSession>> sessions = HandoffCoAuthSession.sessionsByType;
                return new ConcurrentHashMap(8);
            }

            case 20:
                // split treats the separator as a regex and drops trailing empty strings; on
                // Android the separator is "/", so "a/b/" gives ["a", "b"].
                return ((String) object).split(File.separator);

            case 21:
                String[] strArray;
                strArray = (String[]) object;
                // Paired with kind 20, "dir/file.txt" yields "file.txt"; an empty array throws
                // ArrayIndexOutOfBoundsException.
                return strArray[strArray.length - 1];

            default:
                return ((Intent) object).getAction();
        }
    }
}
