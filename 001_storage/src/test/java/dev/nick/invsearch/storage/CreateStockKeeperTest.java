/*
 * Starts a new Fabric game for each test, with world files that differ in their Create version.
 * Each test opens the stock keeper at 6 64 -3 and compares the chat messages, the chest and item
 * routes and the search count. try-with-resources closes every session even when an assertion
 * fails.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** On Fabric, an open stock keeper screen is indexed with Create 6, and not at all with Create 0.5. */
class CreateStockKeeperTest {
    @Test
    void indexesTheStockOfAnOpenStockKeeperWithCreate6() throws Exception {
        try (GameSession game = GameSession.start("fabric", "sample-world-strutraape.json")) {
            // "messages true" turns on the indexing chat message that expect waits for.
            game.send("/invsearch messages true", "use 6 64 -3");
            game.expect("[chat] [InvSearch] Indexed Create Stock Keeper at 6, 64, -3");
            String chests = game.http("GET", "/api/chests", null);
            // The chests route is pretty-printed, so each key is followed by a colon and a space.
            assertTrue(chests.contains("\"container_type\": \"create:stock_ticker\"") && chests.contains("\"item_count\": 299"), chests);
            String iron = game.http("GET", "/api/inventory/items/minecraft:iron_ingot", null);
            assertTrue(iron.contains("\"total_count\": 96") && iron.contains("\"x\": 6"), iron);
            assertTrue(game.run("close", "/invsearch search iron").contains("[chat] [InvSearch] Searching for iron. 1 matching chest."));
        }
    }

    @Test
    void indexesNothingWithCreate05() throws Exception {
        // The world file comes from the test classpath as an absolute path; resolving an absolute
        // path against stubs leaves it unchanged.
        String world = Path.of(getClass().getResource("/create-0.5-world.json").toURI()).toString();
        try (GameSession game = GameSession.start("fabric", world)) {
            List<String> lines = game.run("/invsearch messages true", "use 6 64 -3", "wait 5", "screen", "close", "/invsearch search iron");
            // The stock text on screen shows that the screen opened, even though nothing was
            // indexed.
            assertTrue(lines.stream().anyMatch(line -> line.contains("\"Stock: Iron Ingot x96\"")), String.join("\n", lines));
            assertTrue(lines.stream().noneMatch(line -> line.contains("Indexed Create Stock Keeper")), String.join("\n", lines));
            assertTrue(lines.contains("[chat] [InvSearch] Searching for iron. 0 matching chests."), String.join("\n", lines));
            // With nothing indexed, the chest listing is an empty JSON array.
            assertEquals("200 []", game.http("GET", "/api/chests", null));
        }
    }
}
