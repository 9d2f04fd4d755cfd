// Stand-in for the server API's JavaPlugin: the base of a plug-in's main class.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private boolean enabled;

    public final void initialize(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    /**
     * Enabling marks the plug-in enabled before onEnable; disabling marks it disabled after onDisable.
     */
    public final void setEnabled(boolean enabled) {
        // Bukkit clears the flag before onDisable and ignores unchanged states.
        if (enabled) {
            this.enabled = true;
            onEnable();
        } else {
            onDisable();
            this.enabled = false;
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
