/*
 * Every test types console lines through TestServer.run, then checks the printed text with
 * assertPrinted and the saved groups.yml. "as Alice ..." runs a command as that player. After most
 * edits the test asks an online player's hasPermission, to show that changes reach live players
 * without a rejoin. assertPrinted is shared with the editor tests.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 4-9: help and the admin gate, reload, and the group commands, as typed at the server. */
class GroupCommandsIT {
    @TempDir
    Path root;

    /**
     * Each text only has to appear somewhere in the output, in any order. On failure the message
     * shows the whole output.
     */
    static void assertPrinted(String output, String... texts) {
        for (String text : texts) {
            assertTrue(output.contains(text), "expected '" + text + "' in:\n" + output);
        }
    }

    @Test
    void helpAndTheAdminGate() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            // Running with no arguments, or with an unknown subcommand, prints the help menu.
            assertPrinted(server.run("verge"), "Help Menu", "/verge group list");
            assertPrinted(server.run("verge bogus"), "Help Menu");
            server.run("join Alice");
            // Alice is neither an operator nor a holder of verge.admin, so admin commands are
            // refused. The tutorial is open to her all the same.
            assertPrinted(server.run("as Alice verge group list"), "Alice> §8[§bVerge§8] §cYou do not have permission to execute this command.");
            assertPrinted(server.run("as Alice verge reload"), "You do not have permission");
            assertPrinted(server.run("as Alice verge tutorial"), "Welcome to the Verge Tutorial!");

            // Granting verge.admin to default opens the gate for Alice immediately.
            server.run("verge group default permission set verge.admin");
            assertPrinted(server.run("as Alice verge group list"), "Verge Groups List");
        }
    }

    @Test
    void reloadRereadsGroupsAndConfig() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alice");
            // Changing the files on disk has no effect until a reload.
            server.write("plugins/Verge/groups.yml", "default: {weight: 1, permissions: {shop.buy: true}}\n")
                    .write("plugins/Verge/config.yml", "chat-format: '{player} > {message}'\n");
            assertFalse(server.player("Alice").hasPermission("shop.buy"));
            assertPrinted(server.run("verge reload"), "Configuration and groups successfully reloaded!");
            assertTrue(server.player("Alice").hasPermission("shop.buy"));
            // The reloaded chat-format has no colour codes, so the line is plain.
            assertEquals("Alice> Alice > hi\n", server.run("chat Alice hi"));

            // The missing closing brace makes this YAML fail to parse. After the failed reload, a
            // group edit does not overwrite the file.
            String typo = "default: {weight: 1, permissions: {shop.buy: true}\n";
            server.write("plugins/Verge/groups.yml", typo).run("verge reload");
            server.run("verge group vip create");
            assertEquals(typo, server.read("plugins/Verge/groups.yml"), "a groups.yml that fails to load is not saved over");
        }
    }

    @Test
    void groupLifecycle() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alice");
            assertPrinted(server.run("verge group vip create"), "Group §bvip §asuccessfully created.");
            assertTrue(server.read("plugins/Verge/groups.yml").contains("vip:"));
            // Group names are compared case-insensitively, so VIP clashes with vip.
            assertPrinted(server.run("verge group VIP create"), "Group 'VIP' already exists.");
            // A new group starts at weight 0 with no parents.
            assertPrinted(server.run("verge group list"), "vip §7(Weight: 0");
            assertPrinted(server.run("verge group vip info"), "Group Info: §fvip", "Weight: §f0", "Parents: §f[]");
            assertPrinted(server.run("verge group nope info"), "Group 'nope' not found. Create it with: /verge group nope create");
            // The default group is matched case-insensitively too.
            assertPrinted(server.run("verge group Default delete"), "You cannot delete the default group.");

            server.run("verge group vip permission set vip.kit");
            server.run("verge user Alice parent add vip");
            assertTrue(server.player("Alice").hasPermission("vip.kit"));
            assertPrinted(server.run("verge group vip delete"), "Group §bvip §asuccessfully deleted.");
            // Deleting a group removes its nodes from members' live permissions.
            assertFalse(server.player("Alice").hasPermission("vip.kit"), "members lose its nodes");
            assertFalse(server.read("plugins/Verge/groups.yml").contains("vip:"));
        }
    }

    @Test
    void permissionSetAndUnsetApplyAtOnce() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alice");
            server.run("op Alice");
            Player alice = server.player("Alice");
            assertPrinted(server.run("verge group default permission set verge.group.edit false"),
                    "Set permission §everge.group.edit §ato §bfalse §afor group §fdefault");
            // The dots in the node are not read as YAML path separators. The whole node is one key
            // under permissions.
            assertTrue(server.read("plugins/Verge/groups.yml").contains("  permissions:\n    verge.group.edit: false\n"), "a dotted node stays one key");
            // Alice is an operator, but an explicit false from Verge still wins.
            assertFalse(alice.hasPermission("verge.group.edit"), "an explicit false beats the operator status");
            server.run("verge group default permission set verge.group.edit yes");
            // Only the word true sets true, so yes is stored as false.
            assertFalse(alice.hasPermission("verge.group.edit"), "anything but true sets false");
            // With no value given, the node is set to true.
            server.run("verge group default permission set verge.group.edit");
            assertTrue(server.read("plugins/Verge/groups.yml").contains("verge.group.edit: true"));
            assertPrinted(server.run("verge group default permission unset verge.group.edit"), "Unset permission §everge.group.edit");
            assertFalse(server.read("plugins/Verge/groups.yml").contains("verge.group.edit"));
            // Any action other than set or unset is rejected.
            assertPrinted(server.run("verge group default permission grant x"), "Invalid group command arguments.");
        }
    }

    @Test
    void parentsAddRemoveAndTheirRefusals() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alice");
            server.run("verge group base create");
            server.run("verge group base permission set base.node");
            // The parent name is stored in lower case, so Base becomes base.
            assertPrinted(server.run("verge group default parent add Base"), "Group §bdefault §anow inherits from §fbase");
            assertTrue(server.player("Alice").hasPermission("base.node"));
            assertPrinted(server.run("verge group default parent add base"), "already inherits from §fbase");
            assertPrinted(server.run("verge group default parent add DEFAULT"), "Group cannot inherit from itself.");
            assertPrinted(server.run("verge group default parent add nope"), "Parent group 'nope' not found.");

            // This makes the cycle default → base → default. Resolution still terminates and keeps
            // base.node.
            server.run("verge group base parent add default");
            assertTrue(server.player("Alice").hasPermission("base.node"), "a cycle still ends");
            assertPrinted(server.run("verge group default parent remove base"), "Removed parent §fbase §afrom group §bdefault");
            assertFalse(server.player("Alice").hasPermission("base.node"));
            assertPrinted(server.run("verge group default parent remove base"), "does not inherit from §fbase");
        }
    }

    @Test
    void metaPrefixSuffixAndWeight() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alice");
            // The double quotes are stripped, but the trailing space inside them is kept. The
            // reply shows the stored value between quotes.
            assertPrinted(server.run("verge group default meta setprefix \"[VIP] \""), "to: §f\"[VIP] §f\"");
            assertTrue(server.read("plugins/Verge/groups.yml").contains("prefix: '[VIP] '"), "quotes keep the trailing space");
            server.run("verge group default meta setsuffix ' *'");
            assertEquals("Alice> [VIP] Alice *§7: §fhi\n", server.run("chat Alice hi"));
            // A lone quote with no partner is kept as a literal character.
            server.run("verge group default meta setprefix \"");
            assertTrue(server.read("plugins/Verge/groups.yml").contains("prefix: '\"'"), "a lone quote is kept");
            // A pair of single quotes stores an empty prefix.
            server.run("verge group default meta setprefix ''");
            assertTrue(server.read("plugins/Verge/groups.yml").contains("prefix: ''"));

            server.run("verge group default permission set chat.color false");
            server.run("verge group vip create");
            server.run("verge group vip permission set chat.color true");
            server.run("verge user Alice parent add vip");
            // Both groups set chat.color, and the higher-weight group wins. default (1) outweighs
            // vip (0), so the answer is false.
            assertFalse(server.player("Alice").hasPermission("chat.color"), "vip weighs 0, default 1");
            // An extra argument is rejected just like a non-number.
            assertPrinted(server.run("verge group vip meta setweight 10 5"), "Weight must be a valid integer.");
            assertPrinted(server.run("verge group vip meta setweight abc"), "Weight must be a valid integer.");
            assertPrinted(server.run("verge group vip meta setweight 20"), "Set weight for group §bvip §ato: §e20");
            // vip at 20 now outweighs default at 1, so its true applies.
            assertTrue(server.player("Alice").hasPermission("chat.color"), "the new weight wins");
        }
    }
}
