// Stand-in for the server API's ServicesManager: keeps registrations ranked by priority and fires service events.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;

public class ServicesManager {
    private final PluginManager pluginManager;
    // Highest priority first; equal priorities keep their registration order.
    private final List<RegisteredServiceProvider<?>> registrations = new ArrayList<RegisteredServiceProvider<?>>();

    public ServicesManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // The plugin argument is dropped here, so a registration in this stub records no owning
        // plugin, unlike Bukkit, whose RegisteredServiceProvider keeps the plugin that registered
        // it.
        RegisteredServiceProvider<T> registration = new RegisteredServiceProvider<T>(service, provider, priority);
        int index = 0;
        while (index < registrations.size() && registrations.get(index).getPriority().compareTo(priority) >= 0) {
            index++;
        }
        registrations.add(index, registration);
        pluginManager.callEvent(new ServiceRegisterEvent(registration));
    }

    /**
     * Removes every registration of the provider first, then fires one event for each, since listeners
     * register and unregister services from inside the event.
     */
    public void unregister(Object provider) {
        List<RegisteredServiceProvider<?>> removed = new ArrayList<RegisteredServiceProvider<?>>();
        Iterator<RegisteredServiceProvider<?>> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            RegisteredServiceProvider<?> registration = iterator.next();
            if (registration.getProvider() == provider) {
                removed.add(registration);
                iterator.remove();
            }
        }
        for (RegisteredServiceProvider<?> registration : removed) {
            pluginManager.callEvent(new ServiceUnregisterEvent(registration));
        }
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<T>> found = getRegistrations(service);
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> found = new ArrayList<RegisteredServiceProvider<T>>();
        for (RegisteredServiceProvider<?> registration : registrations) {
            if (registration.getService() == service) {
                found.add((RegisteredServiceProvider<T>) registration);
            }
        }
        return found;
    }
}
