/*
 * Lazily creates one shared holder that wraps a Container built with argument 2.
 */
package singletons;

import common.Container;

public final class SingletonHolder {
    public Container delegate;
    public static SingletonHolder instance;

    /**
     * Being synchronized makes the null check and the creation one atomic step, so concurrent
     * first calls get the same instance, built with variant 0.
     */
    public static synchronized SingletonHolder getInstance() {
        if (SingletonHolder.instance == null) {
            SingletonHolder.instance = new SingletonHolder(0);
        }
        return SingletonHolder.instance;
    }

    public SingletonHolder(int variant) {
        // Every variant starts with the same two-slot container.
        if (variant != 1) {
            this.delegate = new Container(2);
            return;
        }
        this.delegate = new Container(2);
    }
}
