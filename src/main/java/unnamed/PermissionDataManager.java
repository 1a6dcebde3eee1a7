/*
 * Loads and saves groups and users as YAML in the plugin data folder: groups.yml holds every group
 * keyed by name, and users/<uuid>.yml holds one user each. Groups live in memory keyed by
 * lowercased name, and loaded users are kept by UUID, both in concurrent maps. setup must run
 * first so that the folders and a starting groups.yml exist before loadGroups reads them. Every
 * YAML config here uses '/' as its path separator, so dotted permission nodes stay single keys
 * rather than nested sections.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.evteno.verge.Verge;

public class PermissionDataManager {

    private final Verge plugin;
    private final File groupsFile;
    private final File usersFolder;

    /**
     * Keys are lowercased names, while each Group keeps its original case; saveGroups writes that
     * original case back as the YAML key.
     */
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    /**
     * Only users brought in through loadUser are cached here; getOfflineUser reads a file without
     * caching the result.
     */
    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    /**
     * Set when groups.yml, or a user's file, fails to load. Such a file is not saved over until it
     * loads again, so a typo in it does not cost the data it holds.
     */
    private volatile boolean groupsUnreadable;
    /**
     * Holds the UUIDs whose file failed to parse in loadUser. saveUser skips these, and the next
     * loadUser clears the mark before trying again.
     */
    private final Set<UUID> unreadableUsers = ConcurrentHashMap.newKeySet();

    public PermissionDataManager(Verge plugin) {
        this.plugin = plugin;
        this.groupsFile = new File(plugin.getDataFolder(), "groups.yml");
        this.usersFolder = new File(plugin.getDataFolder(), "users");
    }

    /**
     * mkdirs also creates any missing parent folders. saveResource with false copies the bundled
     * groups.yml only when none exists, so an edited file is not replaced.
     */
    public void setup() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        if (!usersFolder.exists()) {
            usersFolder.mkdirs();
        }
        if (!groupsFile.exists()) {
            plugin.saveResource("groups.yml", false);
        }
        loadGroups();
    }

    public void loadGroups() {
        // The map is cleared first, so if the file fails to load the method returns with no groups
        // at all and no default group added, and saveGroups leaves the file alone.
        groups.clear();
        // The flag is reset here so that a reload which now succeeds allows saving again.
        groupsUnreadable = false;
        YamlConfiguration config = new YamlConfiguration();
        // The '/' separator makes a key like verge.group.edit read as one permission rather than
        // as nested sections.
        config.options().pathSeparator('/');
        try {
            config.load(groupsFile);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Could not load groups.yml", e);
            groupsUnreadable = true;
            return;
        }

        // Top-level keys are group names. Missing fields fall back to weight 0 and an empty
        // prefix, suffix and parent list.
        for (String name : config.getKeys(false)) {
            Group group = new Group(name);
            group.setWeight(config.getInt(name + "/weight", 0));
            group.setPrefix(config.getString(name + "/prefix", ""));
            group.setSuffix(config.getString(name + "/suffix", ""));
            group.setParents(config.getStringList(name + "/parents"));

            ConfigurationSection permsSec = config.getConfigurationSection(name + "/permissions");
            if (permsSec != null) {
                for (String perm : permsSec.getKeys(false)) {
                    // getBoolean gives false for a value that is not a boolean, so such a node
                    // becomes a denial.
                    boolean value = permsSec.getBoolean(perm);
                    group.setPermission(perm, value);
                }
            }
            // The lowercased key makes lookups case-insensitive. Two keys that differ only in case
            // collapse to the one read last.
            groups.put(name.toLowerCase(), group);
        }

        // Ensure default group exists
        String defaultName = plugin.getConfig().getString("default-group", "default");
        // When the configured default group is absent, it is created with weight 1 and a member
        // prefix, and the file is rewritten at once.
        if (!groups.containsKey(defaultName.toLowerCase())) {
            Group defGroup = new Group(defaultName);
            defGroup.setWeight(1);
            defGroup.setPrefix("&7[Member] &7");
            groups.put(defaultName.toLowerCase(), defGroup);
            saveGroups();
        }
    }

    /**
     * Rebuilds the whole file from memory, so entries in groups.yml that are not in the map are
     * dropped. Nothing is written while groups.yml fails to load.
     */
    public void saveGroups() {
        if (groupsUnreadable) {
            plugin.getLogger().log(Level.SEVERE, "Could not save groups.yml: it failed to load, fix it and reload");
            return;
        }
        // Each group's entries go under its original-case name; a group with no permissions writes
        // no permissions section.
        YamlConfiguration config = new YamlConfiguration();
        config.options().pathSeparator('/');

        for (Group group : groups.values()) {
            String path = group.getName();
            config.set(path + "/weight", group.getWeight());
            config.set(path + "/prefix", group.getPrefix());
            config.set(path + "/suffix", group.getSuffix());
            config.set(path + "/parents", group.getParents());

            for (Map.Entry<String, Boolean> entry : group.getPermissions().entrySet()) {
                // Building the path with '/' keeps a node such as a.b.* as a single key under
                // permissions.
                config.set(path + "/permissions/" + entry.getKey(), entry.getValue());
            }
        }

        try {
            // A failed write is only logged; the groups in memory stay as they are.
            config.save(groupsFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save groups.yml", e);
        }
    }

    /**
     * The user is always cached, even when the file is missing or fails to parse. If parsing
     * fails, the constructor defaults stay in place, including primary group "default" rather than
     * the configured default-group, and saveUser leaves the file alone until it loads.
     */
    public User loadUser(UUID uuid, String name) {
        File userFile = new File(usersFolder, uuid.toString() + ".yml");
        // The user starts from the constructor defaults, which any field absent from the file
        // keeps. The primary group is the exception: when the file exists but has no primary-group
        // entry, it falls back to the configured default-group.
        User user = new User(uuid, name);
        // The mark is cleared before loading so that a file which now parses can be saved again; a
        // failure below sets it back.
        unreadableUsers.remove(uuid);

        if (userFile.exists()) {
            YamlConfiguration config = new YamlConfiguration();
            config.options().pathSeparator('/');
            try {
                config.load(userFile);
                // A name stored in the file takes priority over the name passed in.
                user.setName(config.getString("name", name));
                user.setPrimaryGroup(config.getString("primary-group", plugin.getConfig().getString("default-group", "default")));
                user.setParents(config.getStringList("parents"));
                user.setPrefix(config.getString("prefix", ""));
                user.setSuffix(config.getString("suffix", ""));

                ConfigurationSection permsSec = config.getConfigurationSection("permissions");
                if (permsSec != null) {
                    for (String perm : permsSec.getKeys(false)) {
                        boolean value = permsSec.getBoolean(perm);
                        user.setPermission(perm, value);
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Could not load user data for " + uuid, e);
                unreadableUsers.add(uuid);
            }
        } else {
            // A new user with no file gets the configured default group; nothing is written until
            // saveUser is called.
            user.setPrimaryGroup(plugin.getConfig().getString("default-group", "default"));
        }

        // The user is cached even after a failed parse, so getUser returns this defaults object.
        users.put(uuid, user);
        return user;
    }

    /**
     * Overwrites the user's file with the current in-memory state. Permissions go under
     * permissions/<node>, using '/' so dots stay in the key. A file that failed to load is kept.
     */
    public void saveUser(User user) {
        if (unreadableUsers.contains(user.getUuid())) {
            plugin.getLogger().log(Level.SEVERE, "Could not save user data for " + user.getUuid() + ": its file failed to load");
            return;
        }
        File userFile = new File(usersFolder, user.getUuid().toString() + ".yml");
        YamlConfiguration config = new YamlConfiguration();
        config.options().pathSeparator('/');

        config.set("name", user.getName());
        config.set("primary-group", user.getPrimaryGroup());
        config.set("parents", user.getParents());
        config.set("prefix", user.getPrefix());
        config.set("suffix", user.getSuffix());

        for (Map.Entry<String, Boolean> entry : user.getPermissions().entrySet()) {
            config.set("permissions/" + entry.getKey(), entry.getValue());
        }

        try {
            config.save(userFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save user data for " + user.getUuid(), e);
        }
    }

    /**
     * This only drops the cache entry and does not save, so changes made since the last saveUser
     * are lost unless saved first.
     */
    public void unloadUser(UUID uuid) {
        users.remove(uuid);
    }

    public Group getGroup(String name) {
        if (name == null) return null;
        return groups.get(name.toLowerCase());
    }

    /**
     * A new group keeps the case given here as its saved name, starts with weight 0 and empty
     * fields, and is saved immediately. An existing group is returned unchanged, whatever case the
     * caller used.
     */
    public Group getOrCreateGroup(String name) {
        if (name == null) return null;
        if (groups.containsKey(name.toLowerCase())) {
            return groups.get(name.toLowerCase());
        }
        Group group = new Group(name);
        groups.put(name.toLowerCase(), group);
        saveGroups();
        return group;
    }

    /**
     * Removes the group by lowercase name and rewrites the file. Users and groups that still name
     * it keep the name; getGroup then returns null for it, and permission calculation skips it.
     */
    public boolean deleteGroup(String name) {
        if (name == null) return false;
        if (groups.remove(name.toLowerCase()) != null) {
            saveGroups();
            return true;
        }
        return false;
    }

    /**
     * Returns a live view of the map, so it reflects later additions and removals.
     */
    public Collection<Group> getGroups() {
        return groups.values();
    }

    public User getUser(UUID uuid) {
        return users.get(uuid);
    }

    /**
     * Prefers the cached user. Otherwise it parses the file into a fresh User that is neither
     * cached nor marked unreadable, so its edits reach disk only through an explicit saveUser.
     * Unlike loadUser, it returns null when there is no file or the file fails to parse.
     */
    public User getOfflineUser(UUID uuid, String name) {
        User cached = users.get(uuid);
        if (cached != null) return cached;

        File userFile = new File(usersFolder, uuid.toString() + ".yml");
        if (userFile.exists()) {
            User user = new User(uuid, name);
            YamlConfiguration config = new YamlConfiguration();
            config.options().pathSeparator('/');
            try {
                config.load(userFile);
                user.setName(config.getString("name", name));
                user.setPrimaryGroup(config.getString("primary-group", plugin.getConfig().getString("default-group", "default")));
                user.setParents(config.getStringList("parents"));
                user.setPrefix(config.getString("prefix", ""));
                user.setSuffix(config.getString("suffix", ""));

                ConfigurationSection permsSec = config.getConfigurationSection("permissions");
                if (permsSec != null) {
                    for (String perm : permsSec.getKeys(false)) {
                        boolean value = permsSec.getBoolean(perm);
                        user.setPermission(perm, value);
                    }
                }
                return user;
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Could not load offline user data for " + uuid, e);
                return null;
            }
        }
        return null;
    }

    public Collection<User> getUsers() {
        return users.values();
    }

    /**
     * Saves each cached user; saveUser skips and logs the ones whose file failed to load.
     */
    public void saveAllUsers() {
        for (User user : users.values()) {
            saveUser(user);
        }
    }
}
