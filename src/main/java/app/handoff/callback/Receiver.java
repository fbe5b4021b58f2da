/*
 * Generic single-method callback that is handed one value of Type.
 */
package app.handoff.callback;

public interface Receiver<Type> {
    void accept(Type value);
}
