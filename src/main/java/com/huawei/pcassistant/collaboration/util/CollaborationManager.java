/*
 * Lazily created singleton that captures TriggerDispatcher's shared instance once and exposes it
 * through the final manager field.
 */
package com.huawei.pcassistant.collaboration.util;

import app.trigger2.TriggerDispatcher;

/**
 * 持有TriggerDispatcher实例的单例.
 */
public final class CollaborationManager {
    public static final Object LOCK = new Object();
    /**
     * volatile lets a thread that sees a non-null instance also see its fully set manager field.
     */
    public static volatile CollaborationManager instance;
    public final TriggerDispatcher manager;

    public CollaborationManager() {
        // manager is final, so this object keeps whatever instance TriggerDispatcher returned at
        // construction.
        manager = TriggerDispatcher.getInstance();
    }

    /**
     * getInstance
     *
     * @return CollaborationManager
     */
    public static synchronized CollaborationManager getInstance() {
        // The first call builds the instance and every later call returns that same object.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new CollaborationManager();
                }
            }
        }

        return instance;
    }
}
