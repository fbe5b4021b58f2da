/*
 * Holder-class singleton: INSTANCE is created on first access to Holder, and class initialization
 * makes that thread-safe.
 */
package common.singleton;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AtomicFlagSingleton {

    public AtomicFlagSingleton() {
        new AtomicBoolean(false);
    }

    public static final class Holder {
        public static final AtomicFlagSingleton INSTANCE = new AtomicFlagSingleton();
    }
}
