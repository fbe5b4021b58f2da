package d;

/**
 * Result of a b_2 request: the response, or the failure.
 */
public interface d_2<T> {
    void a(b_2<T> call, l<T> response);

    void a(b_2<T> call, Throwable t);
}
