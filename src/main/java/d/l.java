package d;

/**
 * A completed HTTP response: its status code and the converted body (null when there was none).
 */
public final class l<T> {
    private final int code;

    private final T body;

    public l(int code, T body) {
        this.code = code;
        this.body = body;
    }

    /**
     * The converted body.
     */
    public T a() {
        return body;
    }

    public int b() {
        return code;
    }
}
