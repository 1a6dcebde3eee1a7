/*
 * Holds one player's permission data as a plain mutable record: UUID, last known name, primary
 * group, extra parent groups, prefix, suffix, and per-node grants or denials. getInheritedGroups
 * gives the ordered list of group names that permission calculation starts from.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class User {
    private final UUID uuid;
    private String name;
    private String primaryGroup;
    private List<String> parents;
    private String prefix;
    private String suffix;
    private Map<String, Boolean> permissions;

    public User(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        // This is the literal "default", not the configured default-group; PermissionDataManager
        // sets the real value when loading.
        this.primaryGroup = "default";
        this.parents = new ArrayList<>();
        this.prefix = "";
        this.suffix = "";
        this.permissions = new HashMap<>();
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrimaryGroup() {
        return primaryGroup;
    }

    public void setPrimaryGroup(String primaryGroup) {
        this.primaryGroup = primaryGroup;
    }

    /**
     * Returns the live list, as getPermissions returns the live map, so changes by callers affect
     * this user directly.
     */
    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public Map<String, Boolean> getPermissions() {
        return permissions;
    }

    public void setPermissions(Map<String, Boolean> permissions) {
        this.permissions = permissions;
    }

    /**
     * A false value stores an explicit denial, which overrides any group's grant for that node.
     */
    public void setPermission(String permission, boolean value) {
        this.permissions.put(permission, value);
    }

    public void removePermission(String permission) {
        this.permissions.remove(permission);
    }

    /**
     * Lists the primary group first, then the parents in order with exact duplicates dropped; a
     * blank primary group is left out. The duplicate check is case-sensitive, so Admin and admin
     * both stay, though PermissionManager still merges that group only once.
     */
    public List<String> getInheritedGroups() {
        List<String> all = new ArrayList<>();
        if (primaryGroup != null && !primaryGroup.trim().isEmpty()) {
            all.add(primaryGroup);
        }
        for (String parent : parents) {
            if (!all.contains(parent)) {
                all.add(parent);
            }
        }
        return all;
    }
}
