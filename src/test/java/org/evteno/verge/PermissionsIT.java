/*
 * withAlice() writes GROUPS and a stored file for Alice before start. That file has a stale name,
 * vip as a parent, and a user-level false for vip.kit. Each test joins her and asks
 * Player.hasPermission, which goes through Verge's injected permissible. The tests check
 * wildcards, weights, inheritance, user overrides, saving, and what quitting undoes.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: join and quit, and what player.hasPermission answers through the injected wrapper. */
class PermissionsIT {
    /**
     * default and base list each other as parents, forming a cycle. default sets base.node false
     * against base's true. fly and home mix wildcard and exact nodes at different depths.
     */
    static final String GROUPS = """
            default:
              weight: 1
              prefix: '&7[Member] &7'
              parents: [base]
              permissions:
                chat.color: false
                base.node: false
                fly.*: true
                fly.nether: false
                home.*: false
                home.set.*: true
            base:
              weight: 0
              parents: [default]
              permissions:
                base.node: true
                base.only: true
            vip:
              weight: 10
              prefix: '&6[VIP] '
              permissions:
                chat.color: true
                vip.kit: true
            """;

    @TempDir
    Path root;

    TestServer withAlice() throws Exception {
        return new TestServer(root).write("plugins/Verge/groups.yml", GROUPS)
                .write("plugins/Verge/users/" + TestServer.uuid("Alice") + ".yml", """
                        name: OldName
                        primary-group: default
                        parents: [vip]
                        permissions:
                          vip.kit: false
                        """).start();
    }

    @Test
    void joinLoadsTheUserAndAnswersFromVerge() throws Exception {
        try (TestServer server = withAlice()) {
            server.run("join Alice");
            Player alice = server.player("Alice");
            assertTrue(alice.hasPermission("fly.end"));
            assertTrue(alice.isPermissionSet("fly.end"));
            // A node Verge never sets falls back to operator status.
            assertFalse(alice.hasPermission("unknown.node"), "not set by Verge: the operator status");
            server.run("op Alice");
            assertTrue(alice.hasPermission("unknown.node"));
            // Joining rewrites the stored name, which was OldName, to Alice.
            assertTrue(server.read(server.userFile("Alice")).contains("name: Alice"), "stored name updated");
        }
    }

    @Test
    void aUserFileThatFailsToLoadIsNotSavedOver() throws Exception {
        // The unclosed bracket in parents makes this file fail to parse.
        String typo = "name: Alice\nparents: [vip\npermissions:\n  vip.kit: false\n";
        TestServer server = new TestServer(root);
        // The broken file is written to Alice's path before start, so it is read when she joins.
        server.write(server.userFile("Alice"), typo).start();
        try (server) {
            server.run("join Alice");
            server.run("verge user Alice permission set fly.end true");
            // The edit still applies in memory.
            assertTrue(server.player("Alice").hasPermission("fly.end"));
        }
        // The broken file is not overwritten, either by the edit or by the save at stop.
        assertEquals(typo, server.read(server.userFile("Alice")), "kept through the edit and the save at stop");
    }

    @Test
    void wildcardsWeightsParentsAndUserNodes() throws Exception {
        try (TestServer server = withAlice()) {
            server.run("join Alice");
            Player alice = server.player("Alice");
            assertTrue(alice.hasPermission("fly.end"), "a.* covers a.b");
            assertFalse(alice.hasPermission("fly.nether"), "an exact false wins over a.*");
            // home.* is false but home.set.* is true. The deeper wildcard decides home.set.bed.
            assertTrue(alice.hasPermission("home.set.bed"), "a.b.* before a.*");
            // home.delete only matches home.*, which is false.
            assertFalse(alice.hasPermission("home.delete"));
            assertTrue(alice.hasPermission("chat.color"), "vip (weight 10) overrides default (weight 1)");
            // default's false for base.node beats true from its parent base.
            assertFalse(alice.hasPermission("base.node"), "a group overrides its parent");
            assertTrue(alice.hasPermission("base.only"), "parents are inherited, and the default/base cycle ends");
            // vip grants vip.kit, but Alice's own false is applied last and wins.
            assertFalse(alice.hasPermission("vip.kit"), "user nodes last");

            // A user-level * grants every node that no closer entry decides. The exact false on
            // fly.nether still holds.
            server.run("verge user Alice permission set * true");
            assertTrue(alice.hasPermission("anything.at.all"), "* when nothing closer matches");
            assertFalse(alice.hasPermission("fly.nether"));
        }
    }

    @Test
    void quitRestoresThePermissibleAndUnloadsTheUser() throws Exception {
        try (TestServer server = withAlice()) {
            server.run("join Alice");
            Player alice = server.player("Alice");
            server.run("as Alice verge tutorial");
            // The tutorial state is set by the command, so quitting has something to clear.
            assertTrue(Verge.getInstance().getTutorialManager().isInTutorial(alice));

            server.run("quit Alice");
            assertFalse(alice.hasPermission("fly.end"), "the original permissible answers");
            assertNull(Verge.getInstance().getDataManager().getUser(alice.getUniqueId()));
            assertFalse(Verge.getInstance().getTutorialManager().isInTutorial(alice));
            // Quitting empties the computed permission map for her UUID.
            assertEquals(0, Verge.getInstance().getPermissionManager().getPermissions(alice.getUniqueId()).size());
        }
    }
}
