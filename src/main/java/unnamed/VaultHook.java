/*
 * Exposes Verge to Vault-based plugins by registering a Vault Permission provider and a Vault Chat
 * provider with Bukkit's services manager, once it confirms that Vault's classes can be loaded.
 * The permission provider reads and edits groups and users through the data manager, and refreshes
 * live permissions after edits. Player checks go through Bukkit or the permission manager. The
 * chat provider is built on that permission provider and answers prefix, suffix and group queries
 * through VergeAPI and stored group data. No method of either provider reads its world argument,
 * so the answers are the same in every world.
 */
package unnamed;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.evteno.verge.Verge;
import org.evteno.verge.api.VergeAPI;

public class VaultHook {

    private final Verge verge;

    public VaultHook(Verge verge) {
        this.verge = verge;
    }

    public void registerVault() {
        try {
            // These lookups only test that Vault is present; if either class is missing, the
            // ClassNotFoundException skips both registrations and logs the skip instead.
            Class.forName("net.milkbowl.vault.chat.Chat");
            Class.forName("net.milkbowl.vault.permission.Permission");

            ServicesManager sm = Bukkit.getServicesManager();

            VaultPermission vaultPermission = new VaultPermission(verge);
            // Highest priority makes these providers the top registration for consumers that ask
            // the services manager for the preferred provider.
            sm.register(Permission.class, vaultPermission, verge, ServicePriority.Highest);

            // The permission provider is created first because Vault's Chat base class takes a
            // Permission instance in its constructor.
            VaultChat vaultChat = new VaultChat(verge, vaultPermission);
            sm.register(Chat.class, vaultChat, verge, ServicePriority.Highest);

            verge.getLogger().info("Successfully hooked into Vault!");
        } catch (ClassNotFoundException e) {
            verge.getLogger().info("Vault not found - skipping Vault integration.");
        }
    }

    /**
     * Vault Permission provider backed by Verge's permission manager and data manager.
     */
    static class VaultPermission extends Permission {

        private final Verge verge;

        VaultPermission(Verge verge) {
            this.verge = verge;
        }

        @Override
        public String getName() {
            return "Verge";
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean hasSuperPermsCompat() {
            return true;
        }

        @Override
        public boolean hasGroupSupport() {
            return true;
        }

        @Override
        public boolean playerHas(String world, String player, String permission) {
            // An online player is checked through Bukkit's own hasPermission on the player. An
            // offline name is resolved to an OfflinePlayer and checked by the permission manager
            // using its UUID and name.
            Player p = Bukkit.getPlayerExact(player);
            if (p != null) return p.hasPermission(permission);
            OfflinePlayer op = Bukkit.getOfflinePlayer(player);
            return verge.getPermissionManager().hasPermission(op.getUniqueId(), op.getName(), permission);
        }

        @Override
        public boolean playerHas(String world, OfflinePlayer op, String permission) {
            // Unlike the String overload, this one always asks the permission manager, even for a
            // player who is online.
            if (op == null) return false;
            return verge.getPermissionManager().hasPermission(op.getUniqueId(), op.getName(), permission);
        }

        @Override
        public boolean playerAdd(String world, String player, String permission) {
            return false;
        }

        @Override
        public boolean playerAdd(String world, OfflinePlayer op, String permission) {
            return false;
        }

        @Override
        public boolean playerRemove(String world, String player, String permission) {
            return false;
        }

        @Override
        public boolean playerRemove(String world, OfflinePlayer op, String permission) {
            return false;
        }

        @Override
        public boolean groupHas(String world, String group, String permission) {
            // Reads only the group's own permission map, by exact key. An entry stored as true
            // gives true; a missing, null or false entry gives false, as does an unknown group.
            Group g = verge.getDataManager().getGroup(group);
            if (g == null) return false;
            Boolean val = g.getPermissions().get(permission);
            return val != null && val;
        }

        @Override
        public boolean groupAdd(String world, String group, String permission) {
            Group g = verge.getDataManager().getGroup(group);
            if (g == null) return false;
            // Grants the node as true, saves all groups, then calls refreshAll so online players
            // pick up the change. An unknown group returns false and nothing is saved.
            g.setPermission(permission, true);
            verge.getDataManager().saveGroups();
            verge.getPermissionManager().refreshAll();
            return true;
        }

        @Override
        public boolean groupRemove(String world, String group, String permission) {
            Group g = verge.getDataManager().getGroup(group);
            if (g == null) return false;
            // Follows the same save-then-refresh order as groupAdd, after dropping the node from
            // the group.
            g.removePermission(permission);
            verge.getDataManager().saveGroups();
            verge.getPermissionManager().refreshAll();
            return true;
        }

        @Override
        public boolean playerInGroup(String world, String player, String group) {
            // Each name-based overload resolves an OfflinePlayer and delegates, so the behaviour
            // lives in the OfflinePlayer version.
            OfflinePlayer op = Bukkit.getOfflinePlayer(player);
            return playerInGroup(world, op, group);
        }

        @Override
        public boolean playerInGroup(String world, OfflinePlayer op, String group) {
            if (op == null) return false;
            User u = verge.getDataManager().getOfflineUser(op.getUniqueId(), op.getName());
            // Membership is tested against getInheritedGroups, while playerAddGroup and
            // playerRemoveGroup edit getParents. A player with no stored record is in no group.
            return u != null && u.getInheritedGroups().contains(group);
        }

        @Override
        public boolean playerAddGroup(String world, String player, String group) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(player);
            return playerAddGroup(world, op, group);
        }

        @Override
        public boolean playerAddGroup(String world, OfflinePlayer op, String group) {
            if (op == null) return false;
            User u = verge.getDataManager().getOfflineUser(op.getUniqueId(), op.getName());
            // A player with no stored record gets a new User whose primary group is the configured
            // default-group, or "default" if that setting is absent. The new User is saved only if
            // a parent is actually added below.
            if (u == null) {
                u = new User(op.getUniqueId(), op.getName());
                u.setPrimaryGroup(verge.getConfig().getString("default-group", "default"));
            }
            // Adding a group that is already present changes nothing and still returns true. Only
            // a real addition saves the user, and refreshes live permissions if the player is
            // online.
            if (!u.getParents().contains(group)) {
                u.getParents().add(group);
                verge.getDataManager().saveUser(u);
                if (op.isOnline()) {
                    verge.getPermissionManager().refreshPermissions(op.getUniqueId());
                }
            }
            return true;
        }

        @Override
        public boolean playerRemoveGroup(String world, String player, String group) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(player);
            return playerRemoveGroup(world, op, group);
        }

        @Override
        public boolean playerRemoveGroup(String world, OfflinePlayer op, String group) {
            if (op == null) return false;
            User u = verge.getDataManager().getOfflineUser(op.getUniqueId(), op.getName());
            if (u == null) return false;
            // remove reports whether the group was present, so saving and refreshing happen only
            // on a real removal. The method returns true either way, and returns false only for a
            // null player or one with no stored record.
            if (u.getParents().remove(group)) {
                verge.getDataManager().saveUser(u);
                if (op.isOnline()) {
                    verge.getPermissionManager().refreshPermissions(op.getUniqueId());
                }
            }
            return true;
        }

        @Override
        public String[] getPlayerGroups(String world, String player) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(player);
            return getPlayerGroups(world, op);
        }

        @Override
        public String[] getPlayerGroups(String world, OfflinePlayer op) {
            if (op == null) return new String[0];
            User u = verge.getDataManager().getOfflineUser(op.getUniqueId(), op.getName());
            // A player with no stored record is reported as being only in the configured default
            // group, and a null player gets an empty array.
            if (u == null) return new String[]{verge.getConfig().getString("default-group", "default")};
            return u.getInheritedGroups().toArray(new String[0]);
        }

        @Override
        public String getPrimaryGroup(String world, String player) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(player);
            return getPrimaryGroup(world, op);
        }

        @Override
        public String getPrimaryGroup(String world, OfflinePlayer op) {
            if (op == null) return "";
            User u = verge.getDataManager().getOfflineUser(op.getUniqueId(), op.getName());
            // Uses the same fallback as getPlayerGroups: no stored record yields the default-group
            // setting, and a null player yields an empty string.
            return u != null ? u.getPrimaryGroup() : verge.getConfig().getString("default-group", "default");
        }

        @Override
        public String[] getGroups() {
            // Lists the names of all groups the data manager returns, in its iteration order.
            return verge.getDataManager().getGroups().stream()
                    .map(Group::getName)
                    .toArray(String[]::new);
        }
    }

    /**
     * Vault Chat provider. Player prefix, suffix and group queries go through VergeAPI, and group
     * prefix and suffix come from stored group data.
     */
    static class VaultChat extends Chat {

        private final Verge verge;

        VaultChat(Verge verge, VaultPermission vp) {
            super(vp);
            this.verge = verge;
        }

        @Override
        public String getName() {
            return "Verge";
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public String getPlayerPrefix(String world, String player) {
            // Name-based lookups resolve the name to an OfflinePlayer before asking VergeAPI.
            return VergeAPI.getPrefix(Bukkit.getOfflinePlayer(player));
        }

        @Override
        public String getPlayerPrefix(Player player) {
            return VergeAPI.getPrefix(player);
        }

        @Override
        public String getPlayerPrefix(String world, OfflinePlayer player) {
            return VergeAPI.getPrefix(player);
        }

        @Override
        public String getPlayerSuffix(String world, String player) {
            return VergeAPI.getSuffix(Bukkit.getOfflinePlayer(player));
        }

        @Override
        public String getPlayerSuffix(Player player) {
            return VergeAPI.getSuffix(player);
        }

        @Override
        public String getPlayerSuffix(String world, OfflinePlayer player) {
            return VergeAPI.getSuffix(player);
        }

        @Override
        public void setPlayerPrefix(String world, String player, String prefix) {

        }

        @Override
        public void setPlayerPrefix(String world, OfflinePlayer player, String prefix) {
        }

        @Override
        public void setPlayerPrefix(Player player, String prefix) {
        }

        @Override
        public void setPlayerSuffix(String world, String player, String suffix) {
        }

        @Override
        public void setPlayerSuffix(String world, OfflinePlayer player, String suffix) {
        }

        @Override
        public void setPlayerSuffix(Player player, String suffix) {
        }

        @Override
        public String getGroupPrefix(String world, String group) {
            Group g = verge.getDataManager().getGroup(group);
            if (g == null) return "";
            // The stored group prefix is colorized here, and an unknown group yields an empty
            // string rather than null.
            return ChatFormatter.colorize(g.getPrefix());
        }

        @Override
        public String getGroupSuffix(String world, String group) {
            Group g = verge.getDataManager().getGroup(group);
            if (g == null) return "";
            return ChatFormatter.colorize(g.getSuffix());
        }

        @Override
        public void setGroupPrefix(String world, String group, String prefix) {
        }

        @Override
        public void setGroupSuffix(String world, String group, String suffix) {
        }

        @Override
        public String getPrimaryGroup(String world, String player) {
            return VergeAPI.getPrimaryGroup(Bukkit.getOfflinePlayer(player));
        }

        @Override
        public String getPrimaryGroup(Player player) {
            return VergeAPI.getPrimaryGroup(player);
        }

        @Override
        public String getPrimaryGroup(String world, OfflinePlayer player) {
            return VergeAPI.getPrimaryGroup(player);
        }

        @Override
        public String[] getPlayerGroups(String world, String player) {
            // Routes through the OfflinePlayer overload. That overload and the Player overload
            // both turn VergeAPI's group collection into an array.
            OfflinePlayer op = Bukkit.getOfflinePlayer(player);
            return getPlayerGroups(world, op);
        }

        @Override
        public String[] getPlayerGroups(Player player) {
            return VergeAPI.getGroups(player).toArray(new String[0]);
        }

        @Override
        public String[] getPlayerGroups(String world, OfflinePlayer player) {
            return VergeAPI.getGroups(player).toArray(new String[0]);
        }

        @Override
        public int getPlayerInfoInteger(String world, String player, String node, int defaultValue) {
            return defaultValue;
        }

        @Override
        public void setPlayerInfoInteger(String world, String player, String node, int value) {
        }

        @Override
        public int getGroupInfoInteger(String world, String group, String node, int defaultValue) {
            return defaultValue;
        }

        @Override
        public void setGroupInfoInteger(String world, String group, String node, int value) {
        }

        @Override
        public double getPlayerInfoDouble(String world, String player, String node, double defaultValue) {
            return defaultValue;
        }

        @Override
        public void setPlayerInfoDouble(String world, String player, String node, double value) {
        }

        @Override
        public double getGroupInfoDouble(String world, String group, String node, double defaultValue) {
            return defaultValue;
        }

        @Override
        public void setGroupInfoDouble(String world, String group, String node, double value) {
        }

        @Override
        public boolean getPlayerInfoBoolean(String world, String player, String node, boolean defaultValue) {
            return defaultValue;
        }

        @Override
        public void setPlayerInfoBoolean(String world, String player, String node, boolean value) {
        }

        @Override
        public boolean getGroupInfoBoolean(String world, String group, String node, boolean defaultValue) {
            return defaultValue;
        }

        @Override
        public void setGroupInfoBoolean(String world, String group, String node, boolean value) {
        }

        @Override
        public String getPlayerInfoString(String world, String player, String node, String defaultValue) {
            return defaultValue;
        }

        @Override
        public void setPlayerInfoString(String world, String player, String node, String value) {
        }

        @Override
        public String getGroupInfoString(String world, String group, String node, String defaultValue) {
            return defaultValue;
        }

        @Override
        public void setGroupInfoString(String world, String group, String node, String value) {
        }
    }
}
