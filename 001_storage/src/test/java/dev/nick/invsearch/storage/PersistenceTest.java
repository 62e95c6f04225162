/*
 * Checks that chests and settings survive a quit and a restart that share one config directory.
 * The first session changes two settings over HTTP, posts a Nether chest snapshot, records the
 * /api/chests response and quits. The test then reads storage-state.json straight from disk, where
 * the keys are snake_case. A second session must serve the identical chest list and return the
 * same settings in camelCase.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** Quitting stops the server and writes the index at once; the next start serves it again. */
class PersistenceTest {
    @Test
    void quitWritesChestsAndSettingsAndTheNextStartServesThem() throws Exception {
        // Both sessions receive this fresh directory, and it is what links them: the second start
        // reads what the first one wrote here.
        Path config = Files.createTempDirectory("invsearch-config");
        String chests;
        try (GameSession game = GameSession.start("fabric", "sample-world-strutraape.json", config)) {
            game.run("wait 5");
            // Responses start with a three-digit status and a space, as in "200 {...}", so
            // substring(4) leaves only the JSON. The world key read here goes into the snapshot so
            // the chest is filed under the current world.
            String world = JsonParser.parseString(game.http("GET", "/api/current-world", null).substring(4)).getAsJsonObject().get("key").getAsString();
            game.http("PUT", "/api/settings", "{\"variantHighlightMode\":\"strict\",\"autoPullHighlightedEnabled\":true}");
            game.http("POST", "/api/chests/snapshot", "{\"world\":{\"key\":\"" + world + "\"},\"chest\":{\"dimension\":\"minecraft:the_nether\","
                    + "\"x\":7,\"y\":64,\"z\":7},\"slots\":[{\"slotIndex\":0,\"itemId\":\"minecraft:quartz\",\"count\":33}]}");
            chests = game.http("GET", "/api/chests", null);
            assertTrue(chests.contains("minecraft:the_nether"), chests);
            // The state file is read only after the try block, so quit itself must have written
            // it.
            game.quit();
            // The server let go of its port.
            new ServerSocket(game.port).close();
        }
        JsonObject saved = JsonParser.parseString(Files.readString(config.resolve("invsearch-storage/storage-state.json"))).getAsJsonObject();
        assertEquals("strict", saved.getAsJsonObject("settings").get("variant_highlight_mode").getAsString());
        assertTrue(saved.getAsJsonObject("settings").get("auto_pull_highlighted_enabled").getAsBoolean());
        assertTrue(saved.toString().contains("\"item_id\":\"minecraft:quartz\",\"count\":33"), saved.toString());

        try (GameSession game = GameSession.start("fabric", "sample-world-strutraape.json", config)) {
            game.run("wait 5");
            // The response must match, byte for byte, the one saved before quitting.
            assertEquals(chests, game.http("GET", "/api/chests", null));
            JsonObject settings = JsonParser.parseString(game.http("GET", "/api/settings", null).substring(4)).getAsJsonObject();
            assertEquals("strict", settings.get("variantHighlightMode").getAsString());
            assertTrue(settings.get("autoPullHighlightedEnabled").getAsBoolean());
            // The single saved stack of 33 quartz must count toward the global totals.
            assertTrue(game.http("GET", "/api/inventory/global", null).contains("\"total_count\": 33"));
        }
    }
}
