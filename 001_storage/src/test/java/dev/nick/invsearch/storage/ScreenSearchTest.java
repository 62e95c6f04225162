/*
 * Tests the storage search screen with one game session shared by the whole class. The chests are
 * opened once at start, and each test begins on a freshly opened screen with the search cleared.
 * The show helper runs the given actions, then appends a screen dump and a world dump. That lets
 * the assertions see both the drawn text and the boxes and markers in the world. Some tests move
 * the player, hide chests or filter types, and they put that state back at the end, because the
 * tests after them depend on the original layout.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The storage search screen: grid, search, variants, locations, Look, Types, Hide and the Hidden screen. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScreenSearchTest {
    /**
     * Each of the five chests is used, given time to index and closed. The array is
     * package-visible because ScreenSettingsTest reuses it.
     */
    static final String[] OPEN_CHESTS = {"use 2 64 3", "wait 8", "close", "use 4 64 3", "wait 8", "close",
            "use 7 64 3", "wait 8", "close", "use 13 64 3", "wait 8", "close", "use 15 64 3", "wait 8", "close"};
    /**
     * These boxes, as printed in world dumps, mark the chests at 2 64 3 and 4 64 3; whether they
     * appear shows which chests are highlighted.
     */
    private static final String NEAR_CHEST = "AABB[1.975, 63.975, 2.975]";
    private static final String DOUBLE_CHEST = "AABB[3.975, 63.975, 2.975]";
    /**
     * The PER_CLASS lifecycle lets this field and the non-static BeforeAll and AfterAll methods
     * share one session across all the tests.
     */
    private GameSession game;

    @BeforeAll
    void start() throws Exception {
        // A StrutrAape stub serves sample-materials.txt. The needed-materials test depends on it.
        game = GameSession.startWithStrutrAape("fabric", "sample-world-strutraape.json", GameSession.STUBS.resolve("sample-materials.txt"));
        game.run(OPEN_CHESTS);
    }

    @AfterAll
    void stop() throws Exception {
        game.close();
    }

    /** Each test starts on a freshly opened storage screen (the I key) with nothing searched. */
    @BeforeEach
    void openScreen() throws Exception {
        // Closing first drops whatever screen the previous test left open, such as a chest or the
        // Hidden list. Clear then empties the search.
        game.run("close", "wait 5", "key open_storage_gui", "wait 5", "press Clear");
    }

    private String show(String... actions) throws IOException {
        List<String> all = new ArrayList<>(List.of(actions));
        all.add("screen");
        all.add("world");
        return String.join("\n", game.run(all.toArray(String[]::new)));
    }

    @Test
    void typingFiltersTheGridAndHighlightsTheChestsUntilCleared() throws Exception {
        String all = show();
        // With nothing typed, all 12 unique items and the oak log entry are shown.
        assertTrue(all.contains("\"12 unique\"") && all.contains("minecraft:oak_log x1 \"Oak Log\"")
                && all.contains("\"84\""), all);
        String swords = show("click 100 27", "type sword", "wait 2");
        assertTrue(swords.contains("minecraft:diamond_sword") && !swords.contains("minecraft:oak_log"), swords);
        // Only the sword's chest, at 14.975, is boxed; the near chest must not be.
        assertTrue(swords.contains("AABB[14.975, 63.975, 2.975]") && !swords.contains(NEAR_CHEST), swords);
        String none = show("type zzz");
        // A search with no results draws the empty message and leaves no boxes in the world.
        assertTrue(none.contains("\"No matching stored items.\"") && !none.contains("gizmo"), none);
        String cleared = show("press Clear", "wait 2");
        assertTrue(cleared.contains("minecraft:oak_log") && !cleared.contains("gizmo"), cleared);
    }

    @Test
    void enterOrAClickSelectsAVariantAndListsItsChests() throws Exception {
        String entered = show("click 100 27", "type diamond", "enter");
        // Enter selects the top variant: its id is drawn in the header at 10,23, and its two
        // chests are listed with distance and slot.
        assertTrue(entered.contains("text 10,23 \"minecraft:diamond\"") && entered.contains("\"2 visible\"")
                && entered.contains("\"Overworld 2, 64, 3\"") && entered.contains("\"5.0 blocks - Slot 27 -> shulker 0\""), entered);
        String clicked = show("press Clear", "click 100 27", "type sword", "click 55 85", "wait 2");
        assertTrue(clicked.contains("Enchantments: Sharpness III") && clicked.contains("\"15.0 blocks - Slot 1 - ench\"")
                && clicked.contains("gizmo cuboid AABB[14.975"), clicked);
        // The "!" suffix selects the diamond_pickaxe variant straight from the typed text.
        String resolved = show("press Clear", "click 100 27", "type pick!");
        assertTrue(resolved.contains("text 10,23 \"minecraft:diamond_pickaxe\"") && resolved.contains("\"1 visible\""), resolved);
    }

    @Test
    void nearAmountRangeAndALocatedChest() throws Exception {
        game.run("tp -10 64 0", "click 100 27", "type diamond", "enter");
        String byAmount = show("press Amt");
        assertTrue(byAmount.contains("\"[Amt]\"") && byAmount.contains("\"most items first\""), byAmount);
        // Clicking a listed chest locates it: only that chest stays boxed and gets a bowtie
        // marker, and the Hide Chest button becomes active.
        String located = show("click 500 125", "wait 6");
        assertTrue(located.contains(NEAR_CHEST) && !located.contains(DOUBLE_CHEST) && located.contains("at 2 64 3 minecraft:bowtie")
                && !located.contains("at 4 64 3") && !located.contains("\"Hide Chest\" at 405,328 108x18 inactive"), located);
        // Clicking the same row a second time undoes the locate, so both chests are boxed again.
        String unlocated = show("click 500 125", "wait 6");
        assertTrue(unlocated.contains(NEAR_CHEST) && unlocated.contains(DOUBLE_CHEST), unlocated);
        String ranged = show("click 417 91", "wait 2");
        assertTrue(ranged.contains("\"Range: 16 blocks\"") && ranged.contains("\"Overworld 2, 64, 3\"")
                && ranged.contains("\"Overworld 4, 64, 3\""), ranged);
        game.run("tp -20 64 0");
        // From -20 64 0, no chest lies within 16 blocks, so Near mode lists nothing and removes
        // every box.
        String outOfRange = show("press Near", "wait 20");
        assertTrue(outOfRange.contains("\"[Near]\"") && outOfRange.contains("No matching chests within 16 blo")
                && !outOfRange.contains("gizmo"), outOfRange);
        // Resets the range and moves the player back to the start, so later tests see the original
        // distances.
        game.run("click 409 91", "tp 0.5 64 0.5");
    }

    @Test
    void lookTurnsThePlayerToTheChestAndClosesTheScreen() throws Exception {
        String looked = show("click 100 27", "type diamond", "enter", "press Look", "wait 6");
        // Look closes the screen and turns the player. The yaw and pitch it produces hold only
        // from the 0.5 64 0.5 position that the other tests restore.
        assertTrue(looked.contains("[screen] none") && looked.contains("yaw -33.7 pitch 17.3")
                && looked.contains(NEAR_CHEST) && !looked.contains(DOUBLE_CHEST), looked);
    }

    @Test
    void typesFilterHidesAContainerTypeFromTheGrid() throws Exception {
        String menu = show("press Types");
        assertTrue(menu.contains("\"Barrel (1)\"") && menu.contains("\"Chest (3)\"") && menu.contains("\"Trapped Chest (1)\""), menu);
        // One click unticks one container type, leaving 2 of 3. The choice is saved in the
        // settings as an excluded type.
        String filtered = show("click 500 70");
        assertTrue(filtered.contains("\"Types 2/3\"") && filtered.contains("minecraft:coal") && !filtered.contains("minecraft:oak_log"), filtered);
        assertTrue(game.http("GET", "/api/settings", null).contains("\"stored_items_excluded_container_types\": [\n    \"minecraft:chest\""));
        // Escape closes only the Types menu; the storage screen stays open.
        String closed = show("escape");
        assertTrue(closed.contains("InvSearchStorageScreen") && !closed.contains("\"Barrel (1)\""), closed);
        // Clicking the same entry again restores the type, so later tests see the full grid.
        String back = show("press Types", "click 500 70", "escape");
        assertTrue(back.contains("\"Types\"") && back.contains("minecraft:oak_log"), back);
    }

    @Test
    void hideChestThenUnhideItOnTheHiddenContainersScreen() throws Exception {
        String hidden = show("click 100 27", "type diamond", "enter", "click 500 125", "press Hide Chest");
        assertTrue(hidden.contains("\"1 visible\"") && !hidden.contains("\"Overworld 2, 64, 3\""), hidden);
        String list = show("press Hidden");
        // The hidden chest is listed with its distance from the player and a page counter of 1 /
        // 1.
        assertTrue(list.contains("\"Hidden Containers (1)\"") && list.contains("\"2, 64, 3 | minecraft:overworld\"")
                && list.contains("\"3.6 blocks\"") && list.contains("\"1 / 1\""), list);
        String unhidden = show("press Unhide");
        assertTrue(unhidden.contains("\"Hidden Containers (0)\"") && unhidden.contains("\"No hidden containers.\"")
                && !unhidden.contains("\"Unhide\""), unhidden);
        // Done, Escape and a click at 5,5 must each lead back to the storage screen.
        for (String back : List.of("press Done", "escape", "click 5 5 3")) {
            String parent = show("press Hidden", back);
            assertTrue(parent.contains("InvSearchStorageScreen"), back + "\n" + parent);
        }
        // After the unhide, the chest is listed again for the tests that follow.
        assertTrue(show().contains("\"Overworld 2, 64, 3\""));
    }

    @Test
    void clickingANeededMaterialHighlightsTheChestsHoldingIt() throws Exception {
        // Waits for the panel that the StrutrAape stub feeds.
        String panel = show("wait 10");
        assertTrue(panel.contains("\"Needed materials\""), panel);
        // The row at 110,230 picks diamond, shown with Needed: 3, and boxes both chests that hold
        // diamonds.
        String picked = show("click 110 230", "wait 6");
        assertTrue(picked.contains("Needed: 3") && picked.contains("text 10,23 \"minecraft:diamond\"")
                && picked.contains(NEAR_CHEST) && picked.contains(DOUBLE_CHEST), picked);
        // The same highlight is exposed over HTTP as a list of item ids.
        assertTrue(game.http("GET", "/api/client-highlight", null).contains("\"itemIds\": [\n    \"minecraft:diamond\"\n  ]"));
        // The sword chest holds no diamonds, so it stays unboxed.
        assertFalse(picked.contains("AABB[14.975"), picked);
    }
}
