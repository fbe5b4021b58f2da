/*
 * An unchecked exception that carries a message and no cause.
 */
package error;

public final class AppRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = -620038054146804098L;

    public AppRuntimeException(String message)
    {
        super(message);
    }
}
