/*
 * Implements the /verge command and its tab completion. The admin subcommands edit groups and
 * users held by the plugin's data manager, save them, and ask the permission manager to refresh.
 * The editor subcommand serializes every loaded group and user to JSON, posts it to a web editor
 * service, and starts a per-player async poll that pulls newer versions and applies them on the
 * main thread. applyeditor pulls one snapshot by key. Two concurrent maps keyed by player UUID
 * hold each player's poll task and session key, and cleanupPollTasks cancels the tasks and asks
 * the service to delete the sessions.
 */
package org.evteno.verge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import unnamed.ChatFormatter;
import unnamed.Group;
import unnamed.TutorialManager;
import unnamed.User;

/**
 * Registered as both executor and tab completer; the plugin reference and both session maps are
 * package-private rather than private.
 */
public class VergeCommand implements CommandExecutor, TabCompleter {

    /**
     * Fallback base address for the web editor service; request paths such as /api/save and
     * /api/poll/ are appended to it directly.
     */
    private static final String EDITOR_URL = "https://editor.example";
    final Verge plugin;
    /**
     * Poll task of each player's current editor session, keyed by player UUID; startPollingTask
     * keeps it to one entry per player, and a concurrent map is used because async tasks read and
     * write it.
     */
    final Map<UUID, BukkitTask> activePollTasks = new ConcurrentHashMap<>();
    /**
     * Service-side session key for the same players as activePollTasks, kept so the session can be
     * deleted when its poll task stops, is replaced or is cleaned up.
     */
    final Map<UUID, String> activeSessionKeys = new ConcurrentHashMap<>();

    public VergeCommand(Verge plugin) {
        this.plugin = plugin;
    }

    /**
     * The editor's address, read at each use from config.yml's editor-url, with EDITOR_URL as the
     * fallback.
     */
    private String editorUrl() {
        return plugin.getConfig().getString("editor-url", EDITOR_URL);
    }

    /**
     * Every plugin message gets the same [Verge] tag and goes through ChatFormatter.colorize; the
     * editor code also calls this from async scheduler threads.
     */
    void sendMessage(CommandSender sender, String message) {
        sender.sendMessage(ChatFormatter.colorize("&8[&bVerge&8] " + message));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /verge shows the help list to any sender, before any permission check.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Only the subcommand word is lowercased here; each handler does its own matching on the
        // later arguments.
        String sub = args[0].toLowerCase();

        // tutorial is dispatched before the verge.admin check, so any player may use it.
        if (sub.equals("tutorial")) {
            handleTutorialCommand(sender, args);
            return true;
        }

        // Every other subcommand, including an unknown word that would only show help, requires
        // verge.admin.
        if (!sender.hasPermission("verge.admin")) {
            sendMessage(sender, "&cYou do not have permission to execute this command.");
            return true;
        }

        // Config is reloaded first, then groups, then refreshAll, so online players' permissions
        // are rebuilt from the freshly loaded groups.
        if (sub.equals("reload")) {
            plugin.reloadConfig();
            plugin.getDataManager().loadGroups();
            plugin.getPermissionManager().refreshAll();
            sendMessage(sender, "&aConfiguration and groups successfully reloaded!");
            return true;
        }

        if (sub.equals("group")) {
            handleGroupCommand(sender, args);
            return true;
        }

        if (sub.equals("user")) {
            handleUserCommand(sender, args);
            return true;
        }

        if (sub.equals("editor")) {
            handleEditorCommand(sender, args);
            return true;
        }

        if (sub.equals("applyeditor")) {
            handleApplyEditorCommand(sender, args);
            return true;
        }

        // Returning true even here keeps Bukkit from printing the command's usage text, since the
        // help list is already shown.
        sendHelp(sender);
        return true;
    }

    /**
     * Each branch is matched by argument count plus args[2] and returns on its own; the closing
     * error only shows when nothing matched, including a permission, parent or meta call with an
     * unknown action. Mutating branches save the groups and then call refreshAll.
     */
    private void handleGroupCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /verge group <group|list> [action]");
            return;
        }

        String groupName = args[1];
        // list is checked as a keyword before any group lookup, case-insensitively.
        if (groupName.equalsIgnoreCase("list")) {
            Collection<Group> groups = plugin.getDataManager().getGroups();
            sendMessage(sender, "&7--- &bVerge Groups List &7---");
            for (Group g : groups) {
                sender.sendMessage(ChatFormatter.colorize("&8- &f" + g.getName() + " &7(Weight: " + g.getWeight() + ", Parents: " + g.getParents() + ")"));
            }
            return;
        }

        // group may be null here; only the create branch below accepts a missing group, every
        // later branch needs it to exist.
        Group group = plugin.getDataManager().getGroup(groupName);

        // /verge group <name> create
        if (args.length == 3 && args[2].equalsIgnoreCase("create")) {
            if (group != null) {
                sendMessage(sender, "&cGroup '" + groupName + "' already exists.");
                return;
            }
            // getOrCreateGroup is used as the creation call once the null check above has ruled
            // out an existing group.
            plugin.getDataManager().getOrCreateGroup(groupName);
            sendMessage(sender, "&aGroup &b" + groupName + " &asuccessfully created.");
            return;
        }

        if (group == null) {
            sendMessage(sender, "&cGroup '" + groupName + "' not found. Create it with: /verge group " + groupName + " create");
            return;
        }

        // /verge group <name> delete
        if (args.length == 3 && args[2].equalsIgnoreCase("delete")) {
            // The protected name comes from config default-group, falling back to "default", and
            // is compared ignoring case, so "Default" is refused too.
            if (groupName.equalsIgnoreCase(plugin.getConfig().getString("default-group", "default"))) {
                sendMessage(sender, "&cYou cannot delete the default group.");
                return;
            }
            plugin.getDataManager().deleteGroup(groupName);
            sendMessage(sender, "&aGroup &b" + groupName + " &asuccessfully deleted.");
            // refreshAll runs after the delete so online players' permissions are recomputed
            // without the removed group.
            plugin.getPermissionManager().refreshAll();
            return;
        }

        // /verge group <name> info
        if (args.length == 3 && args[2].equalsIgnoreCase("info")) {
            sendMessage(sender, "&7--- &bGroup Info: &f" + group.getName() + " &7---");
            sender.sendMessage(ChatFormatter.colorize("&8- &eWeight: &f" + group.getWeight()));
            sender.sendMessage(ChatFormatter.colorize("&8- &ePrefix: &f\"" + group.getPrefix() + "&f\""));
            sender.sendMessage(ChatFormatter.colorize("&8- &eSuffix: &f\"" + group.getSuffix() + "&f\""));
            sender.sendMessage(ChatFormatter.colorize("&8- &eParents: &f" + group.getParents()));
            sender.sendMessage(ChatFormatter.colorize("&8- &ePermissions:"));
            // Values are Boolean; each is shown green when true and red when false.
            group.getPermissions().forEach((perm, val) -> {
                sender.sendMessage(ChatFormatter.colorize("  &8• &f" + perm + "&7: " + (val ? "&a" : "&c") + val));
            });
            return;
        }

        // /verge group <name> permission set <perm> [true/false]
        // /verge group <name> permission unset <perm>
        if (args.length >= 5 && args[2].equalsIgnoreCase("permission")) {
            String action = args[3].toLowerCase();
            String perm = args[4];

            if (action.equals("set")) {
                // The value defaults to true. Boolean.parseBoolean yields true only for "true" in
                // any case, so "yes" or "1" stores false.
                boolean value = true;
                if (args.length >= 6) {
                    value = Boolean.parseBoolean(args[5]);
                }
                group.setPermission(perm, value);
                // Groups are saved before refreshAll so the stored data and the live permissions
                // match.
                plugin.getDataManager().saveGroups();
                plugin.getPermissionManager().refreshAll();
                sendMessage(sender, "&aSet permission &e" + perm + " &ato &b" + value + " &afor group &f" + group.getName());
                return;
            } else if (action.equals("unset")) {
                group.removePermission(perm);
                plugin.getDataManager().saveGroups();
                plugin.getPermissionManager().refreshAll();
                sendMessage(sender, "&aUnset permission &e" + perm + " &afor group &f" + group.getName());
                return;
            }
        }

        // /verge group <name> parent add <parent>
        // /verge group <name> parent remove <parent>
        if (args.length == 5 && args[2].equalsIgnoreCase("parent")) {
            String action = args[3].toLowerCase();
            String parentName = args[4];

            if (action.equals("add")) {
                // Only a group naming itself is rejected here, compared ignoring case; longer
                // inheritance loops are not checked in this method.
                if (parentName.equalsIgnoreCase(group.getName())) {
                    sendMessage(sender, "&cGroup cannot inherit from itself.");
                    return;
                }
                Group parent = plugin.getDataManager().getGroup(parentName);
                if (parent == null) {
                    sendMessage(sender, "&cParent group '" + parentName + "' not found.");
                    return;
                }
                // The parent's stored name from getGroup is used, so "/verge group mod parent add
                // ADMIN" records "admin" if that is how the group is named; the contains check
                // keeps the list free of duplicates.
                if (!group.getParents().contains(parent.getName())) {
                    group.getParents().add(parent.getName());
                    plugin.getDataManager().saveGroups();
                    plugin.getPermissionManager().refreshAll();
                    sendMessage(sender, "&aGroup &b" + group.getName() + " &anow inherits from &f" + parent.getName());
                } else {
                    sendMessage(sender, "&cGroup &b" + group.getName() + " &aalready inherits from &f" + parent.getName());
                }
                return;
            } else if (action.equals("remove")) {
                // Removal uses the argument exactly as typed with equals-based matching, so a case
                // mismatch reports the group as not inherited and nothing is saved.
                if (group.getParents().remove(parentName)) {
                    plugin.getDataManager().saveGroups();
                    plugin.getPermissionManager().refreshAll();
                    sendMessage(sender, "&aRemoved parent &f" + parentName + " &afrom group &b" + group.getName());
                } else {
                    sendMessage(sender, "&cGroup &b" + group.getName() + " &adoes not inherit from &f" + parentName);
                }
                return;
            }
        }

        // /verge group <name> meta setprefix <prefix>
        // /verge group <name> meta setsuffix <suffix>
        // /verge group <name> meta setweight <weight>
        if (args.length >= 5 && args[2].equalsIgnoreCase("meta")) {
            String action = args[3].toLowerCase();
            String value = joinArgs(args, 4);

            if (action.equals("setprefix")) {
                group.setPrefix(value);
                plugin.getDataManager().saveGroups();
                plugin.getPermissionManager().refreshAll();
                sendMessage(sender, "&aSet prefix for group &b" + group.getName() + " &ato: &f\"" + value + "&f\"");
                return;
            } else if (action.equals("setsuffix")) {
                group.setSuffix(value);
                plugin.getDataManager().saveGroups();
                plugin.getPermissionManager().refreshAll();
                sendMessage(sender, "&aSet suffix for group &b" + group.getName() + " &ato: &f\"" + value + "&f\"");
                return;
            } else if (action.equals("setweight")) {
                try {
                    // The joined text is parsed whole, so "setweight 10" gives 10 while "setweight
                    // 10 20" becomes "10 20" and is rejected as not an integer.
                    int weight = Integer.parseInt(value);
                    group.setWeight(weight);
                    plugin.getDataManager().saveGroups();
                    plugin.getPermissionManager().refreshAll();
                    sendMessage(sender, "&aSet weight for group &b" + group.getName() + " &ato: &e" + weight);
                } catch (NumberFormatException e) {
                    sendMessage(sender, "&cWeight must be a valid integer.");
                }
                return;
            }
        }

        // Reached when no branch above returned, including valid-looking forms with the wrong
        // argument count.
        sendMessage(sender, "&cInvalid group command arguments.");
    }

    /**
     * Resolves the target by name, then uses the loaded User if there is one or loads it and marks
     * justCreated. Each branch ends by refreshing an online target, or by unloading a user that
     * was loaded only for this command when the player is offline.
     */
    private void handleUserCommand(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sendMessage(sender, "&cUsage: /verge user <player> <info|permission|parent|setprimary|meta>");
            return;
        }

        String targetName = args[1];
        // Bukkit.getOfflinePlayer returns a player object for any name, including one that never
        // joined, so targetUUID is always set.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        UUID targetUUID = target.getUniqueId();

        // Load or get User
        User user = plugin.getDataManager().getUser(targetUUID);
        // true only when the user was loaded by this call rather than found already loaded.
        boolean justCreated = false;
        if (user == null) {
            user = plugin.getDataManager().loadUser(targetUUID, targetName);
            justCreated = true;
        }

        String sub = args[2].toLowerCase();

        // /verge user <player> info
        if (sub.equals("info")) {
            sendMessage(sender, "&7--- &bUser Info: &f" + user.getName() + " &7---");
            sender.sendMessage(ChatFormatter.colorize("&8- &eUUID: &f" + user.getUuid()));
            sender.sendMessage(ChatFormatter.colorize("&8- &ePrimary Group: &b" + user.getPrimaryGroup()));
            sender.sendMessage(ChatFormatter.colorize("&8- &eParent Groups: &f" + user.getParents()));
            sender.sendMessage(ChatFormatter.colorize("&8- &eDirect Prefix: &f\"" + user.getPrefix() + "&f\""));
            sender.sendMessage(ChatFormatter.colorize("&8- &eDirect Suffix: &f\"" + user.getSuffix() + "&f\""));
            sender.sendMessage(ChatFormatter.colorize("&8- &eDirect Permissions:"));
            user.getPermissions().forEach((perm, val) -> {
                sender.sendMessage(ChatFormatter.colorize("  &8• &f" + perm + "&7: " + (val ? "&a" : "&c") + val));
            });
            // Online players keep their loaded User; only a temporary load of an offline player is
            // dropped after display.
            if (!target.isOnline() && justCreated) {
                plugin.getDataManager().unloadUser(targetUUID);
            }
            return;
        }

        // /verge user <player> permission set <perm> [true/false]
        // /verge user <player> permission unset <perm>
        if (args.length >= 5 && sub.equals("permission")) {
            // Same forms as the group permission branch, but changes are saved with saveUser and
            // only the target player is refreshed.
            String action = args[3].toLowerCase();
            String perm = args[4];

            if (action.equals("set")) {
                boolean val = true;
                if (args.length >= 6) {
                    val = Boolean.parseBoolean(args[5]);
                }
                user.setPermission(perm, val);
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aSet direct permission &e" + perm + " &ato &b" + val + " &afor user &f" + user.getName());
            } else if (action.equals("unset")) {
                user.removePermission(perm);
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aUnset direct permission &e" + perm + " &afor user &f" + user.getName());
            } else {
                sendMessage(sender, "&cInvalid permission action. Use 'set' or 'unset'.");
            }

            // The refresh or unload runs even after an invalid action message, so a temporary load
            // never stays loaded.
            if (target.isOnline()) {
                plugin.getPermissionManager().refreshPermissions(targetUUID);
            } else if (justCreated) {
                plugin.getDataManager().unloadUser(targetUUID);
            }
            return;
        }

        // /verge user <player> parent add <group>
        // /verge user <player> parent remove <group>
        if (args.length == 5 && sub.equals("parent")) {
            String action = args[3].toLowerCase();
            String groupName = args[4];

            if (action.equals("add")) {
                // The parent group must exist, and its stored name is what goes into the user's
                // parent list.
                Group parent = plugin.getDataManager().getGroup(groupName);
                if (parent == null) {
                    sendMessage(sender, "&cGroup '" + groupName + "' not found.");
                } else if (!user.getParents().contains(parent.getName())) {
                    user.getParents().add(parent.getName());
                    plugin.getDataManager().saveUser(user);
                    sendMessage(sender, "&aAdded group &b" + parent.getName() + " &ato parent list of user &f" + user.getName());
                } else {
                    sendMessage(sender, "&cUser &f" + user.getName() + " &aalready inherits from group &b" + parent.getName());
                }
            } else if (action.equals("remove")) {
                // As for groups, removal matches the argument exactly as typed.
                if (user.getParents().remove(groupName)) {
                    plugin.getDataManager().saveUser(user);
                    sendMessage(sender, "&aRemoved group &b" + groupName + " &afrom parent list of user &f" + user.getName());
                } else {
                    sendMessage(sender, "&cUser &f" + user.getName() + " &adoes not inherit from group &b" + groupName);
                }
            } else {
                sendMessage(sender, "&cInvalid parent action. Use 'add' or 'remove'.");
            }

            if (target.isOnline()) {
                plugin.getPermissionManager().refreshPermissions(targetUUID);
            } else if (justCreated) {
                plugin.getDataManager().unloadUser(targetUUID);
            }
            return;
        }

        // /verge user <player> setprimary <group>
        if (args.length == 4 && sub.equals("setprimary")) {
            // Exactly four arguments; the group must exist and its stored name becomes the primary
            // group.
            String groupName = args[3];
            Group group = plugin.getDataManager().getGroup(groupName);
            if (group == null) {
                sendMessage(sender, "&cGroup '" + groupName + "' not found.");
            } else {
                user.setPrimaryGroup(group.getName());
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aSet primary group of user &f" + user.getName() + " &ato &b" + group.getName());
            }

            if (target.isOnline()) {
                plugin.getPermissionManager().refreshPermissions(targetUUID);
            } else if (justCreated) {
                plugin.getDataManager().unloadUser(targetUUID);
            }
            return;
        }

        // /verge user <player> meta setprefix <prefix>
        // /verge user <player> meta setsuffix <suffix>
        if (args.length >= 5 && sub.equals("meta")) {
            String action = args[3].toLowerCase();
            // joinArgs allows spaces and strips one pair of surrounding quotes, e.g. meta
            // setprefix "&a[VIP] " keeps the trailing space inside the quotes before trimming of
            // the outer text.
            String value = joinArgs(args, 4);

            if (action.equals("setprefix")) {
                user.setPrefix(value);
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aSet direct prefix for user &f" + user.getName() + " &ato: &f\"" + value + "&f\"");
            } else if (action.equals("setsuffix")) {
                user.setSuffix(value);
                plugin.getDataManager().saveUser(user);
                sendMessage(sender, "&aSet direct suffix for user &f" + user.getName() + " &ato: &f\"" + value + "&f\"");
            } else {
                sendMessage(sender, "&cInvalid meta action. Use 'setprefix' or 'setsuffix'.");
            }

            if (target.isOnline()) {
                plugin.getPermissionManager().refreshPermissions(targetUUID);
            } else if (justCreated) {
                plugin.getDataManager().unloadUser(targetUUID);
            }
            return;
        }

        // Any unmatched form still unloads a temporary user before reporting the error.
        if (!target.isOnline() && justCreated) {
            plugin.getDataManager().unloadUser(targetUUID);
        }

        sendMessage(sender, "&cInvalid user command arguments.");
    }

    /**
     * Joins args from start with single spaces, trims the result, then strips one matching pair of
     * double or single quotes. Example: ["\"&a[Mod]", "Team\""] gives "&a[Mod] Team". The length
     * check keeps a lone quote character from counting as both ends, where substring(1, 0) would
     * throw; a start past the end gives "".
     */
    private String joinArgs(String[] args, int start) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            sb.append(args[i]).append(" ");
        }
        String result = sb.toString().trim();
        if (result.length() >= 2) {
            if ((result.startsWith("\"") && result.endsWith("\"")) || (result.startsWith("'") && result.endsWith("'"))) {
                result = result.substring(1, result.length() - 1);
            }
        }
        return result;
    }

    /**
     * Lists every subcommand to any sender, including those without verge.admin.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatFormatter.colorize("&8&m----------------------------------------"));
        sender.sendMessage(ChatFormatter.colorize("&b&lVerge Permissions &7- Help Menu"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge reload &7- Reload config & groups"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge editor &7- Open Web Editor (Live Updates)"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge applyeditor <key> &7- Apply changes manually"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge tutorial &7- Interactive permission tutorial"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge group list &7- List all groups"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge group <group> create &7- Create group"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge group <group> delete &7- Delete group"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge group <group> info &7- Show group info"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge group <group> permission set <perm> [val] &7- Set permission"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge group <group> permission unset <perm> &7- Unset permission"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge group <group> parent add|remove <parent> &7- Manage parents"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge group <group> meta setprefix|setsuffix|setweight <val> &7- Manage meta"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge user <user> info &7- Show player info"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge user <user> permission set|unset <perm> [val] &7- Manage user permission"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge user <user> parent add|remove <group> &7- Manage user groups"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge user <user> setprimary <group> &7- Set primary group"));
        sender.sendMessage(ChatFormatter.colorize("&f/verge user <user> meta setprefix|setsuffix <val> &7- Manage user meta"));
        sender.sendMessage(ChatFormatter.colorize("&8&m----------------------------------------"));
    }

    /**
     * All completion is gated on verge.admin, tutorial included, even though onCommand lets anyone
     * run the tutorial. The word being completed is args[args.length - 1], so each branch checks
     * the length to know its position.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("verge.admin")) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            // First-level subcommands, filtered by what has been typed so far.
            return filter(Arrays.asList("reload", "group", "user", "editor", "applyeditor", "tutorial"), args[0]);
        }

        if (args[0].equalsIgnoreCase("group")) {
            if (args.length == 2) {
                List<String> list = new ArrayList<>();
                // list is offered alongside the group names because both are valid at this
                // position.
                list.add("list");
                for (Group g : plugin.getDataManager().getGroups()) {
                    list.add(g.getName());
                }
                return filter(list, args[1]);
            }
            // Nothing further is suggested after "group list", since that form takes no more
            // arguments.
            if (args.length == 3 && !args[1].equalsIgnoreCase("list")) {
                return filter(Arrays.asList("create", "delete", "info", "permission", "parent", "meta"), args[2]);
            }
            if (args.length == 4 && !args[1].equalsIgnoreCase("list")) {
                String action = args[2].toLowerCase();
                if (action.equals("permission")) return filter(Arrays.asList("set", "unset"), args[3]);
                if (action.equals("parent")) return filter(Arrays.asList("add", "remove"), args[3]);
                if (action.equals("meta")) return filter(Arrays.asList("setprefix", "setsuffix", "setweight"), args[3]);
            }
            if (args.length == 5 && !args[1].equalsIgnoreCase("list")) {
                String action = args[2].toLowerCase();
                String subaction = args[3].toLowerCase();
                if (action.equals("parent") && (subaction.equals("add") || subaction.equals("remove"))) {
                    List<String> list = new ArrayList<>();
                    for (Group g : plugin.getDataManager().getGroups()) {
                        // The group being edited is left out of parent suggestions, matching the
                        // self-inheritance check in handleGroupCommand.
                        if (!g.getName().equalsIgnoreCase(args[1])) {
                            list.add(g.getName());
                        }
                    }
                    return filter(list, args[4]);
                }
                if (action.equals("permission") && (subaction.equals("set") || subaction.equals("unset"))) {
                    // Permission nodes are completed one dot-separated segment at a time by
                    // getPermissionCompletions.
                    return getPermissionCompletions(args[4]);
                }
            }
            if (args.length == 6 && !args[1].equalsIgnoreCase("list")) {
                String action = args[2].toLowerCase();
                String subaction = args[3].toLowerCase();
                if (action.equals("permission") && subaction.equals("set")) {
                    return filter(Arrays.asList("true", "false"), args[5]);
                }
            }
        }

        if (args[0].equalsIgnoreCase("user")) {
            if (args.length == 2) {
                // Only online players are suggested, although the command accepts any player name.
                return filter(Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .collect(Collectors.toList()), args[1]);
            }
            if (args.length == 3) {
                return filter(Arrays.asList("info", "permission", "parent", "setprimary", "meta"), args[2]);
            }
            if (args.length == 4) {
                String action = args[2].toLowerCase();
                if (action.equals("permission")) return filter(Arrays.asList("set", "unset"), args[3]);
                if (action.equals("parent")) return filter(Arrays.asList("add", "remove"), args[3]);
                if (action.equals("setprimary"))
                    return filter(plugin.getDataManager().getGroups().stream().map(Group::getName).collect(Collectors.toList()), args[3]);
                if (action.equals("meta")) return filter(Arrays.asList("setprefix", "setsuffix"), args[3]);
            }
            if (args.length == 5) {
                String action = args[2].toLowerCase();
                String subaction = args[3].toLowerCase();
                if (action.equals("parent") && (subaction.equals("add") || subaction.equals("remove"))) {
                    // Unlike the group branch, every group is offered here, for both add and
                    // remove.
                    return filter(plugin.getDataManager().getGroups().stream().map(Group::getName).collect(Collectors.toList()), args[4]);
                }
                if (action.equals("permission") && (subaction.equals("set") || subaction.equals("unset"))) {
                    return getPermissionCompletions(args[4]);
                }
            }
            if (args.length == 6) {
                String action = args[2].toLowerCase();
                String subaction = args[3].toLowerCase();
                if (action.equals("permission") && subaction.equals("set")) {
                    return filter(Arrays.asList("true", "false"), args[5]);
                }
            }
        }

        if (args[0].equalsIgnoreCase("tutorial")) {
            if (args.length == 2)
                return filter(Arrays.asList("start", "next", "step", "end"), args[1]);
            // A fixed list of digits 0 through 9 is offered for the step number.
            if (args.length == 3 && args[1].equalsIgnoreCase("step"))
                return filter(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), args[2]);
        }

        // An empty list rather than null means no suggestions at all, instead of Bukkit's default
        // player-name completion.
        return Collections.emptyList();
    }

    /**
     * Collects every known node, then offers only the next segment after the last dot typed.
     * Example: typed "ess" with node "essentials.fly.other" gives prefix "" and next dot at 10, so
     * "essentials" is offered; typed "verge.a" gives prefix "verge." and offers "verge.admin".
     */
    private List<String> getPermissionCompletions(String arg) {
        Set<String> suggestions = new HashSet<>();

        // Bukkit registered permissions and their direct children
        for (org.bukkit.permissions.Permission perm : Bukkit.getPluginManager().getPermissions()) {
            if (perm.getName() != null && !perm.getName().isEmpty()) {
                suggestions.add(perm.getName());
            }
            if (perm.getChildren() != null) {
                suggestions.addAll(perm.getChildren().keySet());
            }
        }

        // Permissions managed by groups and users in Verge
        if (plugin.getDataManager() != null) {
            for (Group g : plugin.getDataManager().getGroups()) {
                if (g.getPermissions() != null) {
                    suggestions.addAll(g.getPermissions().keySet());
                }
            }
            for (User u : plugin.getDataManager().getUsers()) {
                if (u.getPermissions() != null) {
                    suggestions.addAll(u.getPermissions().keySet());
                }
            }
        }

        // The plugin's own nodes are always offered even if nothing else lists them.
        suggestions.add("verge.admin");
        suggestions.add("verge.use");

        int lastDot = arg.lastIndexOf('.');
        // Everything up to and including the last dot; "" when the typed text has no dot, so every
        // node is a candidate.
        String prefix = lastDot == -1 ? "" : arg.substring(0, lastDot + 1);

        Set<String> nextNodes = new HashSet<>();
        for (String sugg : suggestions) {
            if (sugg == null || sugg.isEmpty()) continue;
            // The match ignores case, while the text added keeps the node's own casing.
            if (sugg.toLowerCase().startsWith(prefix.toLowerCase())) {
                String remainder = sugg.substring(prefix.length());
                int nextDot = remainder.indexOf('.');
                if (nextDot != -1) {
                    // Cuts the node just before its next dot, so "essentials.fly.other" under
                    // prefix "essentials." becomes "essentials.fly"; the user then types the dot
                    // to go deeper.
                    nextNodes.add(sugg.substring(0, prefix.length() + nextDot));
                } else {
                    nextNodes.add(sugg);
                }
            }
        }

        // The set has already merged nodes that collapse to the same segment; the list is sorted
        // alphabetically, and filter then keeps only entries starting with the full typed text,
        // e.g. "verge.a" keeps verge.admin and drops verge.use.
        List<String> result = new ArrayList<>(nextNodes);
        Collections.sort(result);
        return filter(result, arg);
    }

    /**
     * Case-insensitive prefix match that keeps the options' order and casing; an empty typed
     * string matches every option.
     */
    private List<String> filter(List<String> options, String typed) {
        String lower = typed.toLowerCase();
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase().startsWith(lower)) {
                matches.add(option);
            }
        }
        return matches;
    }

    /**
     * Cancels each poll task, ignoring failures so one task cannot stop the rest, then asks the
     * service to delete each session and clears both maps.
     */
    public void cleanupPollTasks() {
        for (BukkitTask task : activePollTasks.values()) {
            try {
                task.cancel();
            } catch (Exception ignored) {
            }
        }
        activePollTasks.clear();
        for (String key : activeSessionKeys.values()) {
            deleteSessionAsync(key);
        }
        activeSessionKeys.clear();
    }

    /**
     * Players only, because the session and its poll task are tied to the player's UUID and stop
     * when that player leaves.
     */
    private void handleEditorCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sendMessage(sender, "&cThis command can only be executed by players.");
            return;
        }
        Player player = (Player) sender;
        sendMessage(player, "&aGenerating editor link... Please wait.");

        // Serialization and all network calls run on an async thread so the main thread does not
        // wait on the service.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String jsonBody = serializeSessionData();
                String response = makePostRequest(editorUrl() + "/api/save", jsonBody);
                // The service must answer with a JSON object carrying a "key" field; a missing
                // field or bad body raises an exception caught below and reported to the player.
                JsonObject resJson = new JsonParser().parse(response).getAsJsonObject();
                String key = resJson.get("key").getAsString();
                // The session link is the base address plus the returned key as the id query
                // parameter.
                String url = editorUrl() + "/?id=" + key;

                sendMessage(player, "&aWeb Editor successfully generated!");
                sendMessage(player, "&eClick this link to edit permissions: &b" + url);

                startPollingTask(player, key);
            } catch (Exception e) {
                // Failures are logged with their stack trace and the message is also sent to the
                // player from this async thread.
                plugin.getLogger().log(Level.SEVERE, "Failed to generate editor session", e);
                sendMessage(player, "&cFailed to generate editor session: " + e.getMessage());
            }
        });
    }

    /**
     * Registers the player's new session, replacing any older one, then starts an async timer that
     * asks the service for changes newer than the version it last applied.
     */
    private synchronized void startPollingTask(Player player, String key) {
        UUID playerUuid = player.getUniqueId();

        // Only one editor session per player: the previous poll task is cancelled before the new
        // one is registered, so two tasks never apply changes for the same player. The method is
        // synchronized, because two editor commands can reach it at once from async tasks.
        BukkitTask old = activePollTasks.remove(playerUuid);
        if (old != null) {
            try {
                old.cancel();
            } catch (Exception ignored) {
            }
        }

        // put returns the previous key, if any, so the old session is deleted on the service as
        // well.
        String oldKey = activeSessionKeys.put(playerUuid, key);
        if (oldKey != null) {
            deleteSessionAsync(oldKey);
        }

        BukkitTask task = new BukkitRunnable() {
            // Per-task counter sent as the version query parameter; each changed response sets it
            // to the returned version so the same changes are not applied again on the next run.
            private int currentVersion = 1;

            @Override
            public void run() {
                // The player is looked up by UUID on every run because they may have left since
                // the last one.
                Player target = Bukkit.getPlayer(playerUuid);
                if (target == null || !target.isOnline()) {
                    // When the player is gone the task removes its map entries, deletes the
                    // session on the service and cancels itself.
                    activePollTasks.remove(playerUuid);
                    String sessionKey = activeSessionKeys.remove(playerUuid);
                    if (sessionKey != null) {
                        deleteSessionAsync(sessionKey);
                    }
                    this.cancel();
                    return;
                }

                try {
                    // Example: with key abc and currentVersion 3 the request goes to the base
                    // address plus /api/poll/abc?version=3.
                    String pollUrl = editorUrl() + "/api/poll/" + key + "?version=" + currentVersion;
                    String response = makeGetRequest(pollUrl);
                    if (response == null) return;

                    JsonObject resJson = new JsonParser().parse(response).getAsJsonObject();
                    // A missing "changed" field counts as no change.
                    boolean changed = resJson.has("changed") && resJson.get("changed").getAsBoolean();

                    if (changed) {
                        currentVersion = resJson.get("version").getAsInt();
                        // A changed response must carry both "version" and a "data" object with
                        // the same shape that applyJsonChanges reads.
                        JsonObject changesJson = resJson.get("data").getAsJsonObject();

                        // The changes are applied in a main-thread task, and the player is checked
                        // again there since they may have left between the poll and that task.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            Player currentTarget = Bukkit.getPlayer(playerUuid);
                            if (currentTarget != null && currentTarget.isOnline()) {
                                try {
                                    applyJsonChanges(changesJson);
                                    sendMessage(currentTarget, "&aWeb Editor changes applied live!");
                                } catch (Exception e) {
                                    sendMessage(currentTarget, "&cFailed to apply live changes: " + e.getMessage());
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        }.runTaskTimerAsynchronously(plugin, 30L, 30L);

        // The first run is delayed by 30 ticks, so this entry is normally in place before the task
        // first runs.
        activePollTasks.put(playerUuid, task);
    }

    /**
     * Fetches one snapshot by key from /api/load/, whose body is the changes object itself rather
     * than wrapped in a data field as in polling, and applies it on the main thread; it uses
     * neither session map.
     */
    private void handleApplyEditorCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /verge applyeditor <key>");
            return;
        }
        String key = args[1];
        sendMessage(sender, "&aFetching changes from editor for key &e" + key + "&a...");

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String response = makeGetRequest(editorUrl() + "/api/load/" + key);
                JsonObject changesJson = new JsonParser().parse(response).getAsJsonObject();

                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        applyJsonChanges(changesJson);
                        sendMessage(sender, "&aWeb Editor changes successfully applied!");
                        // The session is deleted only after a successful apply, so after a failure
                        // the same key can be tried again.
                        deleteSessionAsync(key);
                    } catch (Exception e) {
                        sendMessage(sender, "&cFailed to apply changes: " + e.getMessage());
                    }
                });
            } catch (Exception e) {
                // A network or parse failure is reported to the sender from the async thread.
                sendMessage(sender, "&cFailed to fetch editor data: " + e.getMessage());
            }
        });
    }

    /**
     * With no argument a player already in the tutorial sees their current step again, otherwise
     * it starts. end and stop are the same action; step needs a number, and step without one falls
     * to the usage message.
     */
    private void handleTutorialCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sendMessage(sender, "&cOnly players can use the tutorial.");
            return;
        }
        Player player = (Player) sender;
        TutorialManager tm = plugin.getTutorialManager();

        if (args.length < 2) {
            if (tm.isInTutorial(player)) {
                tm.showStep(player, tm.getStep(player));
            } else {
                tm.start(player);
            }
            return;
        }

        String sub = args[1].toLowerCase();
        if (sub.equals("start")) {
            tm.start(player);
        } else if (sub.equals("end") || sub.equals("stop")) {
            tm.end(player);
        } else if (sub.equals("next")) {
            tm.advance(player);
        } else if (sub.equals("step") && args.length >= 3) {
            try {
                int s = Integer.parseInt(args[2]);
                // The parsed number is stored as the step and then shown.
                tm.setStep(player, s);
                tm.showStep(player, s);
            } catch (NumberFormatException e) {
                sendMessage(player, "&cInvalid step number.");
            }
        } else {
            sendMessage(player, "&cUsage: /verge tutorial [start|next|step <n>|end]");
        }
    }

    /**
     * Fire-and-forget POST of an empty JSON object to the delete path for the key; failures are
     * ignored.
     */
    void deleteSessionAsync(String key) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                makePostRequest(editorUrl() + "/api/delete/" + key, "{}");
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Builds the full snapshot the editor works on: groups keyed by lowercased name, with the
     * original name kept in a name field, and users keyed by UUID string. Example: group "Admin"
     * becomes "admin": {"name":"Admin", "weight":..., "parents":[...], "permissions":{...}}.
     * applyJsonChanges reads this same shape back.
     */
    private String serializeSessionData() {
        JsonObject json = new JsonObject();

        JsonObject groupsJson = new JsonObject();
        for (Group group : plugin.getDataManager().getGroups()) {
            JsonObject gj = new JsonObject();
            gj.addProperty("name", group.getName());
            gj.addProperty("weight", group.getWeight());
            gj.addProperty("prefix", group.getPrefix());
            gj.addProperty("suffix", group.getSuffix());

            JsonArray parents = new JsonArray();
            for (String p : group.getParents()) parents.add(new JsonPrimitive(p));
            gj.add("parents", parents);

            JsonObject perms = new JsonObject();
            // Each map entry becomes a boolean property, node name to value.
            group.getPermissions().forEach(perms::addProperty);
            gj.add("permissions", perms);

            // The lowercased key is what applyJsonChanges lowercases and looks up again, and what
            // it uses to decide which groups to delete.
            groupsJson.add(group.getName().toLowerCase(), gj);
        }
        json.add("groups", groupsJson);

        JsonObject usersJson = new JsonObject();
        for (User user : plugin.getDataManager().getUsers()) {
            JsonObject uj = new JsonObject();
            uj.addProperty("name", user.getName());
            uj.addProperty("primary-group", user.getPrimaryGroup());
            uj.addProperty("prefix", user.getPrefix());
            uj.addProperty("suffix", user.getSuffix());

            JsonArray parents = new JsonArray();
            for (String p : user.getParents()) parents.add(new JsonPrimitive(p));
            uj.add("parents", parents);

            JsonObject perms = new JsonObject();
            user.getPermissions().forEach(perms::addProperty);
            uj.add("permissions", perms);

            // The UUID string key is parsed back with UUID.fromString when changes are applied.
            usersJson.add(user.getUuid().toString(), uj);
        }
        json.add("users", usersJson);

        return json.toString();
    }

    /**
     * Takes the JSON as the full desired state for groups: each listed group is overwritten field
     * by field, and any group not listed is deleted except the configured default group. Listed
     * users are overwritten the same way; users not listed are left as they are. Both callers run
     * it on the main thread through runTask.
     */
    void applyJsonChanges(JsonObject json) {
        if (json.has("groups")) {
            JsonObject groupsJson = json.getAsJsonObject("groups");
            Set<String> webGroupNames = new HashSet<>();

            for (Map.Entry<String, JsonElement> entry : groupsJson.entrySet()) {
                // Keys are lowercased so lookups ignore case and match the keys written by
                // serializeSessionData.
                String loweredName = entry.getKey().toLowerCase();
                webGroupNames.add(loweredName);
                JsonObject gj = entry.getValue().getAsJsonObject();

                Group group = plugin.getDataManager().getGroup(loweredName);
                if (group == null) {
                    // A new group takes its name, with its casing, from the name field rather than
                    // the lowercased key.
                    group = plugin.getDataManager().getOrCreateGroup(gj.get("name").getAsString());
                }

                // Missing fields reset to defaults rather than keeping old values, e.g. a group
                // entry without "weight" ends with weight 0.
                group.setWeight(gj.has("weight") ? gj.get("weight").getAsInt() : 0);
                group.setPrefix(gj.has("prefix") ? gj.get("prefix").getAsString() : "");
                group.setSuffix(gj.has("suffix") ? gj.get("suffix").getAsString() : "");

                List<String> parents = new ArrayList<>();
                if (gj.has("parents")) {
                    for (JsonElement el : gj.getAsJsonArray("parents")) {
                        parents.add(el.getAsString());
                    }
                }
                // Parents and permissions are replaced with fresh collections built from the JSON,
                // not merged with what was there.
                group.setParents(parents);

                Map<String, Boolean> perms = new HashMap<>();
                if (gj.has("permissions")) {
                    for (Map.Entry<String, JsonElement> pe : gj.getAsJsonObject("permissions").entrySet()) {
                        perms.put(pe.getKey(), pe.getValue().getAsBoolean());
                    }
                }
                group.setPermissions(perms);
            }

            // Delete groups that were removed in the web editor
            for (Group group : new ArrayList<>(plugin.getDataManager().getGroups())) {
                String loweredName = group.getName().toLowerCase();
                if (!webGroupNames.contains(loweredName) && !loweredName.equalsIgnoreCase(plugin.getConfig().getString("default-group", "default"))) {
                    plugin.getDataManager().deleteGroup(group.getName());
                }
            }

            // Groups are saved once, after every update and deletion is done.
            plugin.getDataManager().saveGroups();
        }

        if (json.has("users")) {
            JsonObject usersJson = json.getAsJsonObject("users");
            for (Map.Entry<String, JsonElement> entry : usersJson.entrySet()) {
                // Each user key must be a UUID string; any other text makes UUID.fromString throw
                // and stops the remaining changes.
                UUID uuid = UUID.fromString(entry.getKey());
                JsonObject uj = entry.getValue().getAsJsonObject();

                User user = plugin.getDataManager().getUser(uuid);
                boolean justCreated = false;
                if (user == null) {
                    // A user not currently loaded is loaded here, taking the name from the JSON or
                    // "User" when it is absent.
                    user = plugin.getDataManager().loadUser(uuid, uj.has("name") ? uj.get("name").getAsString() : "User");
                    justCreated = true;
                }

                // A missing primary-group becomes the literal "default", not the config's
                // default-group value.
                user.setPrimaryGroup(uj.has("primary-group") ? uj.get("primary-group").getAsString() : "default");
                user.setPrefix(uj.has("prefix") ? uj.get("prefix").getAsString() : "");
                user.setSuffix(uj.has("suffix") ? uj.get("suffix").getAsString() : "");

                List<String> parents = new ArrayList<>();
                if (uj.has("parents")) {
                    for (JsonElement el : uj.getAsJsonArray("parents")) {
                        parents.add(el.getAsString());
                    }
                }
                user.setParents(parents);

                Map<String, Boolean> perms = new HashMap<>();
                if (uj.has("permissions")) {
                    for (Map.Entry<String, JsonElement> pe : uj.getAsJsonObject("permissions").entrySet()) {
                        perms.put(pe.getKey(), pe.getValue().getAsBoolean());
                    }
                }
                user.setPermissions(perms);

                // Each user is saved before being either refreshed, if it was already loaded, or
                // unloaded again, if it was loaded only here.
                plugin.getDataManager().saveUser(user);
                if (!justCreated) {
                    plugin.getPermissionManager().refreshPermissions(uuid);
                } else {
                    plugin.getDataManager().unloadUser(uuid);
                }
            }
        }

        // refreshAll runs at the end so group changes reach every online player; it runs even when
        // the JSON had neither section.
        plugin.getPermissionManager().refreshAll();
    }

    /**
     * Sends a JSON body as UTF-8 with five-second connect and read timeouts. A 2xx answer returns
     * the body; any other status throws a RuntimeException with the code, which the callers catch.
     */
    private String makePostRequest(String urlStr, String jsonPayload) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        try (OutputStream os = conn.getOutputStream()) {
            // The payload is encoded as UTF-8 to match the Content-Type header and the UTF-8
            // reading of the reply.
            byte[] input = jsonPayload.getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        int code = conn.getResponseCode();
        if (code >= 200 && code < 300) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                StringBuilder response = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    // Lines are trimmed and joined with no separator, so "{" and "  \"key\":
                    // \"x\"}" become {"key": "x"}; this keeps JSON intact but removes line breaks.
                    response.append(responseLine.trim());
                }
                return response.toString();
            }
        } else {
            throw new RuntimeException("HTTP error code: " + code);
        }
    }

    /**
     * Same reading rules as makePostRequest, with no checked exceptions in its signature; any
     * failure, IOException included, is rethrown unchanged through Lombok.sneakyThrow, and callers
     * catch Exception.
     */
    String makeGetRequest(String urlStr) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }
                    return response.toString();
                }
            } else {
                throw new RuntimeException("HTTP error code: " + code);
            }
        } catch (Throwable t) {
            // sneakyThrow throws t itself; the surrounding throw statement only ends the method
            // for Java's reachability rules.
            throw lombok.Lombok.sneakyThrow(t);
        }
    }
}
