/*
 * Checks which slots of the chest at 15 64 3, and of the shulker box at 11 64 3, get outlines, and
 * in what size and colour. The cases are a text search, a variant chosen through the HTTP API in
 * loose and strict mode, and a list of item ids. start indexes the chest once for the shared
 * session. Each test then opens a container, dumps the screen and reads the outlines with
 * NeoForgeClientTest.outline. Each test also resets the search, mode or id list it changed, so the
 * others start clean.
 */
package dev.nick.invsearch.storage;

import static dev.nick.invsearch.storage.NeoForgeClientTest.outline;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The rules of the NeoForge slot highlighter (002's StorageItemSlotHighlighter, drawn on ScreenEvent.Render.Foreground).
 * The chest at 15 64 3 holds, in slots 0-4: a plain diamond sword, one with Sharpness III, a pickaxe with
 * Efficiency II, and enchanted books of Sharpness I and Sharpness III.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NeoForgeSlotHighlightTest {
    /**
     * This is the outline that every plain match gets. Level-coloured outlines differ from it in
     * size and colour, as in 18x2 or 18x1.
     */
    private static final String BROAD = "9x1 #FFFFA36F";
    private GameSession game;

    @BeforeAll
    void start() throws Exception {
        game = GameSession.start("neoforge", "sample-world.json");
        game.run("use 15 64 3", "wait 6", "close");
    }

    @AfterAll
    void stop() throws Exception {
        game.close();
    }

    @Test
    void aSearchMatchingOnlyEnchantedBooksColoursThemByLevel() throws Exception {
        // Searching for book must mark only slots 3 and 4, the enchanted books, each with the
        // colour of its level.
        List<String> screen = game.run("/invsearch search book", "use 15 64 3", "wait 2", "screen", "close");
        assertNull(outline(screen, 1), String.join("\n", screen));
        assertEquals("18x2 #FF20F060", outline(screen, 3)); // Sharpness I: green
        assertEquals("18x2 #FFB35CFF", outline(screen, 4)); // Sharpness III: purple
        // A search that also matches other items outlines every match the same way.
        screen = game.run("/invsearch search sharpness", "use 15 64 3", "wait 2", "screen", "close");
        // Sharpness also matches the Sharpness III sword in slot 1, so slots 1, 3 and 4 all fall
        // back to the broad outline.
        assertEquals(List.of(BROAD, BROAD, BROAD), List.of(outline(screen, 1), outline(screen, 3), outline(screen, 4)));
        // Slot 0 is the plain sword, which has no Sharpness and stays unmarked.
        assertNull(outline(screen, 0));
    }

    @Test
    void aSelectedVariantOutlinesItselfAndInLooseModeItsOtherLevels() throws Exception {
        // Selects the enchanted book with Sharpness III as the highlighted variant.
        String selected = game.http("POST", "/api/client-highlight-variant",
                "{\"itemId\":\"minecraft:enchanted_book\",\"variantSignature\":\"minecraft:sharpness:3\"}");
        assertTrue(selected.startsWith("200 "), selected);
        List<String> screen = game.run("use 15 64 3", "wait 2", "screen", "close");
        assertEquals("18x2 #FF20F060", outline(screen, 3), String.join("\n", screen)); // related: strong level colour
        assertEquals("18x1 #FFB35CFF", outline(screen, 4)); // the variant itself: thin level colour
        assertNull(outline(screen, 1)); // the sword with the same enchantment is another item

        game.http("PUT", "/api/settings", "{\"variantHighlightMode\":\"strict\"}");
        screen = game.run("use 15 64 3", "wait 2", "screen", "close");
        assertNull(outline(screen, 3), String.join("\n", screen));
        assertEquals(BROAD, outline(screen, 4));
        // Restores loose mode, the one the first half of this test ran under, and clears the
        // search for the other tests.
        game.http("PUT", "/api/settings", "{\"variantHighlightMode\":\"loose\"}");
        game.run("/invsearch search clear");
    }

    @Test
    void itemIdsOutlineTheirSlotsInAShulkerBox() throws Exception {
        // Clears any leftover search so that only the id list decides the outlines.
        game.run("/invsearch search clear");
        String set = game.http("POST", "/api/client-highlight-items", "{\"itemIds\":[\"minecraft:stick\"]}");
        assertTrue(set.startsWith("200 "), set);
        List<String> screen = game.run("use 11 64 3", "wait 2", "screen", "close");
        assertNull(outline(screen, 0), String.join("\n", screen)); // torches
        assertEquals(BROAD, outline(screen, 1)); // sticks
        // An empty id list removes the item highlights for the rest of the session.
        game.http("POST", "/api/client-highlight-items", "{\"itemIds\":[]}");
    }
}
