/*
 * Before each test a local HTTP editor is started on a free port, and it is stopped after. start()
 * writes its URL into the plugin config before enabling. call() talks to the editor's /api
 * endpoints directly, to inspect the snapshots the plugin posts and to feed it edits.
 * awaitDeleted() polls until the plugin has removed a session, because fetching, applying and
 * deleting happen off the command thread.
 */
package org.evteno.verge;

import static org.evteno.verge.GroupCommandsIT.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.EditorServer;

/** Jobs 14 and 15: the web editor, against the editor's stand-in on a free loopback port. */
class EditorIT {
    @TempDir
    Path root;
    HttpServer editor;
    String editorUrl;
    final HttpClient http = HttpClient.newHttpClient();

    @BeforeEach
    void startEditor() throws Exception {
        // Port 0 lets the OS pick any free port. The URL below is built from the port actually
        // bound.
        editor = EditorServer.start(0);
        editorUrl = "http://127.0.0.1:" + editor.getAddress().getPort();
    }

    @AfterEach
    void stopEditor() {
        editor.stop(0);
    }

    TestServer start() throws Exception {
        // The config must exist before start(), because editor-url is read when the plugin
        // enables.
        return new TestServer(root).write("plugins/Verge/config.yml", "editor-url: '" + editorUrl + "'\n").start();
    }

    HttpResponse<String> call(String method, String path, String body) throws Exception {
        // A body is attached even for GET, since the method is set explicitly on the builder.
        return http.send(HttpRequest.newBuilder(URI.create(editorUrl + path)).method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    void awaitDeleted(String key) throws Exception {
        // The loop polls up to 100 times, 100 ms apart, so about ten seconds. The check after it
        // turns a timeout into a failure naming the key.
        for (int i = 0; i < 100 && call("GET", "/api/load/" + key, "").statusCode() != 404; i++) {
            Thread.sleep(100);
        }
        assertEquals(404, call("GET", "/api/load/" + key, "").statusCode(), "session " + key + " not deleted");
    }

    String openEditor(TestServer server) throws Exception {
        server.run("as Alice verge editor");
        // The link is printed asynchronously, so the test waits for it. The session key is the id
        // query value, captured as word characters only.
        Matcher link = Pattern.compile("edit permissions: §b" + Pattern.quote(editorUrl) + "/\\?id=(\\w+)").matcher(server.await("?id="));
        assertTrue(link.find());
        return link.group(1);
    }

    @Test
    void liveEditorAppliesEditsUntilThePlayerLeaves() throws Exception {
        try (TestServer server = start()) {
            server.run("join Alice");
            server.run("op Alice");
            server.run("verge group vip create");
            // Console runs are refused, since the editor command needs a player.
            assertPrinted(server.run("verge editor"), "This command can only be executed by players.");
            String key = openEditor(server);
            // Opening the editor posts a snapshot of the current groups, including vip created
            // above.
            assertTrue(call("GET", "/api/load/" + key, "").body().contains("\"vip\":{\"name\":\"vip\""), "snapshot posted");

            // The edit is a full replacement. vip is absent, so applying it deletes vip. The group
            // is keyed staff but named Staff, and Alice's primary-group refers to that name.
            String snapshot = "{\"groups\":{\"default\":{\"name\":\"default\",\"weight\":1,\"permissions\":{\"shop.buy\":true}},"
                    + "\"staff\":{\"name\":\"Staff\",\"weight\":20,\"prefix\":\"&c[Staff] \"}},"
                    + "\"users\":{\"" + TestServer.uuid("Alice") + "\":{\"name\":\"Alice\",\"primary-group\":\"Staff\"}}}";
            // POSTing to /api/edit/<key> pushes a live change. The plugin picks it up on its own
            // and tells Alice.
            assertEquals(200, call("POST", "/api/edit/" + key, snapshot).statusCode());
            server.await("Alice> §8[§bVerge§8] §aWeb Editor changes applied live!");
            assertTrue(server.player("Alice").hasPermission("shop.buy"));
            String groups = server.read("plugins/Verge/groups.yml");
            assertTrue(groups.contains("Staff:") && groups.contains("default:") && !groups.contains("vip:"), groups);
            assertTrue(server.read(server.userFile("Alice")).contains("primary-group: Staff"));

            String second = openEditor(server);
            // Opening a second editor ends the first session. Quitting ends the one still open.
            awaitDeleted(key);
            server.run("quit Alice");
            awaitDeleted(second);
        }
    }

    @Test
    void applyEditorByKey() throws Exception {
        try (TestServer server = start()) {
            // /api/save answers with JSON whose key is the first string value. For {"key":"abc"},
            // splitting on '"' gives '{', 'key', ':', 'abc', so index 3 holds the key.
            String key = call("POST", "/api/save", "{\"groups\":{\"default\":{\"name\":\"default\",\"weight\":1},"
                    + "\"builders\":{\"name\":\"Builders\",\"weight\":5,\"permissions\":{\"build.place\":true}}},"
                    + "\"users\":{\"" + TestServer.uuid("Bob") + "\":{\"name\":\"Bob\",\"primary-group\":\"Builders\","
                    + "\"parents\":[\"default\"],\"permissions\":{\"build.break\":false}}}}").body().split("\"")[3];
            assertPrinted(server.run("verge applyeditor " + key), "Fetching changes from editor for key §e" + key);
            server.await("Web Editor changes successfully applied!");
            assertTrue(server.read("plugins/Verge/groups.yml").contains("Builders:"));
            String bob = server.read(server.userFile("Bob"));
            // Bob's file receives his own parents and nodes. Group nodes such as build.place stay
            // in groups.yml.
            assertTrue(bob.contains("primary-group: Builders") && bob.contains("- default") && bob.contains("build.break: false"), bob);
            assertFalse(bob.contains("build.place"));
            awaitDeleted(key);
            server.run("join Bob");
            // build.place reaches Bob through his Builders group once he joins.
            assertTrue(server.player("Bob").hasPermission("build.place"));

            server.run("verge applyeditor nope");
            // An unknown key gets a 404 from the editor, reported asynchronously.
            server.await("Failed to fetch editor data: HTTP error code: 404");
            assertPrinted(server.run("verge applyeditor"), "Usage: /verge applyeditor <key>");
        }
    }
}
