package callback;

/**
 * The collaboration service as seen through the ServiceRegistry (id 1).
 */
public interface CollaborationService {
    boolean isConnected(String deviceId);
}
