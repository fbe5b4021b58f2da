package handoff.dfs;

/**
 * Failure reaching or using the system's distributed file service: the service is missing or not
 * running, a transaction failed, or the service returned an error code.
 */
public class DistributedFileException extends Exception {
    public DistributedFileException(String message) {
        super(message);
    }

    public DistributedFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
