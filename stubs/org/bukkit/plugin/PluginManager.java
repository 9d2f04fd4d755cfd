// Stand-in for the server API's PluginManager: loads plug-ins from plugin.yml-style descriptions on the class
// path, enables and disables them, and delivers events to the listeners of enabled plug-ins.
package org.bukkit.plugin;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
    private final Map<Listener, Plugin> listeners = new LinkedHashMap<Listener, Plugin>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Reads the description's "name:" and "main:" lines, creates the main class and keeps it by name.
     */
    public Plugin loadPlugin(String descriptionResource) throws Exception {
        Properties description = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(descriptionResource)) {
            description.load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getProperty("main")).newInstance();
        plugin.initialize(server, description.getProperty("name"));
        plugins.put(plugin.getName(), plugin);
        return plugin;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Unlike Bukkit, there is no already-enabled check: a repeat call reruns onEnable and fires
     * the event again.
     */
    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
        callEvent(new PluginEnableEvent(plugin));
    }

    /**
     * As on a server, the disable event fires while the plug-in still reports itself enabled.
     */
    public void disablePlugin(Plugin plugin) {
        callEvent(new PluginDisableEvent(plugin));
        ((JavaPlugin) plugin).setEnabled(false);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.put(listener, plugin);
    }

    /**
     * Hands the event to each @EventHandler method whose one parameter takes it, on listeners of enabled plug-ins.
     */
    void callEvent(Object event) {
        for (Map.Entry<Listener, Plugin> entry : new ArrayList<Map.Entry<Listener, Plugin>>(listeners.entrySet())) {
            if (!entry.getValue().isEnabled()) {
                continue;
            }
            for (Method method : entry.getKey().getClass().getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (method.isAnnotationPresent(EventHandler.class) && parameters.length == 1
                        && parameters[0].isInstance(event)) {
                    try {
                        method.invoke(entry.getKey(), event);
                    } catch (ReflectiveOperationException exception) {
                        // Bukkit logs a handler's exception and continues; this stub throws.
                        throw new IllegalStateException("Could not pass " + event + " to " + method, exception);
                    }
                }
            }
        }
    }
}
