/*
 * A single Predicate whose test is chosen by the integer kind fixed at construction. Most branches
 * are null checks. Others test whether a Gson element is an array, whether an audio device has
 * type 24, or whether an error code equals 2. The result starts as true: some branches overwrite
 * it and others AND a comparison into it, so both forms return just that branch's check.
 */
package app.intent;

import app.handoff.message3.HiChainGroupManager;
import app.handoff3.HandoffManager;

import error.ErrorInfo;

import com.google.gson.JsonElement;
import com.huawei.android.media.AudioDeviceInfoEx;
import com.huawei.pcassistant.collaboration.profilemanager.SubscribeProfileListener;
import com.huawei.profile.profile.DeviceProfile;

import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {
    public static final FilterPredicate ACTIVITY_NON_NULL = new FilterPredicate(7);
    public static final FilterPredicate AUDIO_DEVICE_24_GROUP = new FilterPredicate(4);
    public static final FilterPredicate AUDIO_SPEAKER_CHECK = new FilterPredicate(3);
    public static final FilterPredicate ENTRY_NON_NULL = new FilterPredicate(2);
    public static final FilterPredicate JSON_ARRAY_CHECK = new FilterPredicate(0);
    public static final FilterPredicate LISTENER_NON_NULL = new FilterPredicate(9);
    public static final FilterPredicate PROFILE_NON_NULL = new FilterPredicate(1);
    public static final FilterPredicate PROFILE_NON_NULL_ALT = new FilterPredicate(6);
    public static final FilterPredicate STRING_NON_NULL = new FilterPredicate(5);
    public static final FilterPredicate SUBSCRIPTION_TYPE_TWO = new FilterPredicate(8);
    /**
     * Kinds 0 to 8 have their own cases; any other, including the 9 of LISTENER_NON_NULL, uses the
     * default GroupInfo null check.
     */
    public final int kind;

    public FilterPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object object) {
        boolean result = true;
        switch (kind) {
            case 0:
                // A null element throws NullPointerException here instead of returning false.
                result = ((JsonElement) object).isJsonArray();
                break;

            case 1:
                // A cast of null succeeds, so these null checks return false for a null input
                // instead of throwing.
                result = Objects.nonNull((DeviceProfile) object);
                break;

            case 2:
                result = Objects.nonNull((Map.Entry) object);
                break;

            case 3: {
                // reading the field initializes its class
                int callbackCode = 0; // the callback code of AudioDevicePriorityMonitor's audio devices callback
                // Passes only devices whose type is exactly 24; kind 4 gives the same result.
                result &= ((AudioDeviceInfoEx) object).getDeviceType() == 24;
                break;
            }

            case 4: {
                // The holder read does not affect the result.
                HandoffManager handoffManager = HandoffManager.InstanceHolder.instance;
                result &= ((AudioDeviceInfoEx) object).getDeviceType() == 24;
                break;
            }

            case 5:
                result = Objects.nonNull((String) object);
                break;

            case 6:
                result = Objects.nonNull((DeviceProfile) object);
                break;

            case 7:
                result = Objects.nonNull((ErrorInfo) object);
                break;

            case 8: {
                int defaultState = SubscribeProfileListener.DEFAULT_STATE;
                // The error code is compared as a long, so only a code of exactly 2 passes.
                result &= ((ErrorInfo) object).getErrorCode() == 2L;
                break;
            }

            default:
                result = (HiChainGroupManager.GroupInfo) object != null;
        }

        return result;
    }
}
