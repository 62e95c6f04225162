package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Long lists on the storage screens (issue 4): a row of ten chests along z = 6 at x = 2, 4 .. 20, chest n holding n
 * diamonds (test resource screens-chest-row.json). The tests run in order: hiding and clearing change the index.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScreenListTest {
    private static final String FIRST_ROW = "text 409,119 \"Overworld ";
    private GameSession game;

    @BeforeAll
    void start() throws Exception {
        String world = Path.of("src", "test", "resources", "screens-chest-row.json").toAbsolutePath().toString();
        game = GameSession.start("fabric", world);
        List<String> actions = new ArrayList<>();
        for (int x = 2; x <= 20; x += 2) {
            actions.addAll(List.of("use " + x + " 64 6", "wait 6", "close"));
        }
        game.run(actions.toArray(String[]::new));
        game.run("key open_storage_gui", "wait 5", "type diamond", "enter");
    }

    @AfterAll
    void stop() throws Exception {
        game.close();
    }

    private String show(String... actions) throws IOException {
        List<String> all = new ArrayList<>(List.of(actions));
        all.add("screen");
        return String.join("\n", game.run(all.toArray(String[]::new)));
    }

    @Test
    @Order(1)
    void locationsSortByDistanceOrAmountScrollAndLimitByRange() throws Exception {
        String near = show();
        assertTrue(near.contains("\"10 visible\"") && near.contains(FIRST_ROW + "2, 64, 6\""), near);
        String amount = show("press Amt");
        assertTrue(amount.contains(FIRST_ROW + "20, 64, 6\"") && amount.contains("\"x10\""), amount);
        String scrolled = show("scroll 500 200 -1");
        assertTrue(scrolled.contains(FIRST_ROW + "18, 64, 6\"") && !scrolled.contains("\"Overworld 20, 64, 6\""), scrolled);
        String ranged = show("press Near", "click 417 91");
        assertTrue(ranged.contains("\"7 visible\"") && ranged.contains(FIRST_ROW + "2, 64, 6\"")
                && !ranged.contains("\"Overworld 16, 64, 6\""), ranged);
        assertTrue(show("click 409 91").contains("\"10 visible\""));
    }

    @Test
    @Order(2)
    void hiddenContainersArePagedAndUnhidden() throws Exception {
        List<String> hide = new ArrayList<>();
        for (int n = 0; n < 9; n++) {
            hide.addAll(List.of("click 500 125", "press Hide Chest"));
        }
        assertTrue(show(hide.toArray(String[]::new)).contains("\"1 visible\""));
        String first = show("press Hidden");
        assertTrue(first.contains("\"Hidden Containers (9)\"") && first.contains("\"1 / 2\"") && first.contains("\"2, 64, 6 | minecraft:overworld\"")
                && !first.contains("\"18, 64, 6 | minecraft:overworld\"") && !first.contains("\">\" at 94,332 24x20 inactive"), first);
        String second = show("press >");
        assertTrue(second.contains("\"2 / 2\"") && second.contains("\"18, 64, 6 | minecraft:overworld\"")
                && second.contains("\">\" at 94,332 24x20 inactive"), second);
        assertTrue(show("scroll 300 100 1").contains("\"1 / 2\""));
        String unhidden = show("scroll 300 100 -1", "press Unhide");
        assertTrue(unhidden.contains("\"Hidden Containers (8)\"") && unhidden.contains("\"1 / 1\""), unhidden);
        assertTrue(show("press Done").contains("\"2 visible\""));
    }

    @Test
    @Order(3)
    void clearWorldDataAsksForASecondClick() throws Exception {
        String armed = show("click 356 27", "press Advanced Settings", "press Clear world data");
        assertTrue(armed.contains("\"Confirm clear world data\"") && armed.contains("\"Clear indexed chests for Chest Row\" #FFFFD166"), armed);
        assertTrue(show("click 5 5").contains("\"Clear world data\""));
        String cleared = show("press Clear world data", "press Confirm clear world data");
        assertTrue(cleared.contains("[chat] [InvSearch] Cleared indexed data for Chest Row.")
                && cleared.contains("\"No indexed stored items yet.\""), cleared);
        assertTrue(game.http("GET", "/api/chests", null).equals("200 []"));
    }
}
