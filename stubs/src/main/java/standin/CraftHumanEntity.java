package standin;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;

/**
 * Stand-in for the server's human entity: its non-final field perm answers the player's permission
 * checks, so a permissions plugin can swap it for a wrapper.
 */
public abstract class CraftHumanEntity implements Player {
    protected PermissibleBase perm = new PermissibleBase(this);

    @Override
    public boolean hasPermission(String name) {
        return perm.hasPermission(name);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return perm.isPermissionSet(name);
    }
}
