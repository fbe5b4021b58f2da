/*
 * Contract for describing an error by numeric code, message and detail text.
 */
package error;

public interface ErrorInfo
{
    int getErrorCode();

    String getErrorMessage();

    String getErrorDetail();
}
