package org.bukkit.permissions;

/**
 * Stand-in for the Bukkit API's PermissibleBase. It holds no attachments, so no node is set and
 * every node is answered with the operator status.
 */
public class PermissibleBase {
    private final ServerOperator opable;

    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
    }

    public boolean isPermissionSet(String name) {
        return false;
    }

    public boolean isPermissionSet(Permission perm) {
        return isPermissionSet(perm.getName());
    }

    public boolean hasPermission(String name) {
        return opable.isOp();
    }

    public boolean hasPermission(Permission perm) {
        return hasPermission(perm.getName());
    }
}
