/*
 * Starts a NeoForge session on the StrutrAape sample world with no StrutrAape process, so the mod
 * wires up its StrutrAape features but cannot reach the API. The tests check the extra key
 * mappings, the materials command's error and clear replies, and which screens get the Auto
 * button.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The NeoForge part's StrutrAape wiring (keys, the materials command, the crafting screens' button), StrutrAape's API down. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NeoForgeStrutrAapeTest {
    private GameSession game;

    @BeforeAll
    void start() throws Exception {
        game = GameSession.start("neoforge", "sample-world-strutraape.json");
    }

    @AfterAll
    void stop() throws Exception {
        game.close();
    }

    @Test
    void registersTheThreeStrutrAapeKeysToo() throws Exception {
        // Only the end of the mapping line is checked: the three StrutrAape keys must come right
        // after hide_container.
        String keys = game.run("key").stream().filter(line -> line.startsWith("[launcher] Key mappings: ")).findFirst().orElseThrow();
        assertTrue(keys.endsWith("hide_container, key.invsearch_storage_indexer.highlight_needed_materials, "
                + "key.invsearch_storage_indexer.auto_craft_needed_materials, key.invsearch_storage_indexer.toggle_auto_pull]"), keys);
    }

    @Test
    void theMaterialsCommandReportsAnUnreachableStrutrAapeAndClears() throws Exception {
        game.send("/invsearch materials");
        game.expect("[chat] [InvSearch] Checking StrutrAape needed materials...");
        // The reply includes the exception's name, and ConnectException shows that the request
        // failed because nothing accepted the connection.
        assertTrue(game.expect("[chat] [InvSearch] Could not read StrutrAape needed materials: ").contains("ConnectException"));
        // The clear reply is read through the short /InvS name and needs no connection.
        assertTrue(game.run("/InvS materials clear").contains("[chat] [InvSearch] Cleared needed materials highlight."));
    }

    @Test
    void craftingTableAndStonecutterScreensGetAnAutoButtonTheInventoryDoesNot() throws Exception {
        for (String use : List.of("use 2 64 -3", "use 4 64 -3")) {
            List<String> screen = game.run(use, "wait 2", "screen", "close");
            // Each of the two screens must contain exactly one Auto button, 44x18 at 590,6.
            assertEquals(1, screen.stream().filter(line -> line.startsWith("[screen] widget Button \"Auto\" at 590,6 44x18")).count(),
                    String.join("\n", screen));
        }
        // The player's own inventory screen must show no Auto button at all.
        assertFalse(String.join("\n", game.run("inventory", "screen", "close")).contains("\"Auto\""));
    }
}
