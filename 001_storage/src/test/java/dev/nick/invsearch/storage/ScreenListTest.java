/*
 * Checks that the mouse wheel scrolls the storage screen's location list. The test opens all ten
 * chests so they get indexed, then searches for diamonds. It compares the top drawn row before and
 * after one wheel step.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The storage screen's location list scrolls: a row of ten chests along z = 6 at x = 2, 4 .. 20, chest n
 * holding n diamonds (test resource screens-chest-row.json).
 */
class ScreenListTest {
    /**
     * Text drawn at this fixed spot is the list's top row; the assertions append the coordinates
     * they expect.
     */
    private static final String FIRST_ROW = "text 409,119 \"Overworld ";

    @Test
    void theWheelScrollsTheLocationList() throws Exception {
        // The world is passed as an absolute path to a test resource, not as a bare file name.
        String world = Path.of("src", "test", "resources", "screens-chest-row.json").toAbsolutePath().toString();
        try (GameSession game = GameSession.start("fabric", world)) {
            List<String> actions = new ArrayList<>();
            // x takes the values 2, 4 .. 20, so each of the ten chests is used, waited on and
            // closed once.
            for (int x = 2; x <= 20; x += 2) {
                actions.addAll(List.of("use " + x + " 64 6", "wait 6", "close"));
            }
            game.run(actions.toArray(String[]::new));
            String near = String.join("\n", game.run("key open_storage_gui", "wait 5", "type diamond", "enter", "screen"));
            // All ten chests are listed, and the one at x = 2 sits at the top.
            assertTrue(near.contains("\"10 visible\"") && near.contains(FIRST_ROW + "2, 64, 6\""), near);
            // One wheel notch (-1) over the list moves it by one row, so x = 4 comes to the top
            // and the x = 2 row is gone.
            String scrolled = String.join("\n", game.run("scroll 500 200 -1", "screen"));
            assertTrue(scrolled.contains(FIRST_ROW + "4, 64, 6\"") && !scrolled.contains("\"Overworld 2, 64, 6\""), scrolled);
        }
    }
}
