package org.evteno.verge.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.evteno.verge.Verge;

import unnamed.Group;
import unnamed.User;
import unnamed.ChatFormatter;

/**
 * Public API for accessing Verge permissions data
 */
public class VergeAPI {

    /**
     * Gets a player's prefix
     * @param player The player
     * @return The player's prefix, or empty string if none
     */
    public static String getPrefix(Player player) {
        // Player overloads read only loaded users. An online player with no loaded user gets "".
        if (player == null) return "";
        Verge plugin = Verge.getInstance();
        if (plugin == null) return "";

        User user = plugin.getDataManager().getUser(player.getUniqueId());
        if (user == null) return "";

        return getPrefixForUser(plugin, user);
    }

    /**
     * Gets an offline player's prefix
     * @param player The offline player
     * @return The player's prefix, or empty string if none
     */
    public static String getPrefix(OfflinePlayer player) {
        if (player == null) return "";
        // Online players go through the Player overload so the loaded user data is used.
        if (player.isOnline()) {
            return getPrefix(player.getPlayer());
        }

        Verge plugin = Verge.getInstance();
        if (plugin == null) return "";

        // With no stored user, the prefix of the default group is used, or "default" if
        // default-group is unset. Weight is not considered here.
        User user = plugin.getDataManager().getOfflineUser(player.getUniqueId(), player.getName());
        if (user == null) {
            String defaultGroupName = plugin.getConfig().getString("default-group", "default");
            Group group = plugin.getDataManager().getGroup(defaultGroupName);
            return group != null ? ChatFormatter.colorize(group.getPrefix()) : "";
        }

        return getPrefixForUser(plugin, user);
    }

    /**
     * The user's own prefix wins if it is not blank. Otherwise the inherited group with the
     * highest weight and a non-blank prefix wins. Whitespace-only counts as none. With groups of
     * weight 10 ("&7") and 50 (blank prefix), the weight-10 prefix "&7" is returned.
     */
    private static String getPrefixForUser(Verge plugin, User user) {
        if (user.getPrefix() != null && !user.getPrefix().trim().isEmpty()) {
            return ChatFormatter.colorize(user.getPrefix());
        }
        List<Group> groups = new ArrayList<>();
        // Group names that getGroup does not resolve are skipped.
        for (String groupName : user.getInheritedGroups()) {
            Group group = plugin.getDataManager().getGroup(groupName);
            if (group != null) groups.add(group);
        }
        // Sorted by descending weight. List.sort is stable, so groups of equal weight keep their
        // inherited order.
        groups.sort((a, b) -> Integer.compare(b.getWeight(), a.getWeight()));
        for (Group group : groups) {
            if (group.getPrefix() != null && !group.getPrefix().trim().isEmpty()) {
                return ChatFormatter.colorize(group.getPrefix());
            }
        }
        return "";
    }

    /**
     * Gets a player's suffix
     * @param player The player
     * @return The player's suffix, or empty string if none
     */
    public static String getSuffix(Player player) {
        if (player == null) return "";
        Verge plugin = Verge.getInstance();
        if (plugin == null) return "";

        User user = plugin.getDataManager().getUser(player.getUniqueId());
        if (user == null) return "";

        return getSuffixForUser(plugin, user);
    }

    /**
     * Gets an offline player's suffix
     * @param player The offline player
     * @return The player's suffix, or empty string if none
     */
    public static String getSuffix(OfflinePlayer player) {
        if (player == null) return "";
        if (player.isOnline()) {
            return getSuffix(player.getPlayer());
        }

        Verge plugin = Verge.getInstance();
        if (plugin == null) return "";

        User user = plugin.getDataManager().getOfflineUser(player.getUniqueId(), player.getName());
        if (user == null) {
            String defaultGroupName = plugin.getConfig().getString("default-group", "default");
            Group group = plugin.getDataManager().getGroup(defaultGroupName);
            return group != null ? ChatFormatter.colorize(group.getSuffix()) : "";
        }

        return getSuffixForUser(plugin, user);
    }

    /**
     * Same resolution rules as getPrefixForUser, applied to suffixes.
     */
    private static String getSuffixForUser(Verge plugin, User user) {
        if (user.getSuffix() != null && !user.getSuffix().trim().isEmpty()) {
            return ChatFormatter.colorize(user.getSuffix());
        }
        List<Group> groups = new ArrayList<>();
        for (String groupName : user.getInheritedGroups()) {
            Group group = plugin.getDataManager().getGroup(groupName);
            if (group != null) groups.add(group);
        }
        groups.sort((a, b) -> Integer.compare(b.getWeight(), a.getWeight()));
        for (Group group : groups) {
            if (group.getSuffix() != null && !group.getSuffix().trim().isEmpty()) {
                return ChatFormatter.colorize(group.getSuffix());
            }
        }
        return "";
    }

    /**
     * Gets a player's primary group
     * @param player The player
     * @return The player's primary group name, or empty string if none
     */
    public static String getPrimaryGroup(Player player) {
        if (player == null) return "";
        Verge plugin = Verge.getInstance();
        if (plugin == null) return "";

        User user = plugin.getDataManager().getUser(player.getUniqueId());
        // An online player with no loaded user gets "", not the default group.
        return user != null ? user.getPrimaryGroup() : "";
    }

    /**
     * Gets an offline player's primary group
     * @param player The offline player
     * @return The player's primary group name, or the default group if no user data exists
     */
    public static String getPrimaryGroup(OfflinePlayer player) {
        if (player == null) return "";
        if (player.isOnline()) {
            return getPrimaryGroup(player.getPlayer());
        }

        Verge plugin = Verge.getInstance();
        if (plugin == null) return "";

        User user = plugin.getDataManager().getOfflineUser(player.getUniqueId(), player.getName());
        // With no stored user, the configured default group name is returned, or "default" if
        // unset.
        return user != null ? user.getPrimaryGroup() : plugin.getConfig().getString("default-group", "default");
    }

    /**
     * Gets all of a player's groups
     * @param player The player
     * @return The player's list of groups, or empty list if none
     */
    public static List<String> getGroups(Player player) {
        if (player == null) return Collections.emptyList();
        Verge plugin = Verge.getInstance();
        if (plugin == null) return Collections.emptyList();

        User user = plugin.getDataManager().getUser(player.getUniqueId());
        return user != null ? user.getInheritedGroups() : Collections.emptyList();
    }

    /**
     * Gets all of an offline player's groups
     * @param player The offline player
     * @return The player's list of groups, or a list with only the default group if no user data exists
     */
    public static List<String> getGroups(OfflinePlayer player) {
        if (player == null) return Collections.emptyList();
        if (player.isOnline()) {
            return getGroups(player.getPlayer());
        }

        Verge plugin = Verge.getInstance();
        if (plugin == null) return Collections.emptyList();

        User user = plugin.getDataManager().getOfflineUser(player.getUniqueId(), player.getName());
        // The fallback is an immutable one-element list holding the default group name.
        return user != null ? user.getInheritedGroups() : Collections.singletonList(plugin.getConfig().getString("default-group", "default"));
    }
}
