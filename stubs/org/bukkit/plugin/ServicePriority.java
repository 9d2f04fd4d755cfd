// Stand-in for the server API's ServicePriority, lowest first.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
