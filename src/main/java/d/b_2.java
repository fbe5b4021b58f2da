package d;

/**
 * One HTTP request of a client interface made by m; a(callback) runs it in the background and
 * reports on the main thread.
 */
public interface b_2<T> {
    void a(d_2<T> callback);
}
