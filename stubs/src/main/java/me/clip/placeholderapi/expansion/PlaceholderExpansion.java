package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Stand-in for PlaceholderAPI's PlaceholderExpansion: answers %identifier_params% once registered.
 */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** Null leaves the placeholder as it is. */
    public String onRequest(OfflinePlayer player, String params) {
        // Offline players get null here; PlaceholderAPI instead calls onPlaceholderRequest with a
        // null player.
        return player instanceof Player ? onPlaceholderRequest((Player) player, params) : null;
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    public boolean register() {
        PlaceholderAPI.registerExpansion(this);
        return true;
    }
}
