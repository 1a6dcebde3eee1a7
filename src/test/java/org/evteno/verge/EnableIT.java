/*
 * The first test enables the plugin from the jar and checks the files written to disk and the
 * services and placeholders registered. The second closes the server by hand. It still holds a
 * Player taken before the close, so it can check what that player answers after disable and what
 * was saved.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: enable and disable, as the server does with the jar in plugins/. */
class EnableIT {
    @TempDir
    Path root;

    @Test
    void enableWritesDefaultsAndRegistersEverything() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            assertTrue(server.output().contains("[Verge] Verge permissions plugin has been enabled! (Version 1.0.0)"), server.output());
            assertTrue(server.read("plugins/Verge/config.yml").contains("default-group: default"));
            assertTrue(server.read("plugins/Verge/groups.yml").contains("prefix: '&7[Member] &7'"));
            assertTrue(Files.isDirectory(root.resolve("plugins/Verge/users")));
            // The bStats config only appears once metrics have started.
            assertTrue(Files.exists(root.resolve("plugins/bStats/config.yml")), "metrics started");
            assertNotNull(Bukkit.getServicesManager().load(Permission.class));
            assertNotNull(Bukkit.getServicesManager().load(Chat.class));
            server.run("join Alice");
            assertEquals("default", PlaceholderAPI.setPlaceholders(server.player("Alice"), "%verge_primary_group%"));

            String list = server.run("verge group list");
            // Each group line shows its weight and its parents list, which starts empty.
            assertTrue(list.contains("Verge Groups List") && list.contains("default §7(Weight: 1, Parents: [])"), list);
        }
    }

    @Test
    void disableSavesUsersAndRestoresPermissibles() throws Exception {
        // This test does not use try-with-resources, because it asserts after close().
        TestServer server = TestServer.start(root);
        server.run("join Alice");
        server.run("verge group default permission set shop.buy");
        Player alice = server.player("Alice");
        assertTrue(alice.hasPermission("shop.buy"));

        server.close();
        // The held Player no longer sees the group node once Verge's permissible is removed.
        assertFalse(alice.hasPermission("shop.buy"), "the original permissible answers again");
        // Alice's user file is written at disable, though no user command touched her.
        assertTrue(server.read(server.userFile("Alice")).contains("name: Alice"));
        assertTrue(server.output().contains("Verge permissions plugin has been disabled."));
    }
}
