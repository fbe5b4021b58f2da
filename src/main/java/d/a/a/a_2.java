package d.a.a;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Converts JSON response bodies to objects with Gson.
 */
public final class a_2 {
    private final Gson gson;

    private a_2(Gson gson) {
        this.gson = gson;
    }

    public static a_2 a() {
        return new a_2(new Gson());
    }

    public Object a(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
