/*
 * Drives one Fabric game session that every test method shares. start() launches it with the
 * sample world, keeps the dashboard announcement line and opens six containers so the mod indexes
 * them. Each test types commands, keys and actions through GameSession.run. It keeps only the
 * mod's chat lines through chat(), then checks the printed world dump for highlight cuboids and
 * locator markers, or reads the local HTTP API through json(). State such as the active search and
 * hidden containers carries over between tests, so most tests first set the search they check.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * Searches, highlight boxes, locator-bar markers, hiding, the dashboard link, the storage screen keys and the
 * world-scoped API of the Fabric client, one game with the sample world's
 * chests opened once. The hide test hides only the barrel and the trapped chest, which no other test searches for.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClientSearchTest {
    /**
     * Each cuboid is the container's block span padded by 0.025 on every side. For the chest at 2
     * 64 3 that gives 2 - 0.025 = 1.975 up to 3 + 0.025 = 3.025 on x, and 63.975 to 65.025 for the
     * single block at y 64.
     */
    private static final String SINGLE = "cuboid AABB[1.975, 63.975, 2.975] -> [3.025, 65.025, 4.025]";
    /**
     * The double chest covers blocks 4 and 5 on x, so its box runs from 3.975 to 6.025, although
     * the test opened it at 5 64 3.
     */
    private static final String DOUBLE = "cuboid AABB[3.975, 63.975, 2.975] -> [6.025, 65.025, 4.025]";
    /**
     * A one-block box at 15 64 3, the third of the three diamond matches.
     */
    private static final String SWORDS = "cuboid AABB[14.975, 63.975, 2.975] -> [16.025, 65.025, 4.025]";
    private GameSession game;
    /**
     * The announcement line captured at startup, kept for the dashboard test because it is printed
     * only once.
     */
    private String link;

    @BeforeAll
    void start() throws Exception {
        // The world file name is resolved against the stubs directory by GameSession.start.
        game = GameSession.start("fabric", "sample-world.json");
        // expect consumes the line, so it has to be kept here; a later test asserts that it never
        // appears again.
        link = game.expect("Web UI is running");
        // Opening a container is what indexes it; "wait 6" gives the screen ticks to fill before
        // "close". The search tests rely on exactly these six positions.
        for (String pos : List.of("2 64 3", "5 64 3", "7 64 3", "9 64 3", "13 64 3", "15 64 3")) {
            game.run("use " + pos, "wait 6", "close");
        }
        game.run("wait 6");
    }

    @AfterAll
    void stop() throws Exception {
        game.close();
    }

    @Test
    void searchBoxesAndMarksTheMatchingChestsAndClearRemovesThem() throws Exception {
        // The count in the message is per chest, and it switches to the singular form for 1 (see
        // the iron line below).
        assertEquals(List.of("[chat] [InvSearch] Searching for diamond. 3 matching chests."), chat(game.run("/invsearch search diamond")));
        // "wait 8" lets the highlight be drawn before "world" dumps it; joining the lines lets
        // contains() scan the whole dump at once.
        String world = String.join("\n", game.run("wait 8", "world"));
        for (String box : List.of(SINGLE, DOUBLE, SWORDS)) {
            assertTrue(world.contains("gizmo " + box), world);
        }
        // The markers sit at 2 and 15 for the single containers but at 4 for the double chest,
        // which was opened at 5.
        for (String marker : List.of(" at 2 64 3 minecraft:bowtie", " at 4 64 3 minecraft:bowtie", " at 15 64 3 minecraft:bowtie")) {
            assertTrue(world.contains(marker), world);
        }
        // The "/InvS" alias and "search set" both replace the query. Iron matches only the double
        // chest, so the single chest's box and marker have to disappear.
        assertEquals(List.of("[chat] [InvSearch] Searching for iron. 1 matching chest."), chat(game.run("/InvS search set iron")));
        world = String.join("\n", game.run("wait 8", "world"));
        assertTrue(world.contains(DOUBLE) && !world.contains(SINGLE) && !world.contains(" at 2 64 3 minecraft:bowtie"), world);
        assertEquals(List.of("[chat] [InvSearch] Cleared search."), chat(game.run("/InvS search clear")));
        world = String.join("\n", game.run("wait 8", "world"));
        // After clear, no gizmo or waypoint of any kind may remain.
        assertFalse(world.contains("gizmo") || world.contains("waypoint"), world);
    }

    @Test
    void searchTextRules() throws Exception {
        // Multi-word queries keep their space, and "search set clear" searches for the word
        // "clear" instead of clearing. A search with no match still reports the plural "0 matching
        // chests".
        assertEquals(List.of("[chat] [InvSearch] Searching for cobblestone. 1 matching chest.",
                        "[chat] [InvSearch] Searching for ender pearl. 1 matching chest.",
                        "[chat] [InvSearch] Searching for clear. 0 matching chests.",
                        "[chat] [InvSearch] Searching for netherite. 0 matching chests."),
                chat(game.run("/invsearch search cobblestone", "/invsearch search ender pearl", "/invsearch search set clear",
                        "/invsearch search netherite")));
        // The cobblestone sits in a shulker box inside the double chest, so nested contents count
        // toward that chest's match.
        assertTrue(String.join("\n", game.run("/invsearch search cobblestone", "wait 8", "world")).contains(DOUBLE), "shulker box contents");
        String world = String.join("\n", game.run("/invsearch search ender pearl", "wait 8", "world"));
        // The ender pearl query counts one chest, yet nothing is drawn for it.
        assertFalse(world.contains("gizmo") || world.contains("waypoint"), "the ender chest's virtual place is not drawn: " + world);
    }

    @Test
    void clearKeyClearsOnlyAnActiveSearchAndOnlyWithoutAScreen() throws Exception {
        // Starts with no active search, so the first backspace has nothing to clear.
        game.run("/invsearch search clear");
        // Backspace is the clear key; with no search active it prints nothing.
        assertEquals(List.of(), chat(game.run("backspace", "wait 2")));
        game.run("/invsearch search oak log", "inventory");
        // While the inventory screen is open, the clear key does nothing even though a search is
        // active.
        assertEquals(List.of(), chat(game.run("key clear_search", "close", "wait 2")));
        // Once the screen is closed, the first backspace clears and the second prints nothing, so
        // the message appears exactly once.
        assertEquals(List.of("[chat] [InvSearch] Cleared search."), chat(game.run("backspace", "wait 2", "backspace", "wait 2")));
    }

    @Test
    void hideCommandAndKeyDropTheAimedContainerAndItsHighlight() throws Exception {
        // An active search lets the test see that hiding a container also drops its highlight.
        game.run("/invsearch search coal");
        // Expected sequence: the container at 7 is hidden, hiding it again is refused, aiming at 0
        // 64 -5 finds no container and gives the hint, and the hide key hides the one at 13.
        assertEquals(List.of("[chat] [InvSearch] Hidden container at 7, 64, 3. Restore it in Hidden Containers.",
                        "[chat] [InvSearch] That container is already hidden.",
                        "[chat] [InvSearch] Look at a storage container to hide it.",
                        "[chat] [InvSearch] Hidden container at 13, 64, 3. Restore it in Hidden Containers."),
                chat(game.run("aim 7 64 3", "/invsearch hide", "/InvS hide", "aim 0 64 -5", "/invsearch hide", "aim 13 64 3",
                        "key hide_container", "wait 2")));
        String world = String.join("\n", game.run("wait 8", "world"));
        assertFalse(world.contains("gizmo") || world.contains("waypoint"), world);
        // Hidden containers also leave the /api/chests listing, which is pretty-printed with a
        // space after each colon.
        String chests = game.http("GET", "/api/chests", null);
        assertFalse(chests.contains("\"x\": 7,") || chests.contains("\"x\": 13,"), chests);
        assertEquals(List.of("[chat] [InvSearch] Searching for coal. 0 matching chests."), chat(game.run("/invsearch search coal")));
    }

    @Test
    void dashboardLinkIsAnnouncedOnceAndTheGuiCommandAndKeyOpenTheScreen() throws Exception {
        // The port is the one GameSession picked and passed to the game.
        assertEquals("[chat] [InvSearch] Web UI is running: Open Storage Dashboard http://127.0.0.1:" + game.port + "/", link);
        String screen = "[screen] dev.nick.invsearch.storage.InvSearchStorageScreen \"InvSearch Storage\"";
        // Screen lines have the form [screen] class "title"; startsWith tolerates anything printed
        // after the title.
        assertTrue(game.run("/invsearch gui", "wait 2", "screen").stream().anyMatch(line -> line.startsWith(screen)));
        // The key binding opens the same screen as the gui command.
        assertTrue(game.run("close", "wait 6", "key open_storage_gui", "wait 2", "screen").stream().anyMatch(line -> line.startsWith(screen)));
        List<String> later = game.run("close", "wait 30");
        // Thirty ticks with no screen open bring no repeat of the announcement.
        assertFalse(later.stream().anyMatch(line -> line.contains("Web UI is running")), later.toString());
    }

    @Test
    void worldScopedApiShowsWhatTheClientIndexedAndPostHighlights() throws Exception {
        JsonObject world = json("/api/current-world").getAsJsonObject();
        assertTrue(world.get("key").getAsString().startsWith("singleplayer:new-world:") && world.get("name").getAsString().equals("New World"));
        JsonObject player = json("/api/current-player").getAsJsonObject();
        // get() returns raw JSON numbers, so the coordinates print as 0.5, 64.0 and 0.5.
        assertEquals("0.5 64.0 0.5 minecraft:overworld", player.get("x") + " " + player.get("y") + " " + player.get("z") + " "
                + player.get("dimension").getAsString());
        assertEquals(16, json("/api/player/inventory").getAsJsonObject().get("minecraft:oak_log").getAsInt());
        // json() re-serialises in compact form with no spaces, and the substring match depends on
        // that form.
        assertTrue(json("/api/inventory/global").toString().contains("\"item_id\":\"minecraft:diamond\",\"nbt_hash\":\"\",\"total_count\":17,"));
        String diamonds = json("/api/inventory/items/minecraft:diamond").toString();
        assertTrue(diamonds.contains("\"x\":2,") && diamonds.contains("\"slot_paths\":[\"27>0\"]"), diamonds);
        // The chest id is looked up in the listing first, because the slots route is addressed by
        // id.
        for (JsonElement chest : json("/api/chests").getAsJsonArray()) {
            if (chest.getAsJsonObject().get("x").getAsInt() == 2) {
                String slots = json("/api/chests/" + chest.getAsJsonObject().get("id").getAsString() + "/slots").toString();
                assertTrue(slots.contains("\"item_id\":\"minecraft:diamond\",\"count\":12,"), slots);
            }
        }
        // The POST reply is "200 " followed by JSON; substring(4) drops the status, and reparsing
        // normalises the spacing before the comparison.
        assertEquals("{\"query\":\"oak log\",\"matchingChests\":1}",
                JsonParser.parseString(game.http("POST", "/api/client-highlight", "{\"query\":\"oak log\"}").substring(4)).toString());
        assertEquals("oak log", json("/api/client-highlight").getAsJsonObject().get("query").getAsString());
        // The oak log match is the double chest, whose marker sits at 4.
        assertTrue(String.join("\n", game.run("wait 8", "world")).contains(" at 4 64 3 minecraft:bowtie"));
        // A worldKey naming another world gives empty results: {} for the highlight and [] for the
        // chests.
        assertEquals("200 {}", game.http("GET", "/api/client-highlight?worldKey=other", null));
        assertEquals("200 []", game.http("GET", "/api/chests?worldKey=other", null));
    }

    @Test
    void aSnapshotPostedForAChestOfTheWorldIsSearchedAndBoxedInGame() throws Exception {
        // The world key is copied from current-world so that the snapshot counts as this world's.
        // The chest at 11 64 3 was never opened in game.
        game.http("POST", "/api/chests/snapshot", "{\"world\":{\"key\":\"" + json("/api/current-world").getAsJsonObject().get("key").getAsString()
                + "\",\"name\":\"New World\"},\"chest\":{\"dimension\":\"minecraft:overworld\",\"x\":11,\"y\":64,\"z\":3},"
                + "\"containerType\":\"minecraft:shulker_box\",\"slots\":[{\"slotIndex\":0,\"itemId\":\"minecraft:emerald\",\"count\":3}]}");
        assertEquals(List.of("[chat] [InvSearch] Searching for emerald. 1 matching chest."), chat(game.run("/invsearch search emerald")));
        // The posted chest gets the same padded box: 11 - 0.025 = 10.975 up to 12.025.
        assertTrue(String.join("\n", game.run("wait 8", "world")).contains("cuboid AABB[10.975, 63.975, 2.975] -> [12.025, 65.025, 4.025]"));
    }

    /**
     * Fails with the path and the full reply unless the status is 200, then parses the body after
     * the "200 " prefix.
     */
    private JsonElement json(String path) throws Exception {
        String response = game.http("GET", path, null);
        assertTrue(response.startsWith("200 "), path + ": " + response);
        return JsonParser.parseString(response.substring(4));
    }

    /**
     * Keeps only the mod's own chat lines, dropping screen and world output and the marker echo.
     */
    private static List<String> chat(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("[chat] [InvSearch]")).toList();
    }
}
