/*
 * Drives one shared NeoForge session, with StrutrAape running and a materials list, through the
 * backpack screen's pull button, checking the chat replies and the resulting inventory. Both tests
 * share the session that is started once for the class, so each one closes the screen and leaves
 * the cursor empty for the other.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** On NeoForge, the backpack screen's button pulls the needed items (sample materials list) into the inventory. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BackpackMaterialsTest {
    private GameSession game;

    @BeforeAll
    void start() throws Exception {
        game = GameSession.startWithStrutrAape("neoforge", "sample-world-strutraape.json", GameSession.STUBS.resolve("sample-materials.txt"));
    }

    @AfterAll
    void stop() throws Exception {
        game.close();
    }

    @Test
    void pullsTheNeededItemsAndASecondClickCancels() throws Exception {
        // Pressed twice in a row, the second click cancels before anything moved.
        game.send("useitem", "wait 2", "press Pull missing materials", "press Cancel pulling materials");
        game.expect("[chat] [InvSearch] Pulling cancelled after 0 items.");
        game.send("press Pull missing materials");
        // Needed: 12 planks and 8 sticks; the backpack holds 24 planks and 6 sticks.
        game.expect("[chat] [InvSearch] Pulled 18 items; the backpack has no more of the missing materials.");
        List<String> inventory = game.run("inv", "close");
        // The pulled stacks must land in player slots 10 and 11, and the backpack's contents
        // component must still hold the remaining 24 - 12 = 12 planks.
        assertTrue(inventory.contains("[inv] 10 12 minecraft:oak_planks \"Oak Planks\"")
                && inventory.contains("[inv] 11 6 minecraft:stick \"Stick\"")
                && inventory.stream().anyMatch(line -> line.contains("ItemContainerContents[12 minecraft:oak_planks]")), String.join("\n", inventory));
    }

    @Test
    void refusesWithAnItemOnTheCursor() throws Exception {
        game.send("useitem", "wait 2", "slot 0", "press Pull missing materials");
        game.expect("[chat] [InvSearch] Put down the item on your cursor first.");
        // Clicking slot 0 again puts the held item back, so the other test starts with an empty
        // cursor.
        game.send("slot 0", "close");
    }
}
