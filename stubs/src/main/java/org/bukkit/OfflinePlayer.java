package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Stand-in for the Bukkit API's OfflinePlayer.
 */
public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();
}
