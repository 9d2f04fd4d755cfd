/*
 * Drives HookPlugin through the server, plugin manager and services manager that each test builds.
 * It checks what the registry puts into the ServicesManager, what it logs, and its descriptor and
 * active-hook counts. startServer enables HookPlugin, takes its registry, loads Target without
 * enabling it and copies the plugin logger's messages into log. Each test therefore chooses
 * whether Target is enabled before or after its hooks are declared.
 */
package net.milkbowl.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.milkbowl.vault.HookExample.ChatAdapter;
import net.milkbowl.vault.HookExample.PermissionAdapter;
import net.milkbowl.vault.HookExample.Target;
import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.internal.LegacyHookRegistry;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.junit.Before;
import org.junit.Test;

public class HookPluginTest {
    /**
     * Target's class name, which exists on the class path; it is used as the marker of every hook
     * except Missing.
     */
    private static final String MARKER = Target.class.getName();

    /**
     * Has only the implicit no-argument constructor, unlike ChatAdapter; the failure test expects
     * this to make the hook fail to load.
     */
    public static class NoConstructorChat extends Chat {
        @Override
        public boolean isEnabled() {
            return true;
        }
    }

    private final Server server = new Server();
    private final PluginManager plugins = server.getPluginManager();
    private final ServicesManager services = server.getServicesManager();
    /**
     * Only messages logged after startServer adds its handler land here, so nothing from
     * HookPlugin's own enable appears.
     */
    private final List<String> log = new ArrayList<String>();
    private HookPlugin hookPlugin;
    private LegacyHookRegistry registry;
    private Plugin target;

    @Before
    public void startServer() throws Exception {
        hookPlugin = (HookPlugin) plugins.loadPlugin("plugin.yml");
        plugins.enablePlugin(hookPlugin);
        registry = hookPlugin.getHookRegistry();
        // Loaded but not enabled, so hooks declared on Target stay pending until a test enables
        // it.
        target = plugins.loadPlugin("target.yml");
        hookPlugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @Test
    public void permissionHookRegistersAtItsPriorityOnceTheTargetIsEnabled() {
        plugins.enablePlugin(target);
        // Target is already enabled, so the declaration loads at once: the permission is
        // registered at its own High priority, one message is logged and both counts read 1.
        registry.registerPermission("Perms", "Target", MARKER, ServicePriority.High, PermissionAdapter.class);

        RegisteredServiceProvider<Permission> registration = services.getRegistration(Permission.class);
        assertTrue(registration.getProvider() instanceof PermissionAdapter);
        assertEquals(ServicePriority.High, registration.getPriority());
        assertEquals(Arrays.asList("[Permission] Perms loaded"), log);
        assertEquals(1, registry.getDescriptorCount());
        assertEquals(1, registry.getActiveHookCount());
    }

    @Test
    public void chatHookGetsTheFirstRankedPermissionOnlyWhileItIsEnabled() {
        plugins.enablePlugin(target);
        Permission high = new PermissionAdapter(target);
        // Low and High are registered in the wrong order on purpose; the manager ranks High first,
        // and that is the Permission the chat must receive.
        services.register(Permission.class, new PermissionAdapter(target), target, ServicePriority.Low);
        services.register(Permission.class, high, target, ServicePriority.High);
        registry.registerChat("Chats", "Target", MARKER, ServicePriority.Normal, ChatAdapter.class);
        assertSame(high, chatPermission());
        assertEquals(Arrays.asList("[Chat] Chats loaded"), log);

        // A disabled Permission at Highest now ranks first. Registering it rebuilds the chat,
        // which gets null rather than falling back to the High provider.
        services.register(Permission.class, disabledPermission(), target, ServicePriority.Highest);
        assertNull(chatPermission());
    }

    @Test
    public void enablingTheTargetLaterRetriesItsDeclarationsInOrderOnce() {
        final List<String> created = new ArrayList<String>();
        for (final String name : Arrays.asList("First", "Second")) {
            // This overload takes a factory given the owning plugin; recording each call shows
            // exactly when and how often the registry builds an adapter.
            registry.registerPermission(name, "Target", MARKER, ServicePriority.Normal, owner -> {
                created.add(name);
                return new PermissionAdapter(owner);
            });
        }
        assertNull(services.getRegistration(Permission.class));

        plugins.enablePlugin(target);
        assertEquals(Arrays.asList("First", "Second"), created);
        // A second enable notice for Target builds nothing more: created stays at two and two
        // registrations remain.
        registry.onPluginEnable(target);
        assertEquals(2, created.size());
        assertEquals(2, services.getRegistrations(Permission.class).size());
    }

    @Test
    public void disablingTheTargetDropsItsHooksAndRebuildsChat() {
        plugins.enablePlugin(target);
        registry.registerPermission("Perms", "Target", MARKER, ServicePriority.Normal, PermissionAdapter.class);
        // This chat's owner name is HookPlugin, not Target, so it survives Target's disable and is
        // rebuilt rather than dropped. That is why one active hook remains.
        registry.registerChat("Chats", "HookPlugin", MARKER, ServicePriority.Normal, ChatAdapter.class);
        registry.registerChat("TargetChats", "Target", MARKER, ServicePriority.Normal, ChatAdapter.class);
        assertNotNull(chatPermission());

        plugins.disablePlugin(target);
        assertNull(services.getRegistration(Permission.class));
        assertNull(chatPermission());
        assertEquals(1, registry.getActiveHookCount());
    }

    @Test
    public void permissionChangesElsewhereRebuildChatAndForeignUnregisterDropsTheHook() {
        registry.registerChat("Chats", "HookPlugin", MARKER, ServicePriority.Normal, ChatAdapter.class);
        Permission other = new PermissionAdapter(target);
        // Registered directly with the manager, not through the registry, yet the chat is rebuilt
        // with it; unregistering it rebuilds the chat again with null.
        services.register(Permission.class, other, target, ServicePriority.Normal);
        assertSame(other, chatPermission());
        services.unregister(other);
        assertNull(chatPermission());

        // Removing the chat provider from outside the registry still takes it out of the active
        // count.
        services.unregister(services.getRegistration(Chat.class).getProvider());
        assertEquals(0, registry.getActiveHookCount());
    }

    @Test
    public void disablingThePluginUnregistersEveryHookAndRetriesNothing() {
        plugins.enablePlugin(target);
        registry.registerPermission("Perms", "Target", MARKER, ServicePriority.Normal, PermissionAdapter.class);
        registry.registerChat("Chats", "Target", MARKER, ServicePriority.Normal, ChatAdapter.class);

        // The disable event reaches HookPlugin's handler while it still reports itself enabled;
        // its onDisable then closes the registry. Afterwards a direct onPluginEnable registers
        // nothing and no descriptors are left.
        plugins.disablePlugin(hookPlugin);
        registry.onPluginEnable(target);
        assertNull(services.getRegistration(Permission.class));
        assertNull(services.getRegistration(Chat.class));
        assertEquals(0, registry.getDescriptorCount());
    }

    @Test
    public void failedHooksAreLoggedAndKeptForRetry() {
        plugins.enablePlugin(target);
        // An unknown marker name logs nothing, so the three expected messages come from Off,
        // NoConstructor and Thrown, in that order.
        registry.registerPermission("Missing", "Target", "no.such.Marker", ServicePriority.Normal,
                PermissionAdapter.class);
        registry.registerPermission("Off", "Target", MARKER, ServicePriority.Normal, owner -> disabledPermission());
        registry.registerChat("NoConstructor", "Target", MARKER, ServicePriority.Normal, NoConstructorChat.class);
        registry.registerPermission("Thrown", "Target", MARKER, ServicePriority.Normal, owner -> {
            throw new IllegalStateException();
        });

        assertEquals(3, log.size());
        assertEquals("[Permission] Off was not loaded: the adapter is unavailable", log.get(0));
        assertTrue(log.get(1).startsWith("[Chat] NoConstructor failed to load: "));
        assertEquals("[Permission] Thrown failed to load: IllegalStateException", log.get(2));
        // All four declarations are kept even though none became an active hook.
        assertEquals(4, registry.getDescriptorCount());
        assertEquals(0, registry.getActiveHookCount());
    }

    private Permission chatPermission() {
        // Reads the first-ranked Chat registration; this assumes one exists and is a ChatAdapter,
        // so it throws otherwise.
        return ((ChatAdapter) services.getRegistration(Chat.class).getProvider()).permission;
    }

    private static Permission disabledPermission() {
        // Reports itself disabled, which the registry treats as an unavailable adapter.
        return new Permission() {
            @Override
            public boolean isEnabled() {
                return false;
            }
        };
    }
}
