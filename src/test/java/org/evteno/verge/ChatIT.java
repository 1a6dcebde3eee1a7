/*
 * The first two tests start a server and compare the exact line printed when a player chats. That
 * line is built from group prefixes, suffixes and the configured format. The last two call
 * ChatFormatter.colorize directly, with no server, to pin its tag and code rules.
 */
package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.ChatFormatter;

/** Job 3: the chat format, and the colour rules it rests on. */
class ChatIT {
    @TempDir
    Path root;

    @Test
    void chatUsesTheHighestWeightGroupsNonBlankPrefixAndSuffix() throws Exception {
        try (TestServer server = new TestServer(root).write("plugins/Verge/groups.yml", """
                default: {weight: 1, prefix: '&7[Member] &7'}
                vip: {weight: 10, prefix: ' ', suffix: ''}
                staff: {weight: 5, prefix: '&c[100%] ', suffix: ' &8*'}
                """).start()) {
            server.run("join Alice");
            // The "Alice> " lead is how the server logs chat. The '%' in both the prefix and the
            // message comes through literally, so neither one is used as a format string.
            assertEquals("Alice> §7[Member] §7Alice§7: §fhi 50%\n", server.run("chat Alice hi 50%"));

            server.run("verge user Alice parent add vip");
            server.run("verge user Alice parent add staff");
            // Alice is now in three groups. vip has the highest weight (10), but its prefix ' ' is
            // blank and its suffix '' is empty, so both are skipped. staff (5) supplies both,
            // ahead of default (1).
            assertEquals("Alice> §c[100%] Alice §8*§7: §fhi\n", server.run("chat Alice hi"));
        }
    }

    @Test
    void formatterCanBeTurnedOffAndExpandsPlaceholders() throws Exception {
        try (TestServer server = new TestServer(root)
                .write("plugins/Verge/config.yml", "formatter-enabled: false\n").start()) {
            server.run("join Alice");
            // With the formatter off, the server's plain "<name> message" line is printed.
            assertEquals("Alice> <Alice> hi\n", server.run("chat Alice hi"));
        }
        try (TestServer server = new TestServer(root)
                .write("plugins/Verge/config.yml", "chat-format: '<gold>[%verge_primary_group%]</gold> {player}: {message}'\n").start()) {
            server.run("join Alice");
            // The <gold> tag becomes §6, and %verge_primary_group% is expanded before sending.
            assertEquals("Alice> §6[default] Alice: hi\n", server.run("chat Alice hi"));
        }
    }

    @Test
    void gradientsAndRainbow() {
        // Red (ff5555) to blue (5555ff) over three characters puts the midpoint aa55aa on the
        // middle one, so each channel steps evenly.
        assertEquals("§x§f§f§5§5§5§5a§x§a§a§5§5§a§ab§x§5§5§5§5§f§fc", ChatFormatter.colorize("<gradient:red:blue>abc</gradient>"));
        assertEquals("§x§f§f§0§0§0§0x", ChatFormatter.colorize("<GRADIENT:#ff0000:#0000ff>x</gradient>"), "one character: the start colour");
        assertEquals("hi", ChatFormatter.colorize("<gradient:nope:blue>hi</gradient>"), "unknown colour: plain text");
        assertEquals("hi", ChatFormatter.colorize("<gradient:red>hi</gradient>"), "one colour: plain text");
        // Four characters step the hue a quarter turn each: ff0000, 80ff00, 00ffff, 8000ff.
        assertEquals("§x§f§f§0§0§0§0a§x§8§0§f§f§0§0b§x§0§0§f§f§f§fc§x§8§0§0§0§f§fd", ChatFormatter.colorize("<rainbow>abcd</rainbow>"));
        assertEquals("", ChatFormatter.colorize("<rainbow></rainbow>"));
    }

    @Test
    void hexNamedTagsAndAmpersandCodes() {
        assertEquals("§x§a§1§b§2§c§3x §x§0§0§f§f§0§0y", ChatFormatter.colorize("&#A1b2C3x <#00ff00>y"));
        // Closing tags are dropped, but only lower-case named tags are replaced, so <Green> is
        // left as text. The gradient tag, by contrast, matched in upper case.
        assertEquals("§aok §lb <Green>", ChatFormatter.colorize("<green>ok</green> <bold>b</bold> <Green>"));
        // '&' codes accept an upper-case letter (&L gives §l). An invalid letter (&z) and a
        // trailing '&' stay as written.
        assertEquals("§aHi §lx &z 5&", ChatFormatter.colorize("&aHi &Lx &z 5&"));
        assertTrue(ChatFormatter.colorize("<gradient:red:blue>a<bold>b</bold></gradient>").startsWith("<gradient:red:blue>a§l"),
                "a body holding another tag is not a gradient");
    }
}
