package org.evteno.verge;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import standin.StandinServer;

/**
 * The stand-in server in a temporary folder, with the packaged plugin jar in its plugins/ folder.
 * Files written with write() before start() are there when the plugin is enabled.
 */
class TestServer implements AutoCloseable {
    final Path root;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandinServer server;
    private int mark;
    private int lastRun;

    TestServer(Path root) {
        this.root = root;
    }

    static TestServer start(Path root) throws Exception {
        return new TestServer(root).start();
    }

    TestServer start() throws Exception {
        Files.createDirectories(root.resolve("plugins"));
        Files.copy(Path.of("target/Verge.jar"), root.resolve("plugins/Verge.jar"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new StandinServer(root.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
        return this;
    }

    /** Runs a console line and returns what the server printed since the last call. */
    String run(String line) throws Exception {
        lastRun = mark;
        server.console(line);
        return since();
    }

    /**
     * Waits up to ten seconds for text to be printed since the last console line began, and
     * returns what was printed in that time.
     */
    String await(String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            String recent = output().substring(lastRun);
            if (recent.contains(text)) {
                since();
                lastRun = mark;
                return recent;
            }
            Thread.sleep(50);
        }
        return fail("Not printed within 10 s: " + text + "\n--- printed:\n" + output().substring(lastRun));
    }

    private synchronized String since() {
        String all = output();
        String recent = all.substring(mark);
        mark = all.length();
        return recent;
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    static UUID uuid(String name) {
        return StandinServer.offlineUuid(name);
    }

    TestServer write(String path, String contents) throws IOException {
        Files.createDirectories(root.resolve(path).getParent());
        Files.writeString(root.resolve(path), contents);
        return this;
    }

    String read(String path) throws IOException {
        return Files.readString(root.resolve(path));
    }

    String userFile(String name) {
        return "plugins/Verge/users/" + uuid(name) + ".yml";
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
