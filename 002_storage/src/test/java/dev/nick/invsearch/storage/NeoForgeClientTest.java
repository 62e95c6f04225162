/*
 * Starts one NeoForge session on the plain sample world, without StrutrAape, and checks the mod
 * from outside. The checks cover the startup log and chat lines, the HTTP API, key mappings,
 * commands, chest indexing and search highlights. The two startup lines are captured in start,
 * before any test sends input, and compared in the first test. outline turns the session's screen
 * dump into the size and colour of a slot outline, and NeoForgeSlotHighlightTest reuses it.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The NeoForge part as the launcher loads it: the @Mod constructor, then each listener reached by a posted event. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NeoForgeClientTest {
    private GameSession game;
    private String listening;
    private String announced;

    @BeforeAll
    void start() throws Exception {
        game = GameSession.start("neoforge", "sample-world.json");
        // These lines are read in start, before any test sends input, and are kept for the first
        // test to compare.
        listening = game.expect("[InvSearch] Storage indexer web/API listening on ");
        announced = game.expect("[chat] [InvSearch] Web UI is running: ");
    }

    @AfterAll
    void stop() throws Exception {
        game.close();
    }

    @Test
    void theModConstructorStartsTheWebApiAndTheTickAnnouncesIt() throws Exception {
        String url = "http://127.0.0.1:" + game.port + "/";
        assertEquals("[InvSearch] Storage indexer web/API listening on 127.0.0.1:" + game.port + " at " + url, listening);
        String version = game.http("GET", "/api/version", null);
        // A 200 status plus the mod's id in the body show that the web API is serving requests.
        assertTrue(version.startsWith("200 ") && version.contains("invsearch-storage-indexer-mod"), version);
        assertEquals("[chat] [InvSearch] Web UI is running: Open Storage Dashboard " + url, announced);
    }

    @Test
    void registersItsThreeKeysWithoutStrutrAapeAndTheIKeyOpensTheStorageScreen() throws Exception {
        // The whole list must match, so exactly three mappings are registered and no StrutrAape
        // key appears in this world.
        assertTrue(game.run("key").contains("[launcher] Key mappings: [key.invsearch_storage_indexer.open_storage_gui, "
                + "key.invsearch_storage_indexer.clear_search, key.invsearch_storage_indexer.hide_container]"));
        List<String> screen = game.run("key open_storage_gui", "wait 3", "screen", "close");
        assertTrue(screen.contains("[screen] dev.nick.invsearch.storage.InvSearchStorageScreen \"InvSearch Storage\" 640x360"), String.join("\n", screen));
    }

    @Test
    void commandsAnswerUnderBothNamesAndMaterialsNeedsStrutrAape() throws Exception {
        // /InvS and /invsearch reach the same commands. Without StrutrAape, /invsearch materials
        // is rejected as an incorrect argument.
        List<String> chat = game.run("/InvS messages true", "/invsearch search set unobtainium", "/invsearch materials", "/invsearch messages false");
        assertEquals(List.of("[chat] [InvSearch] Indexed chest messages are on",
                "[chat] [InvSearch] Searching for unobtainium. 0 matching chests.",
                "[chat] Incorrect argument for command",
                "[chat] [InvSearch] Indexed chest messages are off"), chat.stream().filter(line -> line.startsWith("[chat] [InvSearch]")
                        || line.startsWith("[chat] Incorrect argument")).toList());
    }

    @Test
    void aRightClickedChestIsIndexedWhereItStandsEvenWhenTheCrosshairMovesOn() throws Exception {
        // Changing the level makes the scanner run at once, so the next scan comes 200 ms later: after the
        // crosshair moved from the used chest to the barrel. Only the right-click event names the chest then.
        List<String> lines = game.run("/invsearch messages true", "tp 0.5 64 0.5 minecraft:the_nether", "tp 0.5 64 0.5 minecraft:overworld",
                "use 2 64 3", "aim 7 64 3", "wait 8", "close", "/invsearch messages false");
        assertTrue(lines.contains("[chat] [InvSearch] Indexed 3 item stacks at 2, 64, 3"), String.join("\n", lines));
        assertFalse(String.join("\n", lines).contains("at 7, 64, 3"), String.join("\n", lines));
    }

    @Test
    void aSearchBoxesTheMatchingChestAndOutlinesItsMatchingSlots() throws Exception {
        // The chest is indexed first, because the search can only find a chest that has been
        // indexed.
        game.run("use 2 64 3", "wait 6", "close", "/invsearch search diamond", "wait 2");
        String world = String.join("\n", game.run("world"));
        // The box is the block's span 2..3, 64..65, 3..4 grown by 0.025 on every side, for example
        // 2 - 0.025 = 1.975 and 4 + 0.025 = 4.025, and it is drawn on top.
        assertTrue(world.contains("gizmo cuboid AABB[1.975, 63.975, 2.975] -> [3.025, 65.025, 4.025] color=#FF8A64FF width=2.0 on-top"), world);

        List<String> screen = game.run("use 2 64 3", "wait 2", "screen", "close");
        // Drawn items in slot order: diamonds, the book, the pickaxe "Old Pick", then the player's bread and sword.
        // Diamonds and "Old Pick" match; the book and the player's own slots below the chest rows do not.
        assertEquals("9x1 #FFFFA36F", outline(screen, 0), String.join("\n", screen));
        assertNull(outline(screen, 1));
        assertEquals("9x1 #FFFFA36F", outline(screen, 2));
        assertNull(outline(screen, 4));
        // Clears the search so other tests in the shared session see no highlight.
        game.run("/invsearch search clear");
    }

    /**
     * The first fill drawn from one pixel up and left of the n-th drawn item (where an 18x18 slot outline starts),
     * as "WxH #AARRGGBB", or null.
     */
    static String outline(List<String> screen, int n) {
        // Takes the n-th line that starts with "[screen] item " and reads its third
        // space-separated field as x,y. If fewer than n + 1 items were drawn, the test fails with
        // the full dump.
        String[] at = screen.stream().filter(line -> line.startsWith("[screen] item ")).skip(n).findFirst()
                .orElseThrow(() -> new AssertionError("no item " + n + " drawn in:\n" + String.join("\n", screen)))
                .split(" ")[2].split(",");
        // For example, an item at 8,18 gives the prefix "[screen] fill 7,17-", which matches a
        // fill whose first corner sits one pixel up and to the left.
        String start = "[screen] fill " + (Integer.parseInt(at[0]) - 1) + "," + (Integer.parseInt(at[1]) - 1) + "-";
        return screen.stream().filter(line -> line.startsWith(start)).findFirst().map(line -> {
            String[] parts = line.split(" ");
            // Splits x1,y1-x2,y2 into four numbers. The width is x2 - x1 and the height is y2 -
            // y1, so a fill 7,17-16,18 gives 9x1; parts[3] is the colour.
            String[] box = parts[2].split("[,-]");
            return (Integer.parseInt(box[2]) - Integer.parseInt(box[0])) + "x" + (Integer.parseInt(box[3]) - Integer.parseInt(box[1])) + " " + parts[3];
        }).orElse(null);
    }
}
