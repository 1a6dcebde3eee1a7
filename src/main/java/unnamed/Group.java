/*
 * Holds one permission group as a plain mutable record: a name fixed at construction, a weight,
 * prefix and suffix text, the names of its parent groups, and a map from permission node to
 * granted or denied.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Group {
    private final String name;
    /**
     * PermissionManager merges higher-weight groups later, so a higher weight wins on conflicting
     * nodes.
     */
    private int weight;
    private String prefix;
    private String suffix;
    /**
     * These names are resolved later, case-insensitively, through PermissionDataManager.getGroup;
     * names that match no group are skipped.
     */
    private List<String> parents;
    private Map<String, Boolean> permissions;

    public Group(String name) {
        this.name = name;
        this.weight = 0;
        this.prefix = "";
        this.suffix = "";
        this.parents = new ArrayList<>();
        this.permissions = new HashMap<>();
    }

    public String getName() {
        return name;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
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

    /**
     * Returns the live list, not a copy, so callers edit the group directly.
     */
    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

    public Map<String, Boolean> getPermissions() {
        return permissions;
    }

    public void setPermissions(Map<String, Boolean> permissions) {
        this.permissions = permissions;
    }

    /**
     * A false value stores an explicit denial, which is not the same as removing the node: it
     * still overrides a true from a lower-weight group or from a parent.
     */
    public void setPermission(String permission, boolean value) {
        this.permissions.put(permission, value);
    }

    public void removePermission(String permission) {
        this.permissions.remove(permission);
    }
}
