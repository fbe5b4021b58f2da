package startup;

/**
 * Thrown when a start-up component cannot be found or created; it carries the cause.
 */
public final class StartupException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StartupException(Throwable cause) {
        super(cause);
    }
}
