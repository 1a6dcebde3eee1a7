/*
 * Each test builds the same fixture through start(): two groups, a stored user file for Bob, and
 * an online Alice. Carol has neither a file nor a session. The same data is then read through four
 * routes: VergeAPI, the Vault Permission and Chat services loaded from the Bukkit services
 * manager, and PlaceholderAPI expansions. This shows that every route resolves online,
 * stored-offline and unknown players the same way.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.evteno.verge.api.VergeAPI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 18-21: what another plugin gets from VergeAPI, Vault and PlaceholderAPI for an online
 * player (Alice), an offline player with a stored file (Bob) and one without (Carol).
 */
class ApiIT {
    @TempDir
    Path root;

    TestServer start() throws Exception {
        // Both files are written before start(), so the plugin finds them when it enables. Bob's
        // file names vip as primary and default as a parent, which is the order the group lists
        // below come back in.
        TestServer server = new TestServer(root).write("plugins/Verge/groups.yml", """
                default:
                  weight: 1
                  prefix: '&7[Member] &7'
                  permissions: {shop.buy: true}
                vip:
                  weight: 10
                  prefix: '&6[VIP] '
                  suffix: ' &e*'
                  permissions: {vip.kit: true, fly.*: true}
                """).write("plugins/Verge/users/" + TestServer.uuid("Bob") + ".yml", """
                name: Bob
                primary-group: vip
                parents: [default]
                permissions: {home.*: true}
                """).start();
        // Only Alice joins, so she is the one case with a live Player and an injected permissible.
        // Bob and Carol are answered from disk or from defaults.
        server.run("join Alice");
        return server;
    }

    @Test
    void vergeApi() throws Exception {
        try (TestServer server = start()) {
            Player alice = server.player("Alice");
            // Stored '&' codes come back as '§' codes. Alice has no user file, so her prefix is
            // the default group's.
            assertEquals("§7[Member] §7", VergeAPI.getPrefix(alice));
            assertEquals("default", VergeAPI.getPrimaryGroup(alice));

            OfflinePlayer bob = Bukkit.getOfflinePlayer("Bob");
            assertEquals("§6[VIP] ", VergeAPI.getPrefix(bob));
            assertEquals(" §e*", VergeAPI.getSuffix(bob));
            assertEquals("vip", VergeAPI.getPrimaryGroup(bob));
            // The primary group comes first, then the parents in file order.
            assertEquals(List.of("vip", "default"), VergeAPI.getGroups(bob));

            OfflinePlayer carol = Bukkit.getOfflinePlayer("Carol");
            // Carol has no file, so every lookup falls back to the default group. A suffix the
            // group never defines comes back as an empty string, not null.
            assertEquals("§7[Member] §7", VergeAPI.getPrefix(carol));
            assertEquals("", VergeAPI.getSuffix(carol));
            assertEquals("default", VergeAPI.getPrimaryGroup(carol));
            assertEquals(List.of("default"), VergeAPI.getGroups(carol));
        }
    }

    @Test
    void vaultPermission() throws Exception {
        try (TestServer server = start()) {
            Permission vault = Bukkit.getServicesManager().load(Permission.class);
            // Every Vault call here passes a null world, and the answers are the same as without
            // one.
            assertFalse(vault.playerHas(null, "Alice", "vip.kit"));
            assertTrue(vault.playerAddGroup(null, "Alice", "vip"));
            // Adding the group refreshes Alice's live permissible, so the new node is visible at
            // once without a rejoin.
            assertTrue(vault.playerHas(null, "Alice", "vip.kit"), "online: through the refreshed permissible");
            // Bob is offline, and his own node home.* covers home.set.
            assertTrue(vault.playerHas(null, "Bob", "home.set"), "offline: computed with wildcards");
            assertFalse(vault.playerHas(null, "Bob", "other"));
            assertTrue(vault.playerHas(null, "Carol", "shop.buy"), "no file: the default group");

            assertTrue(vault.groupHas(null, "vip", "vip.kit"));
            // The vip group stores fly.*, yet fly.high answers false. groupHas does not apply the
            // wildcard expansion that the player checks use.
            assertFalse(vault.groupHas(null, "vip", "fly.high"), "the group's own nodes only");
            // The new node is saved to groups.yml and reaches online members of the group at once.
            // Alice is one, through default.
            assertTrue(vault.groupAdd(null, "default", "shop.sell"));
            assertTrue(server.read("plugins/Verge/groups.yml").contains("shop.sell: true"));
            assertTrue(server.player("Alice").hasPermission("shop.sell"));
            assertTrue(vault.groupRemove(null, "default", "shop.sell"));
            assertFalse(server.player("Alice").hasPermission("shop.sell"));
            // An unknown group answers false instead of being created.
            assertFalse(vault.groupAdd(null, "nope", "x"));

            assertTrue(vault.playerInGroup(null, "Bob", "default"), "inherited groups count");
            // Carol resolves to default for permission checks, but playerInGroup needs a stored
            // user, so it answers false.
            assertFalse(vault.playerInGroup(null, "Carol", "default"), "no stored user");
            // Dave has never joined and has no file. Adding a group creates his user file, with
            // vip in the parents list.
            assertTrue(vault.playerAddGroup(null, "Dave", "vip"));
            assertTrue(server.read(server.userFile("Dave")).contains("- vip"));
            assertTrue(vault.playerRemoveGroup(null, "Dave", "vip"));
            assertFalse(server.read(server.userFile("Dave")).contains("- vip"));
            // Removing a group from a user with no file answers false, and no file is created for
            // it.
            assertFalse(vault.playerRemoveGroup(null, "Carol", "vip"));

            assertArrayEquals(new String[]{"vip", "default"}, vault.getPlayerGroups(null, "Bob"));
            assertArrayEquals(new String[]{"default"}, vault.getPlayerGroups(null, "Carol"));
            assertEquals("vip", vault.getPrimaryGroup(null, "Bob"));
            assertEquals("default", vault.getPrimaryGroup(null, "Carol"));
            // The fixture defines exactly two groups: default and vip.
            assertEquals(2, vault.getGroups().length);
            assertFalse(vault.playerAdd(null, "Alice", "x"), "per-player node edits answer false");
            // None of the Carol queries above wrote a file for her.
            assertFalse(Files.exists(root.resolve(server.userFile("Carol"))));
        }
    }

    @Test
    void vaultChat() throws Exception {
        try (TestServer server = start()) {
            Chat chat = Bukkit.getServicesManager().load(Chat.class);
            Player alice = server.player("Alice");
            assertEquals("§7[Member] §7", chat.getPlayerPrefix(alice));
            // The player lookups accept a name, a Player or an OfflinePlayer, and all three
            // resolve to the same stored data.
            assertEquals("§6[VIP] ", chat.getPlayerPrefix(null, "Bob"));
            assertEquals(" §e*", chat.getPlayerSuffix(null, Bukkit.getOfflinePlayer("Bob")));
            assertEquals("§6[VIP] ", chat.getGroupPrefix(null, "vip"));
            assertEquals(" §e*", chat.getGroupSuffix(null, "vip"));
            // An unknown group gives an empty prefix, not null.
            assertEquals("", chat.getGroupPrefix(null, "nope"));
            assertEquals("vip", chat.getPrimaryGroup(null, "Bob"));
            assertArrayEquals(new String[]{"default"}, chat.getPlayerGroups(alice));

            // The stored prefix is unchanged after setPlayerPrefix, and getPlayerInfoString
            // returns the caller's default.
            chat.setPlayerPrefix(alice, "&c[X] ");
            assertEquals("§7[Member] §7", chat.getPlayerPrefix(alice), "setters do nothing, as written");
            assertEquals("fallback", chat.getPlayerInfoString(null, "Alice", "node", "fallback"));
        }
    }

    @Test
    void placeholders() throws Exception {
        try (TestServer server = start()) {
            // The expected string lines up one to one with the placeholders. Alice's suffix is
            // empty. Her groups list is just default. has_permission_ takes the rest of the
            // identifier as the node. An unknown identifier is left in the text unchanged.
            assertEquals("§7[Member] §7||default|default|true|false|%verge_unknown%", PlaceholderAPI.setPlaceholders(server.player("Alice"),
                    "%verge_prefix%|%verge_suffix%|%verge_primary_group%|%verge_groups%|%verge_has_permission_shop.buy%|%verge_has_permission_vip.kit%|%verge_unknown%"));
            // Groups are joined with ", ". For offline Bob, home.x is granted by his home.* node,
            // while an unset node answers false.
            assertEquals("vip, default true false", PlaceholderAPI.setPlaceholders(Bukkit.getOfflinePlayer("Bob"),
                    "%verge_groups% %verge_has_permission_home.x% %verge_has_permission_other%"));
        }
    }
}
