// Stand-in for the server API's RegisteredServiceProvider: one provider registered for a service type.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final T provider;
    private final ServicePriority priority;

    /**
     * Bukkit's registration also keeps the owning plugin.
     */
    RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority) {
        this.service = service;
        this.provider = provider;
        this.priority = priority;
    }

    public Class<T> getService() {
        return service;
    }

    public T getProvider() {
        return provider;
    }

    public ServicePriority getPriority() {
        return priority;
    }
}
