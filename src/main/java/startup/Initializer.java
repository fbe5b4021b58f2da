package startup;

import android.content.Context;

import java.util.List;

/**
 * A component StartupManager creates once at start, after the components it depends on.
 *
 * @param <T> the type of what create returns
 */
public interface Initializer<T> {
    T create(Context context);

    List<Class<? extends Initializer<?>>> dependencies();
}
