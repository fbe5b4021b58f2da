/*
 * Gson-based helpers that parse JSON text into a string-keyed map and serialize any object back to
 * JSON, logging parse failures under the class's simple name.
 */
package app.intent;

import app.decision.DecisionLog;
import com.google.gson.reflect.TypeToken;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.Map;

public final class JsonUtils {
   public static final JsonParser parser = new JsonParser();
   public static final String TAG;

   static {
      TAG = JsonUtils.class.getSimpleName();
   }

   public static <T> T parseBean(String json) {
      // The type token fixes the target to Map<String, Object> whatever T the caller expects, so
      // the result is a map in which Gson turns JSON numbers into Double; a different T fails with
      // ClassCastException where the caller assigns it.
      Type type = (new TypeToken<Map<String, Object>>() {}).getType();
      Object bean;
      try {
         // Gson returns null for null or empty input.
         bean = new Gson().fromJson(json, type);
      } catch (JsonSyntaxException e) {
         // Malformed JSON is logged and turned into null, so callers must handle null.
         DecisionLog.logError(TAG, "json2Bean failed");
         bean = null;
      }
      return (T)bean;
   }

   public static String toJsonString(Object object) {
      // A new Gson is built per call; a null object serializes to "null".
      return (new Gson()).toJson(object);
   }

}
