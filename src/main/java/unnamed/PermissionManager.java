/*
 * Computes each online user's effective permission map and hooks the player into server permission
 * checks. refreshPermissions takes a cached User from PermissionDataManager, merges group and user
 * nodes into one map, stores it in permissionCache, and replaces the player's PermissibleBase with
 * a PermissibleWrapper holding the original. Merge order sets precedence: lower-weight groups
 * first, each group after its own parents, and the user's own nodes last, so later entries
 * overwrite earlier ones. hasPermission answers for offline players by computing a map without
 * caching it and matches wildcard nodes itself.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.evteno.verge.Verge;

public class PermissionManager {

    private final Verge plugin;
    private final PermissionDataManager dataManager;

    // Cache of pre-calculated permissions for online players
    private final Map<UUID, Map<String, Boolean>> permissionCache = new ConcurrentHashMap<>();

    public PermissionManager(Verge plugin, PermissionDataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    /**
     * Returns the cached map itself, or an unmodifiable empty map, and never null.
     */
    public Map<String, Boolean> getPermissions(UUID uuid) {
        return permissionCache.getOrDefault(uuid, Collections.emptyMap());
    }

    /**
     * Does nothing unless the user is already in PermissionDataManager's cache, normally through
     * loadUser. The map is recomputed on every call, while injection returns early for a player
     * who is already wrapped.
     */
    public void refreshPermissions(UUID uuid) {
        User user = dataManager.getUser(uuid);
        if (user == null) return;

        Map<String, Boolean> perms = calculatePermissions(user);
        permissionCache.put(uuid, perms);

        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            injectPermissible(player);
        }
    }

    /**
     * Group names come from getInheritedGroups, are looked up case-insensitively, and unknown
     * names are dropped before sorting. The user's own nodes are applied last and overwrite every
     * group node, whether true or false.
     */
    private Map<String, Boolean> calculatePermissions(User user) {
        Map<String, Boolean> calculated = new HashMap<>();

        // Primary group followed by the user's parent groups
        List<String> groupChain = user.getInheritedGroups();

        // Sort groups by weight (lowest weight first, highest weight last)
        List<Group> resolvedGroups = new ArrayList<>();
        for (String groupName : groupChain) {
            Group group = dataManager.getGroup(groupName);
            if (group != null) {
                resolvedGroups.add(group);
            }
        }
        // List.sort is stable, so equal weights keep the primary-then-parents order, and the group
        // merged last wins a conflict. Example: default (weight 1) grants x and admin (weight 10)
        // denies x; admin merges later, so x ends up false.
        resolvedGroups.sort(Comparator.comparingInt(Group::getWeight));

        // Walk each group and its parents to collect permissions
        Set<String> visited = new HashSet<>();
        // One visited set is shared across all groups. A group reached twice, as a parent of two
        // groups or through a cycle, is merged only at its first visit, with that visit's
        // precedence.
        for (Group group : resolvedGroups) {
            collectPermissions(group, calculated, visited);
        }

        // Apply explicit user permissions (highest priority)
        calculated.putAll(user.getPermissions());

        return calculated;
    }

    /**
     * Works depth-first: parents, sorted by weight, are merged before the group's own nodes, so a
     * group's own nodes overwrite what it inherits.
     */
    private void collectPermissions(Group group, Map<String, Boolean> calculated, Set<String> visited) {
        // Visited names are lowercased, so references that differ only in case count as one group
        // and cycles stop.
        if (group == null || visited.contains(group.getName().toLowerCase())) {
            return;
        }
        visited.add(group.getName().toLowerCase());

        // Include parents first (lowest precedence)
        List<Group> parents = new ArrayList<>();
        for (String parentName : group.getParents()) {
            Group parent = dataManager.getGroup(parentName);
            if (parent != null) {
                parents.add(parent);
            }
        }
        parents.sort(Comparator.comparingInt(Group::getWeight));
        for (Group parent : parents) {
            collectPermissions(parent, calculated, visited);
        }

        // Then include group itself (higher precedence, overrides parents)
        calculated.putAll(group.getPermissions());
    }

    /**
     * Walks up from the player's runtime class to the class named CraftHumanEntity, whose perm
     * field holds the PermissibleBase, and swaps in a PermissibleWrapper around the original.
     * Matching by simple name means the package path does not matter.
     */
    public void injectPermissible(Player player) {
        try {
            // Find CraftHumanEntity in the class hierarchy
            Class<?> clazz = player.getClass();
            while (clazz != null && !clazz.getSimpleName().equals("CraftHumanEntity")) {
                clazz = clazz.getSuperclass();
            }
            if (clazz == null) {
                plugin.getLogger().warning("Could not find CraftHumanEntity in hierarchy for " + player.getName());
                return;
            }

            Field permField = clazz.getDeclaredField("perm");
            permField.setAccessible(true);
            PermissibleBase currentBase = (PermissibleBase) permField.get(player);

            // Returning here keeps repeated refreshes from wrapping a wrapper.
            if (currentBase instanceof PermissibleWrapper) {
                // Already wrapped
                return;
            }

            PermissibleWrapper wrapper = new PermissibleWrapper(player, currentBase, plugin);
            permField.set(player, wrapper);

            if (plugin.isDebugEnabled()) {
                plugin.getLogger().info("Successfully injected permissible for player " + player.getName());
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to inject VergePermissible for player: " + player.getName(), e);
        }
    }

    /**
     * Restores the wrapped original if there is one. The cache entry is removed afterwards even
     * when restoring throws.
     */
    public void removePermissible(Player player) {
        try {
            Class<?> clazz = player.getClass();
            while (clazz != null && !clazz.getSimpleName().equals("CraftHumanEntity")) {
                clazz = clazz.getSuperclass();
            }
            if (clazz == null) return;

            Field permField = clazz.getDeclaredField("perm");
            permField.setAccessible(true);
            PermissibleBase currentBase = (PermissibleBase) permField.get(player);

            if (currentBase instanceof PermissibleWrapper) {
                PermissibleWrapper wrapper = (PermissibleWrapper) currentBase;
                PermissibleBase original = wrapper.getOriginal();
                permField.set(player, original);

                if (plugin.isDebugEnabled()) {
                    plugin.getLogger().info("Successfully restored original permissible for player " + player.getName());
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to remove VergePermissible for player: " + player.getName(), e);
        }
        permissionCache.remove(player.getUniqueId());
    }

    /**
     * Reloads each online user's file into the cache before recomputing, so the in-memory user is
     * replaced by what is on disk.
     */
    public void refreshAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            dataManager.loadUser(player.getUniqueId(), player.getName());
            refreshPermissions(player.getUniqueId());
        }
    }

    /**
     * Puts back each online player's original permissible; through removePermissible it also
     * clears their cache entries.
     */
    public void removeAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            removePermissible(player);
        }
    }

    // This helper allows checking offline player permissions
    public boolean hasPermission(UUID uuid, String name, String permission) {
        // A null node is denied outright.
        if (permission == null) return false;

        // Online players are answered by Player.hasPermission, not by the lookup below.
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            return player.hasPermission(permission);
        }

        // Player offline? check cache or load temporarily for checks
        Map<String, Boolean> perms = permissionCache.get(uuid);
        // An offline user who is not in the cache is read from disk on every call, and the result
        // is not cached.
        if (perms == null) {
            // Not in cache, let's load them to check
            User user = dataManager.getOfflineUser(uuid, name);
            if (user != null) {
                perms = calculatePermissions(user);
            }
        }

        // With no readable user file, the default group's nodes, along with those of its parents,
        // are used instead.
        if (perms == null) {
            // Try default group
            String defaultName = plugin.getConfig().getString("default-group", "default");
            Group defaultGroup = dataManager.getGroup(defaultName);
            if (defaultGroup != null) {
                perms = new HashMap<>();
                collectPermissions(defaultGroup, perms, new HashSet<>());
            }
        }

        if (perms == null) return false;

        // Wildcard & Hierarchy matching (e.g. verge.group.* covers verge.group.edit)
        if (perms.containsKey(permission)) {
            // An exact node takes priority over any wildcard, whether it grants or denies.
            return perms.get(permission);
        }

        // Strips one segment at a time, nearest wildcard first: for a.b.c it tries a.b.* and then
        // a.*, and * is checked last below.
        String node = permission;
        while (node.lastIndexOf('.') != -1) {
            node = node.substring(0, node.lastIndexOf('.'));
            if (perms.containsKey(node + ".*")) {
                return perms.get(node + ".*");
            }
        }

        if (perms.containsKey("*")) {
            return perms.get("*");
        }

        // No exact or wildcard match means denied.
        return false;
    }
}
