/*
 * Runs one shared Fabric session over the materials world, with both chests opened once so they
 * are indexed, while the StrutrAape server reads a temp list file. Each test first writes its
 * needed list with needs(). It then triggers the highlight, the storage panel or auto-pull through
 * a command, key, screen click or HTTP route, and checks chat lines, the printed screen and the
 * world dump's cuboids. startIndexed is static and is also used by MaterialsCraftingTest.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * StrutrAape: the needed-materials highlight (command, key, screen buttons, 2 s refresh), the storage
 * screen's materials panel and auto-pull, with the StrutrAape replacement serving a list each test writes.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MaterialsHighlightTest {
    /**
     * Made absolute, so resolving it against the stubs directory leaves it unchanged.
     */
    static final String WORLD = Path.of("src/test/resources/materials-world.json").toAbsolutePath().toString();
    /**
     * Lower corner of the padded box of the chest at 2 64 3 (2 - 0.025); FAR_CHEST is the one at 5
     * 64 3.
     */
    static final String NEAR_CHEST = "AABB[1.975, 63.975, 2.975]";
    static final String FAR_CHEST = "AABB[4.975, 63.975, 2.975]";
    private GameSession game;

    /** The materials world with both chests indexed, and the StrutrAape replacement serving a list of its own. */
    static GameSession startIndexed() throws Exception {
        // The list file starts empty and is rewritten by needs() in each test.
        GameSession game = GameSession.startWithStrutrAape("fabric", WORLD, Files.createTempFile("materials", ".txt"));
        // Opens both chests so they are indexed, with pauses for the screens to fill.
        game.run("use 2 64 3", "wait 8", "close", "use 5 64 3", "wait 8", "close", "wait 5");
        return game;
    }

    @BeforeAll
    void start() throws Exception {
        game = startIndexed();
    }

    @AfterAll
    void stop() throws Exception {
        game.close();
    }

    private String world() throws IOException {
        // Five ticks let the highlight redraw before the world is dumped.
        return String.join("\n", game.run("wait 5", "world"));
    }

    @Test
    void materialsCommandHighlightsChestsWithMissingItemsAndClearRemovesThem() throws Exception {
        // Diamonds and stone bricks are stored in chests, while the bread is carried, so the
        // message reports 2 needed materials in 2 chests and 1 covered by the inventory.
        game.needs("diamond 3", "stone_bricks stone_bricks 6", "bread 2");
        // Both command forms are checked and must give the same result.
        for (String command : new String[] {"/invsearch materials", "/invsearch materials highlight"}) {
            game.send(command);
            game.expect("[chat] [InvSearch] Checking StrutrAape needed materials...");
            assertEquals("[chat] [InvSearch] Highlighting chests with 2 needed materials. 2 matching chests. 1 covered by your inventory.",
                    game.expect("Highlighting chests"));
            String boxes = world();
            assertTrue(boxes.contains(NEAR_CHEST) && boxes.contains(FAR_CHEST), boxes);
        }
        game.send("/invsearch materials clear");
        game.expect("[chat] [InvSearch] Cleared needed materials highlight.");
        assertFalse(world().contains("gizmo"));
    }

    @Test
    void highlightKeyTurnsTheHighlightOnAndOff() throws Exception {
        game.needs("diamond 3");
        game.send("/invsearch materials clear", "key highlight_needed_materials");
        // Diamonds alone light only the near chest.
        assertEquals("[chat] [InvSearch] Highlighting chests with 1 needed material. 1 matching chest.", game.expect("Highlighting chests"));
        assertTrue(world().contains(NEAR_CHEST));
        game.send("key highlight_needed_materials");
        game.expect("[chat] [InvSearch] Cleared needed materials highlight.");
        assertFalse(world().contains("gizmo"));
    }

    @Test
    void highlightFollowsTheListWhenItChanges() throws Exception {
        game.needs("diamond 3", "stone_bricks stone_bricks 6");
        game.send("/invsearch materials");
        game.expect("Highlighting chests with 2 needed materials");
        game.needs("stone_bricks stone_bricks 6");
        // Polls the highlight route every 200 ms for up to 6 s, until a periodic refresh drops
        // diamond from the list.
        long end = System.currentTimeMillis() + 6000;
        String highlight;
        do {
            Thread.sleep(200);
            highlight = game.http("GET", "/api/client-highlight", null);
        } while (highlight.contains("minecraft:diamond") && System.currentTimeMillis() < end);
        // The route is pretty-printed with a two-space indent, which this match relies on.
        assertTrue(highlight.contains("\"itemIds\": [\n    \"minecraft:stone_bricks\"\n  ]"), highlight);
        String boxes = world();
        // Stone bricks are only in the far chest, so the near chest's box goes away.
        assertTrue(boxes.contains(FAR_CHEST) && !boxes.contains(NEAR_CHEST), boxes);
        // Clears the highlight so later tests start without one.
        game.send("/invsearch materials clear");
    }

    @Test
    void storagePanelShowsNeededInventoryAndCraftingViewsAndHighlights() throws Exception {
        game.needs("oak_planks oak_planks 40", "stick 4", "diamond 3", "bread 2");
        // Screen lines read item x,y id and text x,y "label"; the panel slots sit 28 px apart on x
        // (19, 47, 75).
        String needed = String.join("\n", game.run("/invsearch materials clear", "key open_storage_gui", "wait 10", "screen"));
        // Needed: 40 planks, 3 of 4 sticks (one carried), 3 diamonds (12 stored).
        assertTrue(needed.contains("text 14,209 \"Needed materials\"") && needed.contains("item 19,225 minecraft:oak_planks")
                && needed.contains("text 21,237 \"40\"") && needed.contains("item 47,225 minecraft:stick") && needed.contains("text 52,237 \"3\"")
                && needed.contains("item 75,225 minecraft:diamond") && needed.contains("text 82,225 \"12\""), needed);
        // The Inventory view lists what is carried: 2 bread and the 1 stick.
        String carried = String.join("\n", game.run("press Inventory", "wait 2", "screen"));
        assertTrue(carried.contains("text 14,209 \"Inventory\"") && carried.contains("item 19,225 minecraft:bread")
                && carried.contains("text 24,237 \"2\"") && carried.contains("item 47,225 minecraft:stick")
                && carried.contains("text 52,237 \"1\""), carried);
        // Crafting: 10 crafts of planks take the 8 carried logs and 2 stored ones; 1 craft of sticks lacks 2 planks.
        String crafting = String.join("\n", game.run("press Craft", "wait 2", "screen"));
        assertTrue(crafting.contains("text 14,209 \"Crafting\"") && crafting.contains("item 19,225 minecraft:oak_log")
                && crafting.contains("text 24,237 \"2\"") && crafting.contains("\"Missing\"")
                && crafting.contains("item 19,273 minecraft:oak_planks") && crafting.contains("text 24,285 \"2\""), crafting);
        // Pressing Highlight turns the button into Clear at the same position.
        String highlighted = String.join("\n", game.run("press Needed", "press Highlight", "wait 3", "screen", "world"));
        assertTrue(highlighted.contains("widget Button \"Clear\" at 319,205") && highlighted.contains(NEAR_CHEST), highlighted);
        // The click lands inside the Clear button at 319,205.
        String cleared = String.join("\n", game.run("click 348 214", "wait 3", "screen", "world"));
        assertTrue(cleared.contains("widget Button \"Highlight\" at 319,205") && !cleared.contains("gizmo"), cleared);
        // Closes the screen and waits so the next test starts with no screen open.
        game.run("close", "wait 10");
    }

    /** Prints the screen every 2 ticks until it shows `text` (at most 100 ticks: the panel fills when StrutrAape answers). */
    private String screenShowing(String text) throws IOException {
        // Returns the last screen even when the text never appeared, so callers can assert on it
        // either way.
        String screen = "";
        for (int tries = 0; tries < 50 && !screen.contains(text); tries++) {
            screen = String.join("\n", game.run("wait 2", "screen"));
        }
        return screen;
    }

    @Test
    void rightClickOnANeededMaterialOpensItsRuleMenu() throws Exception {
        game.needs("stone_bricks stone_bricks 6", "diamond 3");
        game.run("key open_storage_gui");
        screenShowing("item 47,225 minecraft:diamond");
        // Opens the diamond's rule menu and clicks the replace entry, which only starts item
        // selection; no rule is stored yet.
        String menu = String.join("\n", game.run("click 52 230 3", "screen", "click 62 276", "wait 10"));
        assertTrue(menu.contains("text 58,235 \"diamond\"") && menu.contains("text 58,275 \"Replace: select item\" #FF9FB5BE"), menu);
        assertTrue(game.http("GET", "/api/materials/rules", null).contains("\"rules\": []"));
        // Choosing the ignore entry removes diamond from the panel.
        game.send("click 52 230 3", "click 62 258");
        game.expect("[chat] [InvSearch] Ignoring minecraft:diamond for StrutrAape materials.");
        assertFalse(screenShowing("item 47,225 minecraft:diamond").contains("item 47,225 minecraft:diamond"));
        // The first click picks the item that the replace entry then uses, and chat confirms iron
        // ingot as the replacement.
        game.send("click 56 85", "click 28 230 3", "click 38 276");
        game.expect("[chat] [InvSearch] Replacing minecraft:stone_bricks with minecraft:iron_ingot.");
        assertTrue(screenShowing("item 19,225 minecraft:iron_ingot").contains("item 19,225 minecraft:iron_ingot"));
        // Clearing the rule brings stone bricks back into the first slot.
        game.send("click 28 230 3", "click 38 294");
        game.expect("[chat] [InvSearch] Cleared StrutrAape material rule for minecraft:stone_bricks.");
        assertTrue(screenShowing("item 19,225 minecraft:stone_bricks").contains("item 19,225 minecraft:stone_bricks"));
        // Removes the diamond ignore rule over HTTP so later tests see diamonds again.
        game.http("POST", "/api/materials/rules/clear", "{\"source\": \"minecraft:diamond\"}");
        // A click at 300 150 leaves no screen open.
        assertTrue(String.join("\n", game.run("click 300 150 3", "wait 10", "screen")).contains("[screen] none"));
    }

    private boolean autoPull() throws Exception {
        // Drops the "200 " prefix and reads the enabled flag.
        return JsonParser.parseString(game.http("GET", "/api/auto-pull/status", null).substring(4)).getAsJsonObject().get("enabled").getAsBoolean();
    }

    @Test
    void autoPullIsToggledByKeySettingsButtonAndApi() throws Exception {
        game.send("key toggle_auto_pull");
        game.expect("[chat] [InvSearch] Auto pull highlighted items is on");
        assertTrue(autoPull());
        // Each route answers in its own shape: toggle and status use enabled, while settings and
        // the query-parameter form echo autoPullHighlightedEnabled.
        assertTrue(game.http("POST", "/api/auto-pull/toggle", null).contains("\"enabled\": false"));
        assertTrue(game.http("PUT", "/api/settings", "{\"autoPullHighlightedEnabled\": true}").contains("\"autoPullHighlightedEnabled\": true"));
        assertTrue(autoPull());
        assertTrue(game.http("POST", "/api/auto-pull?enabled=false", null).contains("\"autoPullHighlightedEnabled\": false"));
        assertTrue(game.http("GET", "/api/auto-pull", null).contains("\"enabled\": false"));
        // The click at 356 27 leads to the page with the Auto Pull button, which is pressed while
        // it reads Off.
        String settings = String.join("\n", game.run("key open_storage_gui", "wait 5", "click 356 27", "wait 2", "press Auto Pull: Off", "wait 2", "screen"));
        assertTrue(settings.contains("[chat] [InvSearch] Auto pull highlighted items is on") && settings.contains("\"Auto Pull: On\""), settings);
        assertTrue(autoPull());
        game.run("close", "wait 10");
        // Turns auto-pull off again so later tests start with it disabled.
        game.send("key toggle_auto_pull");
        game.expect("[chat] [InvSearch] Auto pull highlighted items is off");
    }

    @Test
    void openingAChestWithAutoPullOnMovesOnlyTheNeededItems() throws Exception {
        game.needs("iron_ingot 5");
        game.send("/invsearch materials");
        game.expect("Highlighting chests with 1 needed material");
        game.http("POST", "/api/auto-pull?enabled=true", null);
        // Auto-pull runs when the chest is opened; the screen and inventory are printed before
        // closing.
        String opened = String.join("\n", game.run("use 2 64 3", "wait 10", "screen", "inv", "close", "wait 5"));
        // Turned off before the assertions, so a failure does not leave it on for later tests.
        game.http("POST", "/api/auto-pull?enabled=false", null);
        // The chest screen lists iron_ingot x15, and the regex needs an inventory line holding
        // exactly 5 iron ingots.
        assertTrue(opened.contains("minecraft:iron_ingot x15") && opened.matches("(?s).*\\[inv] \\d+ 5 minecraft:iron_ingot.*"), opened);
        JsonObject status = JsonParser.parseString(game.http("GET", "/api/auto-pull", null).substring(4)).getAsJsonObject();
        // No target stays active once the needed count has been pulled.
        assertEquals(0, status.getAsJsonObject("activeTargets").size(), status.toString());
        game.send("/invsearch materials clear");
    }
}
