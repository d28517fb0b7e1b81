// Stand-in for the host SDK framework's service registry
// (com.bytedance.ttgame.framework.module.spi.ServiceManager). The host registers its services (for
// example IIMService -> IMService, IRetrofitService -> RetrofitService); modules look them up by
// interface.
package com.bytedance.ttgame.framework.module.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of services by interface, filled by the host.
 */
public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private ServiceManager() {
    }

    public static ServiceManager get() {
        return INSTANCE;
    }

    /**
     * Registers the implementation of a service interface, replacing any earlier one.
     */
    public <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /**
     * Returns the registered implementation, or null when the host registered none.
     */
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
