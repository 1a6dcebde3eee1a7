package org.bukkit.permissions;

/**
 * Stand-in for the Bukkit API's ServerOperator.
 */
public interface ServerOperator {
    boolean isOp();
}
