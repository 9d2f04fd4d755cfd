/*
 * Keeps declarations that say how to build a Permission or Chat provider for another plugin, and
 * registers each built provider with the Bukkit ServicesManager at its declared priority. A
 * declaration is tried at once when added, again when its target plugin is enabled, and is
 * unhooked when that plugin is disabled. Chat providers are built against the current Permission
 * provider, so any Permission registration change unregisters every chat hook and rebuilds them
 * all. The two transient fields suppressServiceRefresh and disablingPlugin are set only around
 * unregister and refresh steps, so that re-entrant service callbacks and the disabling plugin do
 * not cause extra or stale hooks.
 */
package net.milkbowl.vault.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Retains explicit hook declarations and retries them when their target plugins are enabled or the permission
 * service changes.
 */
public final class LegacyHookRegistry {
    /**
     * Passed to every factory, used as the registering plugin in the ServicesManager, and its
     * class loader is searched first for marker classes.
     */
    private final Plugin owner;
    private final ServicesManager servicesManager;
    private final Logger logger;

    /**
     * One hook declaration; registerPermission sets only permissionFactory and registerChat sets
     * only chatFactory, and tryHook picks the factory by checking permissionFactory for null.
     */
    private static final class Descriptor<T> {
        private final Class<T> serviceType;
        private final String displayName;
        private final String targetPluginName;
        /**
         * Name of a class whose presence, checked without initialising it, gates the hook.
         */
        private final String markerClassName;
        private final ServicePriority priority;
        private final PermissionFactory permissionFactory;
        private final ChatFactory chatFactory;

        private Descriptor(Class<T> serviceType, String displayName, String targetPluginName,
                           String markerClassName, ServicePriority priority, PermissionFactory permissionFactory,
                           ChatFactory chatFactory) {
            this.serviceType = serviceType;
            this.displayName = displayName;
            this.targetPluginName = targetPluginName;
            this.markerClassName = markerClassName;
            this.priority = priority;
            this.permissionFactory = permissionFactory;
            this.chatFactory = chatFactory;
        }
    }

    @FunctionalInterface
    public interface PermissionFactory {
        /**
         * Exceptions thrown here are caught and logged by tryHook rather than propagated to the
         * caller.
         */
        Permission create(Plugin owner) throws Exception;
    }

    @FunctionalInterface
    public interface ChatFactory {
        /**
         * currentPermission is null when no enabled Permission provider is registered, so chat
         * adapters must accept null.
         */
        Chat create(Plugin owner, Permission currentPermission) throws Exception;
    }

    /**
     * Pairs a declaration with the exact provider instance registered for it; onServiceUnregister
     * matches providers by identity.
     */
    private static final class ActiveHook<T> {
        private final Descriptor<T> descriptor;
        private final T provider;

        private ActiveHook(Descriptor<T> descriptor, T provider) {
            this.descriptor = descriptor;
            this.provider = provider;
        }
    }

    /**
     * Kept in registration order, which is the order chat declarations are rebuilt in; identical
     * arguments registered twice give two separate declarations that may each hook.
     */
    private final List<Descriptor<?>> descriptors = new ArrayList<Descriptor<?>>();
    private final List<ActiveHook<?>> activeHooks = new ArrayList<ActiveHook<?>>();
    /**
     * True while this class itself unregisters providers, so onServiceUnregister removes the hook
     * but skips a chat refresh.
     */
    private boolean suppressServiceRefresh;
    /**
     * Non-null only during the chat refresh in onPluginDisable.
     */
    private Plugin disablingPlugin;

    public LegacyHookRegistry(Plugin owner, ServicesManager servicesManager, Logger logger) {
        this.owner = owner;
        this.servicesManager = servicesManager;
        this.logger = logger;
    }

    /**
     * The declaration is stored even if the first attempt fails, so onPluginEnable can retry it
     * later.
     */
    public void registerPermission(String displayName, String targetPluginName, String markerClassName,
                                   ServicePriority priority, PermissionFactory factory) {
        Descriptor<Permission> descriptor = new Descriptor<Permission>(Permission.class, displayName, targetPluginName,
                markerClassName, priority, factory, null);
        this.descriptors.add(descriptor);
        this.tryHook(descriptor);
    }

    public void registerPermission(String displayName, String targetPluginName, String markerClassName,
                                   ServicePriority priority, final Class<? extends Permission> adapterClass) {
        this.registerPermission(displayName, targetPluginName, markerClassName, priority, new PermissionFactory() {
            @Override
            public Permission create(Plugin plugin) throws Exception {
                // Needs a public constructor taking Plugin; a missing one throws
                // NoSuchMethodException, which tryHook logs as a load failure.
                return adapterClass.getConstructor(Plugin.class).newInstance(plugin);
            }
        });
    }

    public void registerChat(String displayName, String targetPluginName, String markerClassName,
                             ServicePriority priority, ChatFactory factory) {
        Descriptor<Chat> descriptor = new Descriptor<Chat>(Chat.class, displayName, targetPluginName,
                markerClassName, priority, null, factory);
        this.descriptors.add(descriptor);
        this.tryHook(descriptor);
    }

    public void registerChat(String displayName, String targetPluginName, String markerClassName,
                             ServicePriority priority, final Class<? extends Chat> adapterClass) {
        this.registerChat(displayName, targetPluginName, markerClassName, priority, new ChatFactory() {
            @Override
            public Chat create(Plugin plugin, Permission permission) throws Exception {
                // Needs a public constructor taking Plugin and Permission, with the permission
                // possibly null.
                return adapterClass.getConstructor(Plugin.class, Permission.class).newInstance(plugin, permission);
            }
        });
    }

    /**
     * Retries only declarations whose target name equals the plugin name exactly (case-sensitive);
     * already active declarations are skipped inside tryHook.
     */
    public void onPluginEnable(Plugin plugin) {
        if (plugin == null) {
            return;
        }

        for (Descriptor<?> descriptor : descriptors) {
            if (descriptor.targetPluginName.equals(plugin.getName())) {
                this.tryHook(descriptor);
            }
        }
    }

    public void onPluginDisable(Plugin plugin) {
        if (plugin == null) {
            return;
        }

        // Hooks are removed from activeHooks before being unregistered, so a re-entrant
        // onServiceUnregister finds nothing to remove.
        List<ActiveHook<?>> removed = new ArrayList<ActiveHook<?>>();
        boolean permissionRemoved = false;
        Iterator<ActiveHook<?>> iterator = activeHooks.iterator();
        while (iterator.hasNext()) {
            ActiveHook<?> active = iterator.next();
            if (active.descriptor.targetPluginName.equals(plugin.getName())) {
                removed.add(active);
                // Accumulates across the loop: one removed Permission hook is enough to trigger
                // the single chat refresh below.
                permissionRemoved |= active.descriptor.serviceType == Permission.class;
                iterator.remove();
            }
        }

        // Suppression keeps each unregister call from starting its own chat refresh; the flag is
        // reset in finally even if unregistering throws.
        suppressServiceRefresh = true;
        try {
            for (ActiveHook<?> active : removed) {
                unregister(active);
            }
        } finally {
            suppressServiceRefresh = false;
        }

        // The disable event fires while the plugin still reports itself enabled, so tryHook is told
        // not to hook it again during the refresh.
        if (permissionRemoved) {
            disablingPlugin = plugin;
            try {
                refreshChatHooks();
            } finally {
                disablingPlugin = null;
            }
        }
    }

    /**
     * Drops any hook whose provider is the same instance as the one unregistered, which covers
     * providers removed by other code.
     */
    public void onServiceUnregister(RegisteredServiceProvider<?> registration) {
        if (registration == null) {
            return;
        }

        Iterator<ActiveHook<?>> iterator = activeHooks.iterator();
        while (iterator.hasNext()) {
            ActiveHook<?> active = iterator.next();
            if (active.provider == registration.getProvider()) {
                iterator.remove();
            }
        }

        // Refreshes chat only for Permission unregistrations not made by this class's own
        // unregister loops.
        if (!suppressServiceRefresh && registration.getService() == Permission.class) {
            refreshChatHooks();
        }
    }

    /**
     * A new Permission provider rebuilds all chat hooks so they bind to it instead of the earlier
     * one.
     */
    public void onServiceRegister(RegisteredServiceProvider<?> registration) {
        if (registration != null && registration.getService() == Permission.class) {
            refreshChatHooks();
        }
    }

    public void close() {
        // Copies before clearing, then clears descriptors too, so no later event can retry or
        // rehook anything.
        List<ActiveHook<?>> removed = new ArrayList<ActiveHook<?>>(activeHooks);
        activeHooks.clear();
        descriptors.clear();
        suppressServiceRefresh = true;
        try {
            for (ActiveHook<?> active : removed) {
                unregister(active);
            }
        } finally {
            suppressServiceRefresh = false;
        }
    }

    public int getDescriptorCount() {
        return descriptors.size();
    }

    public int getActiveHookCount() {
        return activeHooks.size();
    }

    private void tryHook(Descriptor<?> descriptor) {
        // At most one hook per declaration, compared by identity.
        if (hasActiveHook(descriptor)) {
            return;
        }

        Plugin target = owner.getServer().getPluginManager().getPlugin(descriptor.targetPluginName);
        // Target must exist, be enabled, and not be the plugin whose disable is in progress.
        if (target == null || !target.isEnabled() || target == disablingPlugin) {
            return;
        }
        if (!markerAvailable(descriptor.markerClassName, target)) {
            return;
        }

        try {
            Object provider;
            if (descriptor.permissionFactory != null) {
                provider = descriptor.permissionFactory.create(owner);
            } else {
                // Looked up fresh on every attempt, so a refresh passes in whatever Permission
                // provider is current.
                Permission permission = currentPermissionProvider();
                provider = descriptor.chatFactory.create(owner, permission);
            }

            // A provider that reports itself disabled is not registered; an exception thrown by
            // isEnabled falls into the Exception handler below.
            if (provider == null || !isEnabled(provider)) {
                logInvalid(descriptor, "the adapter is unavailable");
                return;
            }

            register(descriptor, provider);
            logger.info("[" + serviceLabel(descriptor) + "] " + descriptor.displayName + " loaded");
        } catch (Exception exception) {
            logFailure(descriptor, exception);
        } catch (LinkageError error) {
            logFailure(descriptor, error);
        }
    }

    /**
     * Returns null when nothing is registered, the provider is disabled, or querying it throws.
     */
    private Permission currentPermissionProvider() {
        RegisteredServiceProvider<Permission> registration = servicesManager.getRegistration(Permission.class);
        if (registration == null || registration.getProvider() == null) {
            return null;
        }

        Permission permission = registration.getProvider();
        try {
            return permission.isEnabled() ? permission : null;
        } catch (RuntimeException exception) {
            logger.log(Level.FINE, "The current permission provider could not be queried", exception);
            return null;
        }
    }

    /**
     * Only Permission or Chat providers reach here, so the non-Permission branch casts to Chat.
     */
    private boolean isEnabled(Object provider) {
        if (provider instanceof Permission) {
            return ((Permission) provider).isEnabled();
        }
        return ((Chat) provider).isEnabled();
    }

    @SuppressWarnings("unchecked")
    private void register(Descriptor<?> descriptor, Object provider) {
        // The casts let one method register either service type under its declared class.
        Class<Object> serviceType = (Class<Object>) descriptor.serviceType;
        servicesManager.register(serviceType, provider, owner, descriptor.priority);
        activeHooks.add(new ActiveHook<Object>((Descriptor<Object>) descriptor, provider));
    }

    private boolean hasActiveHook(Descriptor<?> descriptor) {
        for (ActiveHook<?> active : activeHooks) {
            if (active.descriptor == descriptor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the owner's class loader first, then the target's loader only if it is a different
     * loader.
     */
    private boolean markerAvailable(String markerClassName, Plugin target) {
        ClassLoader ownerLoader = owner.getClass().getClassLoader();
        ClassLoader targetLoader = target.getClass().getClassLoader();
        if (classAvailable(markerClassName, ownerLoader)) {
            return true;
        }
        return targetLoader != ownerLoader && classAvailable(markerClassName, targetLoader);
    }

    private boolean classAvailable(String className, ClassLoader loader) {
        try {
            // initialize is false, so the marker's static initialisers never run during the check.
            Class.forName(className, false, loader);
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        } catch (LinkageError error) {
            logger.log(Level.FINE, "Optional integration marker could not be inspected: " + className, error);
            return false;
        }
    }

    private void unregister(ActiveHook<?> active) {
        servicesManager.unregister(active.provider);
    }

    /**
     * Unregisters every chat hook with refresh suppressed, then retries each chat declaration in
     * order; declarations whose target is gone or disabling stay unhooked.
     */
    private void refreshChatHooks() {
        List<ActiveHook<?>> removed = new ArrayList<ActiveHook<?>>();
        Iterator<ActiveHook<?>> iterator = activeHooks.iterator();
        while (iterator.hasNext()) {
            ActiveHook<?> active = iterator.next();
            if (active.descriptor.serviceType == Chat.class) {
                removed.add(active);
                iterator.remove();
            }
        }

        suppressServiceRefresh = true;
        try {
            for (ActiveHook<?> active : removed) {
                unregister(active);
            }
        } finally {
            suppressServiceRefresh = false;
        }

        for (Descriptor<?> descriptor : descriptors) {
            if (descriptor.serviceType == Chat.class) {
                tryHook(descriptor);
            }
        }
    }

    private String serviceLabel(Descriptor<?> descriptor) {
        // Any non-Permission descriptor is labelled Chat.
        return descriptor.serviceType == Permission.class ? "Permission" : "Chat";
    }

    private void logInvalid(Descriptor<?> descriptor, String reason) {
        logger.warning("[" + serviceLabel(descriptor) + "] " + descriptor.displayName + " was not loaded: " + reason);
    }

    /**
     * Falls back to the exception's simple class name when the message is null or empty, e.g. a
     * NullPointerException without a message logs "failed to load: NullPointerException".
     */
    private void logFailure(Descriptor<?> descriptor, Throwable error) {
        String detail = error.getMessage();
        if (detail == null || detail.length() == 0) {
            detail = error.getClass().getSimpleName();
        }

        logger.log(Level.WARNING, "[" + serviceLabel(descriptor) + "] " + descriptor.displayName
                + " failed to load: " + detail, error);
    }
}
