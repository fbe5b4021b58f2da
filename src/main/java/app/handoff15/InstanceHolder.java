/*
 * Holds one shared static instance; volatile makes writes visible across threads.
 */
package app.handoff15;

public final class InstanceHolder {
    public static volatile InstanceHolder instance;
}
