/*
 * Wraps one shared Gson instance so that parse and serialise results come back as Optional. Null
 * or empty input, a null source and malformed JSON give an empty Optional instead of an exception.
 */
package handoff4;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Optional;

import util.LogUtils;

public final class JsonUtil {
    private static final String TAG = "handoff-JsonUtil";

    public static Gson gson = new GsonBuilder().create();

    /**
     * 把json转换成相应的bean
     *
     * @param json     json
     * @param classOfT class
     * @param <T>      T
     * @return Optional
     */
    public static <T> Optional<T> fromJson(String json, Class<T> classOfT) {
        // The full input text goes to the info log before any checks.
        LogUtils.logInfo(TAG, "fromJson: " + json);
        T result;
        if (TextUtils.isEmpty(json)) {
            Log.e(TAG, "json is null");
            return Optional.empty();
        } else {
            try {
                result = gson.fromJson(json, classOfT);
                // Gson can return null, for example for the text "null", so ofNullable turns that
                // into an empty Optional too.
                return Optional.ofNullable(result);
            } catch (JsonSyntaxException jsonSyntaxException) {
                Log.e(TAG, "parse json to bean JsonSyntaxException in fromJson class");
                return Optional.empty();
            }
        }
    }

    /**
     * 把相应的bean转换成json
     *
     * @param src 源
     * @param <T> T
     * @return Optional
     */
    public static <T> Optional<String> toJson(T src) {
        if (src == null) {
            Log.e(TAG, "src is null");
            return Optional.empty();
        }
        return Optional.of(gson.toJson(src));
    }
}
