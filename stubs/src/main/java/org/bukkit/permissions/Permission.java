package org.bukkit.permissions;

import java.util.Map;

/**
 * Stand-in for the Bukkit API's Permission: a node registered from a plugin.yml, with its children.
 */
public class Permission {
    private final String name;
    private final Map<String, Boolean> children;

    public Permission(String name, Map<String, Boolean> children) {
        this.name = name;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }
}
