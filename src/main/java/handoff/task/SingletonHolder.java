/*
 * Holds one volatile static field of its own type, so a stored value is visible across threads.
 */
package handoff.task;

public final class SingletonHolder {
    public static volatile SingletonHolder instance;

}
