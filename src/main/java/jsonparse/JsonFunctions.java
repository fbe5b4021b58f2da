package jsonparse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Function;

/**
 * Steps for walking a device profile characteristic with Optional.map: each returns null when the
 * member is missing or of another kind, so the chain ends empty instead of throwing.
 */
public final class JsonFunctions {
    /**
     * The "body" object of a characteristic.
     */
    public static final Function<JsonObject, JsonObject> GET_BODY = json -> {
        JsonElement body = json.get("body");
        return body != null && body.isJsonObject() ? body.getAsJsonObject() : null;
    };

    /**
     * The "serviceList" array of a characteristic body.
     */
    public static final Function<JsonObject, JsonArray> GET_SERVICE_LIST = body -> {
        JsonElement list = body.get("serviceList");
        return list != null && list.isJsonArray() ? list.getAsJsonArray() : null;
    };

    private JsonFunctions() {
    }
}
