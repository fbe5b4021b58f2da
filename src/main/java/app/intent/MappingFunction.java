/*
 * A Function with a stored argument: kind 0 reads the member named by arg from a JsonObject,
 * giving null when it is absent, which empties an Optional map. Any other kind passes arg as an
 * Application, together with the input File, to FileProvider.b.
 */
package app.intent;

import android.app.Application;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.function.Function;

public final class MappingFunction implements Function {
    public final int kind;
    public final Object arg;

    public MappingFunction(Object arg, int kind) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final Object apply(Object object) {
        switch (kind) {
            case 0: {
                return ((JsonObject) object).get((String) arg);
            }
            default:
                return FileProvider.b((Application) arg, (File) object);
        }
    }
}
