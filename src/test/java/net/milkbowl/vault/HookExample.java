/*
 * Runs the hook lifecycle once as a printed script. It loads and enables HookPlugin from
 * plugin.yml and declares a Permission hook and a Chat hook on the plugin named Target through its
 * registry. It then enables, disables and re-enables Target, and finally disables HookPlugin.
 * After each step it prints the simple class names of every Permission and Chat provider the
 * ServicesManager holds. Target, PermissionAdapter and ChatAdapter also serve as fixtures that
 * HookPluginTest imports.
 */
package net.milkbowl.vault;

import java.util.ArrayList;
import java.util.List;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.internal.LegacyHookRegistry;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plays the stand-in server and one plugin that declares hooks on Target, printing what the ServicesManager
 * holds after each step.
 */
public class HookExample {
    /**
     * An empty main class; its fully qualified name is the marker string passed with each hook
     * declaration.
     */
    public static class Target extends JavaPlugin {
    }

    /**
     * isEnabled is fixed at true, so a registration of this adapter is never turned away as
     * unavailable, as HookPluginTest's disabledPermission is.
     */
    public static class PermissionAdapter extends Permission {
        public PermissionAdapter(Plugin plugin) {
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }

    public static class ChatAdapter extends Chat {
        /**
         * The Permission handed in at construction; HookPluginTest reads it back to see which
         * Permission provider the chat was built with, or null.
         */
        final Permission permission;

        public ChatAdapter(Plugin plugin, Permission permission) {
            this.permission = permission;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        PluginManager plugins = server.getPluginManager();
        // The cast holds only because plugin.yml names HookPlugin as its main class.
        HookPlugin hookPlugin = (HookPlugin) plugins.loadPlugin("plugin.yml");
        plugins.enablePlugin(hookPlugin);
        print(server, "HookPlugin enabled");

        // Hooks are declared only after HookPlugin is enabled, since the registry is created in
        // its onEnable.
        LegacyHookRegistry registry = hookPlugin.getHookRegistry();
        String marker = Target.class.getName();
        registry.registerPermission("TargetPerms", "Target", marker, ServicePriority.Normal, PermissionAdapter.class);
        registry.registerChat("TargetChat", "Target", marker, ServicePriority.Normal, ChatAdapter.class);
        print(server, "hooks declared on Target, not loaded yet");

        // Target is loaded and enabled only here, after its hooks were declared, so this enable
        // event is the registry's chance to build them.
        Plugin target = plugins.loadPlugin("target.yml");
        plugins.enablePlugin(target);
        print(server, "Target enabled");
        plugins.disablePlugin(target);
        print(server, "Target disabled");
        plugins.enablePlugin(target);
        print(server, "Target enabled again");
        plugins.disablePlugin(hookPlugin);
        print(server, "HookPlugin disabled");
    }

    private static void print(Server server, String step) {
        // Both lists are queried fresh at each step, so each is printed in the manager's ranking,
        // highest priority first.
        System.out.println(step + ": Permission " + names(server.getServicesManager().getRegistrations(Permission.class))
                + ", Chat " + names(server.getServicesManager().getRegistrations(Chat.class)));
    }

    private static List<String> names(List<? extends RegisteredServiceProvider<?>> registrations) {
        List<String> names = new ArrayList<String>();
        for (RegisteredServiceProvider<?> registration : registrations) {
            // Prints the provider's class rather than any owner, so two providers of one class
            // show the same name twice.
            names.add(registration.getProvider().getClass().getSimpleName());
        }
        return names;
    }
}
