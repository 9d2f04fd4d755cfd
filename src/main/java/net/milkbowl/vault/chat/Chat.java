package net.milkbowl.vault.chat;

/**
 * A Chat service registered with the ServicesManager; each adapter to another plugin subclasses it.
 */
public abstract class Chat {
    /**
     * Each adapter answers whether it can currently serve chat.
     */
    public abstract boolean isEnabled();
}
