package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Paper API: providers of services (Vault's Economy) by their interface. */
public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new HashMap<>();

    /**
     * Only one provider per service is kept and the plugin argument is ignored, whereas Paper
     * keeps every registration.
     */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<?> old = providers.get(service);
        if (old == null || old.getPriority().compareTo(priority) <= 0) {
            providers.put(service, new RegisteredServiceProvider<>(provider, priority));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.get(service);
    }
}
