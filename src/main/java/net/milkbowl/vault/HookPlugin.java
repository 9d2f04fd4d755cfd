/*
 * Ties the hook registry to this plugin's lifecycle. onEnable builds the registry from the
 * server's services manager and this plugin's logger, then subscribes this object to events. Each
 * of the four handlers passes an event's plugin or service registration to the matching registry
 * method, and onDisable closes the registry. Every handler, and getHookRegistry, reads the field
 * that onEnable sets, so they all depend on onEnable having run first.
 */
package net.milkbowl.vault;

import net.milkbowl.vault.internal.LegacyHookRegistry;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creates the hook registry on enable, feeds it the server's plugin and service events, and closes it on
 * disable.
 */
public class HookPlugin extends JavaPlugin implements Listener {
    private LegacyHookRegistry hookRegistry;

    @Override
    public void onEnable() {
        // The registry is built before registerEvents, so no handler can reach a null registry.
        hookRegistry = new LegacyHookRegistry(this, getServer().getServicesManager(), getLogger());
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        hookRegistry.close();
    }

    /**
     * Plugins that declare hooks get the registry here.
     */
    public LegacyHookRegistry getHookRegistry() {
        // Null until onEnable has run.
        return hookRegistry;
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        hookRegistry.onPluginEnable(event.getPlugin());
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        hookRegistry.onPluginDisable(event.getPlugin());
    }

    @EventHandler
    public void onServiceRegister(ServiceRegisterEvent event) {
        hookRegistry.onServiceRegister(event.getProvider());
    }

    @EventHandler
    public void onServiceUnregister(ServiceUnregisterEvent event) {
        hookRegistry.onServiceUnregister(event.getProvider());
    }
}
