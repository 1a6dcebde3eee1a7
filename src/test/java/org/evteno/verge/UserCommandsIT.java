/*
 * Tests the /verge user commands against an online player, Alice, and a name that does not join,
 * Bob, until a test joins him. Each test checks the printed reply and then its effect:
 * hasPermission on the live player, the text of the user's file, and, for Bob, that the command
 * left no user cached in the data manager. The last test closes one server and starts another on
 * the same root to show that the saved files are read back.
 */
package org.evteno.verge;

import static org.evteno.verge.GroupCommandsIT.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10-13: the user commands, for an online player (Alice) and an offline name (Bob). */
class UserCommandsIT {
    @TempDir
    Path root;

    /**
     * groups.yml is written before start, so the server loads a default group that grants shop.buy
     * and a vip group that grants vip.kit.
     */
    TestServer start() throws Exception {
        TestServer server = new TestServer(root)
                .write("plugins/Verge/groups.yml", "default: {weight: 1, permissions: {shop.buy: true}}\nvip: {weight: 10, permissions: {vip.kit: true}}\n")
                .start();
        server.run("join Alice");
        return server;
    }

    /**
     * Reads the running plugin's instance, so it must be called while the server is open; null
     * means the offline edit did not keep the user loaded.
     */
    static void assertNotLoaded(String name) {
        assertNull(Verge.getInstance().getDataManager().getUser(TestServer.uuid(name)), name + " left loaded");
    }

    @Test
    void userInfo() throws Exception {
        try (TestServer server = start()) {
            server.run("verge user Alice permission set fly true");
            assertPrinted(server.run("verge user Alice info"), "User Info: §fAlice", "UUID: §f" + TestServer.uuid("Alice"),
                    "Primary Group: §bdefault", "Parent Groups: §f[]", "Direct Prefix: §f\"§f\"", "§ffly§7: §atrue");
            assertPrinted(server.run("verge user Bob info"), "User Info: §fBob", "UUID: §f" + TestServer.uuid("Bob"));
            assertNotLoaded("Bob");
            // A user name alone gets the usage line, while an unknown subcommand gets a different
            // error.
            assertPrinted(server.run("verge user Bob"), "Usage: /verge user <player>");
            assertPrinted(server.run("verge user Bob bogus"), "Invalid user command arguments.");
            assertNotLoaded("Bob");
        }
    }

    @Test
    void userPermissions() throws Exception {
        try (TestServer server = start()) {
            // Alice's direct false beats the default group's true, and the change is both live on
            // the player and written to her file.
            assertPrinted(server.run("verge user Alice permission set shop.buy false"), "Set direct permission §eshop.buy §ato §bfalse §afor user §fAlice");
            assertFalse(server.player("Alice").hasPermission("shop.buy"), "user nodes override groups, at once");
            assertTrue(server.read(server.userFile("Alice")).contains("shop.buy: false"));
            assertPrinted(server.run("verge user Alice permission unset shop.buy"), "Unset direct permission §eshop.buy");
            assertTrue(server.player("Alice").hasPermission("shop.buy"));
            assertPrinted(server.run("verge user Alice permission grant x"), "Invalid permission action. Use 'set' or 'unset'.");

            // With no value, set stores true, as the file check below shows; Bob then has the node
            // once he joins.
            server.run("verge user Bob permission set home.set");
            assertTrue(server.read(server.userFile("Bob")).contains("home.set: true"));
            assertNotLoaded("Bob");
            server.run("join Bob");
            assertTrue(server.player("Bob").hasPermission("home.set"));
        }
    }

    @Test
    void userGroups() throws Exception {
        try (TestServer server = start()) {
            assertPrinted(server.run("verge user Alice parent add nope"), "Group 'nope' not found.");
            // VIP is accepted and reported as vip, so group names are matched without regard to
            // case.
            assertPrinted(server.run("verge user Alice parent add VIP"), "Added group §bvip §ato parent list of user §fAlice");
            assertTrue(server.player("Alice").hasPermission("vip.kit"));
            assertPrinted(server.run("verge user Alice parent add vip"), "already inherits from group §bvip");
            assertPrinted(server.run("verge user Alice parent remove vip"), "Removed group §bvip");
            assertFalse(server.player("Alice").hasPermission("vip.kit"));
            assertPrinted(server.run("verge user Alice parent remove vip"), "does not inherit from group §bvip");
            assertPrinted(server.run("verge user Alice parent move vip"), "Invalid parent action. Use 'add' or 'remove'.");

            // Making vip the primary group grants vip.kit even though vip is no longer a parent.
            assertPrinted(server.run("verge user Alice setprimary vip"), "Set primary group of user §fAlice §ato §bvip");
            assertTrue(server.player("Alice").hasPermission("vip.kit"));
            assertPrinted(server.run("verge user Bob setprimary nope"), "Group 'nope' not found.");
            server.run("verge user Bob setprimary vip");
            assertTrue(server.read(server.userFile("Bob")).contains("primary-group: vip"));
            assertNotLoaded("Bob");
        }
    }

    @Test
    void userMetaShowsInChat() throws Exception {
        try (TestServer server = start()) {
            // Quoting keeps the trailing space, so this prefix is saved as '&c[Admin] ', whereas
            // the unquoted '&9[Bob] ' below is saved without it.
            assertPrinted(server.run("verge user Alice meta setprefix \"&c[Admin] \""), "Set direct prefix for user §fAlice");
            server.run("verge user Alice meta setsuffix &e!");
            assertTrue(server.read(server.userFile("Alice")).contains("prefix: '&c[Admin] '"));
            // The &-codes come out as §-codes in the order prefix, name, suffix, then the chat
            // colon and the message.
            assertEquals("Alice> §c[Admin] Alice§e!§7: §fhi\n", server.run("chat Alice hi"));
            assertPrinted(server.run("verge user Alice meta setcolor x"), "Invalid meta action. Use 'setprefix' or 'setsuffix'.");

            server.run("verge user Bob meta setprefix &9[Bob] ");
            assertTrue(server.read(server.userFile("Bob")).contains("prefix: '&9[Bob]'"));
            assertNotLoaded("Bob");
        }
    }

    @Test
    void groupsAndUsersSurviveARestart() throws Exception {
        try (TestServer server = start()) {
            server.run("verge group staff create");
            server.run("verge group staff permission set staff.chat");
            server.run("verge user Bob parent add staff");
        }
        // A plain new TestServer on the same root, with no groups.yml written again, so the staff
        // group and Bob's parent must come from the files saved by the first run.
        try (TestServer server = new TestServer(root).start()) {
            server.run("join Bob");
            assertTrue(server.player("Bob").hasPermission("staff.chat"));
            assertPrinted(server.run("verge group list"), "staff");
        }
    }
}
