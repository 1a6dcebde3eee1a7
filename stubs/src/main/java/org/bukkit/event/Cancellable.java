package org.bukkit.event;

/**
 * Stand-in for the Bukkit API's Cancellable.
 */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
