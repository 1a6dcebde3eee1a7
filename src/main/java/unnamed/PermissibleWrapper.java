/*
 * Makes a player's Bukkit permission checks consult Verge's per-player permission map first. Each
 * check asks getOverride, which tries the exact node, then its parent wildcards, then "*". If none
 * of these is stored, the check falls back to nodes set on this PermissibleBase, then to the
 * wrapped original, and then to the base class. The Permission overloads reduce to the String
 * versions by node name.
 */
package unnamed;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.evteno.verge.Verge;

public class PermissibleWrapper extends PermissibleBase {

    private final Player player;
    /**
     * The permissible this one replaced, kept so that unresolved checks can defer to it; when it
     * is null, the base class answers.
     */
    private final PermissibleBase original;
    private final Verge verge;

    public PermissibleWrapper(Player player, PermissibleBase original, Verge verge) {
        super(player);
        this.player = player;
        this.original = original;
        this.verge = verge;
    }

    public PermissibleBase getOriginal() {
        return original;
    }

    @Override
    public boolean hasPermission(String permission) {
        if (permission == null) return false;

        Boolean override = getOverride(permission);
        if (override != null) {
            return override;
        }

        // Attachments made on this wrapper come before the original, so a node set here hides the
        // original's value.
        if (super.isPermissionSet(permission)) {
            return super.hasPermission(permission);
        }

        if (original != null) {
            return original.hasPermission(permission);
        }

        return super.hasPermission(permission);
    }

    @Override
    public boolean hasPermission(Permission permission) {
        if (permission == null) return false;
        return hasPermission(permission.getName());
    }

    @Override
    public boolean isPermissionSet(String permission) {
        if (permission == null) return false;

        Boolean override = getOverride(permission);
        if (override != null) {
            return true;
        }

        if (super.isPermissionSet(permission)) {
            return true;
        }

        if (original != null) {
            return original.isPermissionSet(permission);
        }

        return super.isPermissionSet(permission);
    }

    @Override
    public boolean isPermissionSet(Permission permission) {
        if (permission == null) return false;
        return isPermissionSet(permission.getName());
    }

    private Boolean getOverride(String permission) {
        Map<String, Boolean> permMap = verge.getPermissionManager().getPermissions(player.getUniqueId());
        // A null map from the permission manager means no override, so the check falls through to
        // the Bukkit chain.
        if (permMap == null) return null;

        // A key stored with a null value also returns null, which callers treat as unset.
        if (permMap.containsKey(permission)) {
            return permMap.get(permission);
        }

        // walk up the node looking for wildcards, e.g. a.b.c -> a.b.* -> a.*
        String node = permission;
        int dotIndex;
        // A node with no dot, such as "fly", skips this loop and goes straight to the "*" check.
        while ((dotIndex = node.lastIndexOf('.')) != -1) {
            node = node.substring(0, dotIndex);
            String wildcard = node + ".*";
            if (permMap.containsKey(wildcard)) {
                return permMap.get(wildcard);
            }
        }

        if (permMap.containsKey("*")) {
            return permMap.get("*");
        }

        return null;
    }
}
