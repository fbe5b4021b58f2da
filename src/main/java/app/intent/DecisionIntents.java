/*
 * Builds the intent used to bind a decision service, classifies an event payload found in a map,
 * and pulls a named JSON array out of a JSON string. classifyEventPayload sends values that are
 * not strings through JsonUtils.toJsonString and then parseBean, so JSON text and objects are both
 * inspected as a map. parseJsonArrayField chains ValueMatchPredicate, MappingFunction,
 * FilterPredicate and ExtractorFunction over an Optional, so a failure at any step falls back to
 * an empty JsonArray.
 */
package app.intent;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import app.decision.DecisionLog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class DecisionIntents {
   public static final int DEFAULT_KIND;

   /**
    * Package, action and component are all set, so the intent is explicit and resolves only to
    * that one component.
    */
   public static Intent createDecisionIntent() {
      Intent intent = new Intent();
      intent.setPackage("com.huawei.recsys");
      intent.setAction("com.huawei.recsys.decision.action.BIND_DECISION_SERVICE");
      intent.setComponent(new ComponentName("com.huawei.recsys", "com.huawei.common.service.Decision"));
      return intent;
   }

   // 1 when the payload has "events" or "context", 0 for "event", otherwise -1
   public static int classifyEventPayload(Map map, String key) {
      Object value = map.get(key);
      if(value == null) {
         return -1;
      }
      // A value that is not a string is serialized first, so JSON text and plain objects are
      // parsed by the same path; parseBean gives null on malformed JSON, which is handled next.
      Map payload = (Map)JsonUtils.parseBean(value instanceof String ? (String)value : JsonUtils.toJsonString(value));
      if(payload == null) {
         return -1;
      }
      // "events" or "context" takes precedence over "event": a payload holding both "event" and
      // "events" returns 1.
      if(!payload.containsKey("events") && !payload.containsKey("context")) {
         if(payload.containsKey("event")) {
            return 0;
         }
         return -1;
      }
      return 1;
   }

   public static JsonArray parseJsonArrayField(String jsonString, String fieldName) {
      if(!TextUtils.isEmpty(jsonString) && !TextUtils.isEmpty(fieldName)) {
         JsonParser parser = JsonUtils.parser;
         JsonObject jsonObject;
         try {
            // getAsJsonObject throws IllegalStateException when the text is valid JSON but not an
            // object, e.g. "[1,2]", so that exception is caught together with the syntax error.
            jsonObject = parser.parse(jsonString).getAsJsonObject();
         } catch (JsonSyntaxException | IllegalStateException e) {
            DecisionLog.logError(JsonUtils.TAG, "parseJson JsonSyntaxException");
            jsonObject = null;
         }
         // The object must have fieldName, its value is fetched and must be a JSON array before
         // the cast; e.g. {"a":[1]} with "a" gives [1], while {"a":5} or a missing key gives a new
         // empty array.
         return (JsonArray)Optional.ofNullable(jsonObject).filter(new ValueMatchPredicate(fieldName, 0)).map(new MappingFunction(fieldName, 0)).filter(FilterPredicate.JSON_ARRAY_CHECK).map(ExtractorFunction.JSON_ARRAY).orElse(new JsonArray());
      }
      // Reached when either argument is null or empty.
      DecisionLog.logWarn("DataTransformationUtil", "jsonString or fieldName is null in parser array");
      return new JsonArray();
   }

   static {
      DEFAULT_KIND = 0;
      // the table is built here but not kept
      Map<String, String> functionActions = new HashMap<>();
      functionActions.put("registerScenes", "huawei.decision.scene.registerScenes");
      functionActions.put("unregisterScenes", "huawei.decision.scene.unregisterScenes");
      functionActions.put("subscribeEvents", "huawei.decision.event.subscribeEvents");
      functionActions.put("unsubscribeEvents", "huawei.decision.event.unsubscribeEvents");
      functionActions.put("queryScenes", "huawei.decision.scene.queryScenes");
      functionActions.put("queryEvents", "huawei.decision.event.queryEvents");
      functionActions.put("queryIntents", "huawei.decision.intent.queryIntents");
      functionActions.put("queryEnteringScenes", "huawei.decision.scenes.queryEnteringScenes");
      functionActions.put("enableIntentModeling", "huawei.decision.intent.enableIntentModeling");
      functionActions.put("queryEnableStatus", "huawei.decision.intent.queryEnableStatus");
      functionActions.put("sortIntents", "huawei.decision.intent.sortIntents");
   }
}
