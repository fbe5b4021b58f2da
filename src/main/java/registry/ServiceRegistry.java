package registry;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Services registered by id (1: the collaboration service), for components that cannot bind them.
 */
public final class ServiceRegistry {
    private static final Map<Integer, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceRegistry() {
    }

    public static void register(int id, Object service) {
        SERVICES.put(id, service);
    }

    public static void unregister(int id) {
        SERVICES.remove(id);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> getService(int id) {
        return Optional.ofNullable((T) SERVICES.get(id));
    }
}
