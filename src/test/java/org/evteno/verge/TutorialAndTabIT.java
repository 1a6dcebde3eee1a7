/*
 * Drives a TestServer through text commands and checks what it prints: "join" adds a player, "as
 * <name> ..." runs a command as that player, "chat" sends a chat line, "tab <sender> ..." prints
 * the completions, and a command with neither runs from the console. Each output line starts with
 * the receiving player's name and ">", which is how the tests tell who saw what. Each test starts
 * its own server and closes it through try-with-resources.
 */
package org.evteno.verge;

import static org.evteno.verge.GroupCommandsIT.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 16 and 17: the tutorial, and what Tab offers after /verge. */
class TutorialAndTabIT {
    /**
     * JUnit makes a new empty folder for each test, so no data carries over from one test to the
     * next.
     */
    @TempDir
    Path root;

    @Test
    void tutorialStepsChatAndEnd() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alice");
            // Bob is online only so that the chat check below can show that tutorial chat does not
            // reach him.
            server.run("join Bob");
            assertPrinted(server.run("as Alice verge tutorial"), "Alice> §8[§bTutorial§8] §r§b§lWelcome to the Verge Tutorial!");
            assertPrinted(server.run("as Alice verge tutorial next"), "Step 1: Groups Overview");
            assertPrinted(server.run("as Alice verge tutorial step 7"), "Step 7: User Management", "/verge user Alice info");
            // A bare "tutorial" while one is running repeats the current step, here 7, instead of
            // starting again.
            assertPrinted(server.run("as Alice verge tutorial"), "Step 7: User Management");

            // During the tutorial, chat goes only to the sender, with a hint that matches the
            // current step's command.
            String chat = server.run("chat Alice hello");
            assertPrinted(chat, "Alice> §8[§bTutorial Chat§8] §fAlice§7: §rhello", "Hint: Try §f/verge user Alice info");
            assertFalse(chat.contains("Bob>"), "not broadcast:\n" + chat);

            assertPrinted(server.run("as Alice verge tutorial step 12"), "Step 12 not found. Type §f/verge tutorial end");
            assertPrinted(server.run("as Alice verge tutorial step x"), "Invalid step number.");
            assertPrinted(server.run("as Alice verge tutorial step"), "Usage: /verge tutorial [start|next|step <n>|end]");
            assertPrinted(server.run("as Alice verge tutorial start"), "Welcome to the Verge Tutorial!");
            // "stop" ends the tutorial as well, after which chat is broadcast again with the group
            // prefix and reaches Bob.
            assertPrinted(server.run("as Alice verge tutorial stop"), "Tutorial ended.");
            assertPrinted(server.run("chat Alice hi"), "Bob> §7[Member] §7Alice§7: §fhi");
            assertPrinted(server.run("as Alice verge tutorial end"), "Tutorial ended.");
            assertPrinted(server.run("verge tutorial"), "Only players can use the tutorial.");
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Alice");
            server.run("verge group vip create");
            server.run("verge group vip permission set shop.buy.gold");
            // Completions are compared exactly, so both their order and the trailing newline
            // count.
            assertEquals("[reload, group, user, editor, applyeditor, tutorial]\n", server.run("tab console verge "));
            // The typed prefix is matched regardless of case, so G gives group.
            assertEquals("[group]\n", server.run("tab console verge G"));
            assertEquals("[list, default, vip]\n", server.run("tab console verge group "));
            assertEquals("[create, delete, info, permission, parent, meta]\n", server.run("tab console verge group vip "));
            assertEquals("[setprefix, setsuffix, setweight]\n", server.run("tab console verge group vip meta "));
            assertEquals("[default]\n", server.run("tab console verge group vip parent add "), "no group as its own parent");
            // Permission nodes complete one dot-segment at a time: "ver" gives verge, "shop."
            // gives shop.buy, and only "shop.buy." reaches shop.buy.gold.
            assertEquals("[verge]\n", server.run("tab console verge group vip permission set ver"));
            assertEquals("[verge.admin, verge.use]\n", server.run("tab console verge group vip permission set verge."));
            assertEquals("[shop.buy]\n", server.run("tab console verge user Alice permission unset shop."));
            assertEquals("[shop.buy.gold]\n", server.run("tab console verge group vip permission set shop.buy."));
            assertEquals("[true, false]\n", server.run("tab console verge group vip permission set shop.buy "));
            assertEquals("[Alice]\n", server.run("tab console verge user "));
            assertEquals("[default, vip]\n", server.run("tab console verge user Alice setprimary "));
            assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]\n", server.run("tab console verge tutorial step "));
            assertEquals("[]\n", server.run("tab Alice verge "), "nothing for a player without verge.admin");
        }
    }
}
