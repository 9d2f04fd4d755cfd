package net.milkbowl.vault.permission;

/**
 * A Permission service registered with the ServicesManager; each adapter to another plugin subclasses it.
 */
public abstract class Permission {
    /**
     * A false answer keeps the hook unloaded and hides it from Chat.
     */
    public abstract boolean isEnabled();
}
