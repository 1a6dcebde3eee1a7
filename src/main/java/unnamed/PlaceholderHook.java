/*
 * Registers a PlaceholderAPI expansion under the "verge" identifier, but only when that plugin is
 * enabled. The expansion answers with a player's prefix, suffix, primary group, comma-joined group
 * list or a permission test. Prefix, suffix and group values come from VergeAPI. The permission
 * test goes to the permission manager with the player's UUID and name.
 */
package unnamed;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.evteno.verge.Verge;
import org.evteno.verge.api.VergeAPI;

public class PlaceholderHook {

    private final Verge verge;
    /**
     * Stays null until registerPlaceholders finds PlaceholderAPI enabled.
     */
    private PlaceholderExpansionImpl placeholders;

    public PlaceholderHook(Verge verge) {
        this.verge = verge;
    }

    public void registerPlaceholders() {
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            placeholders = new PlaceholderExpansionImpl(verge);
            placeholders.register();
            verge.getLogger().info("Successfully hooked into PlaceholderAPI!");
        } else {
            verge.getLogger().info("PlaceholderAPI not found - skipping PlaceholderAPI integration.");
        }
    }

    static class PlaceholderExpansionImpl extends PlaceholderExpansion {

        private final Verge verge;

        PlaceholderExpansionImpl(Verge verge) {
            this.verge = verge;
        }

        @Override
        public String getAuthor() {
            return "ExampleStudio";
        }

        @Override
        public String getIdentifier() {
            return "verge";
        }

        @Override
        public String getVersion() {
            return verge.getDescription().getVersion();
        }

        @Override
        public boolean persist() {
            // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
            return true;
        }

        @Override
        public String onRequest(OfflinePlayer player, String params) {
            if (player == null) return "";

            if (params.equalsIgnoreCase("prefix")) {
                return VergeAPI.getPrefix(player);
            }
            if (params.equalsIgnoreCase("suffix")) {
                return VergeAPI.getSuffix(player);
            }
            if (params.equalsIgnoreCase("primary_group")) {
                return VergeAPI.getPrimaryGroup(player);
            }
            if (params.equalsIgnoreCase("groups")) {
                return String.join(", ", VergeAPI.getGroups(player));
            }
            // Only the prefix is matched case-insensitively, and the rest keeps its case. For
            // example, "HAS_PERMISSION_Verge.Use" tests the node "Verge.Use" and yields "true" or
            // "false".
            if (params.toLowerCase().startsWith("has_permission_")) {
                String perm = params.substring("has_permission_".length());
                return String.valueOf(verge.getPermissionManager().hasPermission(player.getUniqueId(), player.getName(), perm));
            }
            // Any other parameter returns null, which PlaceholderAPI takes as an unknown
            // placeholder.
            return null;
        }

        @Override
        public String onPlaceholderRequest(Player player, String params) {
            // An online Player is also an OfflinePlayer, so this entry point just reuses
            // onRequest.
            return onRequest(player, params);
        }
    }
}
