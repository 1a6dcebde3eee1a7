/*
 * Connects player lifecycle and chat events to the plugin's managers. Joining loads the user
 * record and refreshes permissions, and quitting removes the permissible, unloads the user and
 * clears tutorial progress. Chat passes through two handlers in priority order. The LOWEST
 * tutorial handler runs first and may cancel the event. The HIGH formatter ignores cancelled
 * events, so a tutorial player's message is never formatted.
 */
package org.evteno.verge;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.evteno.verge.api.VergeAPI;

import unnamed.User;
import unnamed.ChatFormatter;

/**
 * Event listener for Verge permission system
 */
public class VergeListener implements Listener {
    private final Verge plugin;

    public VergeListener(Verge plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // If the player's current name differs from the stored one, the record is renamed and
        // saved right away.
        User user = plugin.getDataManager().loadUser(player.getUniqueId(), player.getName());
        if (!player.getName().equals(user.getName())) {
            user.setName(player.getName());
            plugin.getDataManager().saveUser(user);
        }
        // Initialize permissions
        plugin.getPermissionManager().refreshPermissions(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // At MONITOR this runs after other quit handlers. The permissible is removed before the
        // user is unloaded.
        plugin.getPermissionManager().removePermissible(player);
        plugin.getDataManager().unloadUser(player.getUniqueId());
        // The tutorial manager is created after this listener is registered, so it can still be
        // null.
        if (plugin.getTutorialManager() != null) {
            plugin.getTutorialManager().clearProgress(player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (!plugin.getConfig().getBoolean("formatter-enabled", true)) {
            return;
        }

        Player player = event.getPlayer();
        // With the default format, a player with prefix "&c[A] " and no suffix gets "&c[A] %1$s&7:
        // &f%2$s" before colorizing.
        String format = plugin.getConfig().getString("chat-format", "{prefix}{player}{suffix}&7: &f{message}");
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            format = PlaceholderAPI.setPlaceholders(player, format);
        }

        // Get prefix and suffix
        String prefix = VergeAPI.getPrefix(player);
        String suffix = VergeAPI.getSuffix(player);

        // Escape % to prevent format injection
        String escapedPrefix = prefix.replace("%", "%%");
        String escapedSuffix = suffix.replace("%", "%%");

        // Replace placeholders
        format = format.replace("{prefix}", escapedPrefix)
                .replace("{player}", "%1$s")
                .replace("{suffix}", escapedSuffix)
                .replace("{message}", "%2$s");

        // Colorize and set format
        event.setFormat(ChatFormatter.colorize(format));
    }

    /**
     * Cancelling here makes onPlayerChat skip the event. The message is echoed only to its sender.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onTutorialChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (plugin.getTutorialManager() != null && plugin.getTutorialManager().isInTutorial(player)) {
            event.setCancelled(true);
            String message = event.getMessage();
            player.sendMessage(ChatFormatter.colorize("&8[&bTutorial Chat&8] &f" + player.getName() + "&7: &r" + message));
            // The hint for the player's current step is shown again after each chat message.
            plugin.getTutorialManager().showHint(player, plugin.getTutorialManager().getStep(player));
        }
    }
}
