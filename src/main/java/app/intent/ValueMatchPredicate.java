/*
 * A Predicate that compares its input with the stored string expected, the check chosen by kind.
 * The checks are JSON member presence, string equality, and a map entry whose key is "brMac" and
 * whose value equals expected. The default compares expected with c() of a DeviceProfile.
 */
package app.intent;

import com.google.gson.JsonObject;
import com.huawei.profile.profile.DeviceProfile;

import java.util.Map;
import java.util.function.Predicate;

public final class ValueMatchPredicate implements Predicate {
    public final int kind;
    public final String expected;

    public ValueMatchPredicate(String expected, int kind) {
        this.kind = kind;
        this.expected = expected;
    }

    @Override
    public final boolean test(Object input) {
        switch (kind) {
            case 0: {
                return ((JsonObject) input).has(expected);
            }
            case 1: {
                // Calls equals on the input, so a null input throws; kind 2 and the default call
                // equals on expected instead, so they throw when expected is null.
                return ((String) input).equals(expected);
            }
            case 2: {
                return "brMac".equals(((Map.Entry) input).getKey()) && expected.equals(((Map.Entry) input).getValue());
            }
            default:
                return expected.equals(((DeviceProfile) input).c());
        }
    }
}
