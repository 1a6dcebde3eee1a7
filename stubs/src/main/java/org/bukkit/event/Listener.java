package org.bukkit.event;

/**
 * Stand-in for the Bukkit API's Listener: marks a class whose @EventHandler methods get events.
 */
public interface Listener {
}
