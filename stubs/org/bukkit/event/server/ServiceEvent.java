// Stand-in for the server API's ServiceEvent: an event about one service registration.
package org.bukkit.event.server;

import org.bukkit.plugin.RegisteredServiceProvider;

public abstract class ServiceEvent {
    private final RegisteredServiceProvider<?> provider;

    protected ServiceEvent(RegisteredServiceProvider<?> provider) {
        this.provider = provider;
    }

    public RegisteredServiceProvider<?> getProvider() {
        return provider;
    }
}
