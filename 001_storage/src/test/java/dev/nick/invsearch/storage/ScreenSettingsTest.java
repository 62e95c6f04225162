/*
 * Tests the settings pages, highlight customisation and slot outlines in one game session in the
 * StrutrAape world. Each test opens the storage screen with the /invsearch gui command, changes
 * settings through button presses, clicks or typing, and reads the results from screen dumps,
 * world dumps and the settings API. The get helper calls the dashboard directly at a URL that the
 * Web UI test may move to a new port. Slot outlines are checked by opening a chest after a search
 * has been typed. Because the settings persist across tests, each test that changes one sets it
 * back at the end.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * Settings pages, highlight customisation and slot outlines in chest screens (outlines come through the mixin,
 * which the launcher applies), in the StrutrAape world so Auto Pull is offered. Chest 15 64 3: books Sharpness I, III in slots 3, 4.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScreenSettingsTest {
    private static final String BOOK_ONE_STRONG = "fill 293,113-311,115 #FF20F060";
    private static final String COPPER = "#FFFFA36F";
    private GameSession game;
    /** Turning the Web UI off and on may move the dashboard to the next port. */
    private String dashboard;

    @BeforeAll
    void start() throws Exception {
        game = GameSession.start("fabric", "sample-world-strutraape.json");
        // The first dashboard URL uses the session port; webUiOffStopsTheServerAndOnStartsItAgain
        // replaces it with whatever URL the server announces.
        dashboard = "http://127.0.0.1:" + game.port + "/";
        game.run(ScreenSearchTest.OPEN_CHESTS);
    }

    @AfterAll
    void stop() throws Exception {
        game.close();
    }

    @BeforeEach
    void openScreen() throws Exception {
        game.run("close", "wait 5", "/invsearch gui", "wait 5", "press Clear");
    }

    private String show(String... actions) throws IOException {
        List<String> all = new ArrayList<>(List.of(actions));
        all.add("screen");
        return String.join("\n", game.run(all.toArray(String[]::new)));
    }

    /**
     * Returns only the response body, with none of the status prefix that game.http adds. It
     * throws IOException when nothing is listening, which the Web UI test relies on.
     */
    private String get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(dashboard + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private String settings() throws Exception {
        return get("api/settings");
    }

    /** Reopens the storage screen and types a search. */
    private static String[] typed(String text) {
        // Meant to be the leading actions passed to chest. It reopens the storage screen so the
        // search starts from an empty box.
        return new String[] {"close", "wait 5", "/invsearch gui", "wait 5", "press Clear", "click 100 27", "type " + text};
    }

    /** Closes the storage screen and opens chest x 64 3 after the given actions. */
    private String chest(int x, String... actions) throws IOException {
        // The given actions run first, and only then is the chest opened. That way the outlines
        // drawn in the chest reflect the search those actions typed.
        List<String> all = new ArrayList<>(List.of(actions));
        all.addAll(List.of("close", "wait 5", "use " + x + " 64 3", "wait 2"));
        return show(all.toArray(String[]::new));
    }

    @Test
    void settingsPagesThemeGuiSizeCommunityLinkAndClosing() throws Exception {
        // A click at 356,27 opens the settings page, and the search box stays in place but hidden.
        String page = show("click 356 27");
        assertTrue(page.contains("\"Settings\"") && page.contains("\"Theme: Ocean\"") && page.contains("\"Auto Pull: Off\"")
                && page.contains("\"Community Discord\"") && page.contains("\"Search items\" at 6,17 220x20 hidden"), page);
        // Theme goes from Ocean to Classic in one press, while GUI Size takes two presses to reach
        // Compact, which moves the search box from y 17 to y 16.
        String themed = show("press Theme", "press GUI Size", "press GUI Size");
        assertTrue(themed.contains("\"Theme: Classic\"") && themed.contains("\"GUI Size: Compact\"")
                && themed.contains("\"Search items\" at 6,16 ") && themed.contains("InvSearch uses tighter panels"), themed);
        String api = settings();
        assertTrue(api.contains("\"storage_gui_theme\": \"classic\"") && api.contains("\"storage_gui_scale_mode\": \"compact\""), api);
        // Two more presses cycle GUI Size back so the later click coordinates still hold. The
        // theme stays Classic.
        game.run("press GUI Size", "press GUI Size");
        assertTrue(show("press Community").contains("[chat] [InvSearch] Join Discord https://community.example/discord"));
        assertTrue(show("press Advanced Settings").contains("\"Back\""));
        // Escape from Advanced Settings returns to the settings page, where the Theme button is
        // shown again.
        assertTrue(show("escape").contains("\"Theme: Classic\" at 230,86 180x18\n"));
        String main = show("escape");
        // A second Escape returns to the main screen, where the settings buttons stay but are
        // inactive and hidden, and the search box is visible again.
        assertTrue(main.contains("\"Theme: Classic\" at 230,86 180x18 inactive hidden") && main.contains("\"Search items\" at 6,17 220x20\n"), main);
        assertTrue(show("escape", "wait 4").contains("[screen] none"));
        assertTrue(show("/invsearch gui", "wait 5", "click 5 5 3", "wait 4").contains("[screen] none"));
    }

    @Test
    void webUiOffStopsTheServerAndOnStartsItAgain() throws Exception {
        String off = show("click 356 27", "press Advanced Settings", "press Web UI: On");
        assertTrue(off.contains("[chat] [InvSearch] Web UI disabled.") && off.contains("\"Web UI: Off\"")
                && off.contains("\"Web dashboard is disabled.\""), off);
        // With the Web UI off, a dashboard request fails to connect.
        assertThrows(IOException.class, () -> get("api/version"));
        String on = show("press Web UI: Off");
        // The server's own port probe refuses a port its closed connections still wait on, so it may take the next one.
        Matcher url = Pattern.compile("\\[chat] \\[InvSearch] Web UI enabled: (http://127\\.0\\.0\\.1:\\d+/)").matcher(on);
        assertTrue(url.find() && on.contains("\"Web UI: On\""), on);
        // Every later get call uses the announced URL, so the tests after this one still reach the
        // server.
        dashboard = url.group(1);
        assertTrue(get("api/version").contains("invsearch-storage-indexer-mod"));
    }

    @Test
    void locatorBarOffRemovesTheChestMarkers() throws Exception {
        // Before the change, a search places a bowtie marker at the chest.
        assertTrue(String.join("\n", game.run("/invsearch search diamond", "wait 6", "world")).contains("at 2 64 3 minecraft:bowtie"));
        String off = show("click 356 27", "press Advanced Settings", "press Locator Bar: On", "world");
        assertTrue(off.contains("[chat] [InvSearch] Locator bar chest markers are off") && !off.contains("minecraft:bowtie")
                && off.contains("Chest markers are hidden from Minecraft"), off);
        assertTrue(settings().contains("\"locator_bar_enabled\": false"));
        String on = show("press Locator Bar: Off", "wait 6", "world");
        assertTrue(on.contains("[chat] [InvSearch] Locator bar chest markers are on") && on.contains("at 2 64 3 minecraft:bowtie"), on);
    }

    @Test
    void searchOutlinesMatchingSlotsInAChestScreen() throws Exception {
        // With no search typed, the diamond slot in chest 2 has no outline.
        assertFalse(chest(2).contains("fill 239,113-248,114"));
        assertTrue(chest(2, typed("diamond")).contains("fill 239,113-248,114 " + COPPER));
        String books = chest(15, typed("book"));
        // The two book slots are each outlined in their own colour, and COPPER does not appear.
        assertTrue(books.contains(BOOK_ONE_STRONG) && books.contains("fill 311,113-329,115 #FFB35CFF") && !books.contains(COPPER), books);
    }

    @Test
    void nbtMatchLooseOutlinesOtherLevelsAndStrictOnlyTheClickedVariant() throws Exception {
        // Clicks the Sharpness III variant. Under Loose matching, the book of the other level is
        // outlined too.
        String loose = chest(15, "click 100 27", "type sharpness iii", "click 55 85");
        assertTrue(loose.contains(BOOK_ONE_STRONG) && loose.contains("fill 311,113-329,114 #FFB35CFF") && !loose.contains(COPPER), loose);
        String strict = show("close", "wait 5", "/invsearch gui", "wait 5", "click 356 27", "press Advanced Settings", "press NBT Match: Loose");
        assertTrue(strict.contains("[chat] [InvSearch] NBT highlight matching is strict") && strict.contains("\"NBT Match: Strict\"")
                && strict.contains("Strict: only the exact clicked NBT vari"), strict);
        assertTrue(settings().contains("\"variant_highlight_mode\": \"strict\""));
        String exactOnly = chest(15);
        // Under Strict, only the slot of the clicked variant is outlined, in COPPER.
        assertTrue(exactOnly.contains("fill 311,113-320,114 " + COPPER) && !exactOnly.contains(BOOK_ONE_STRONG), exactOnly);
        // Switches back to Loose, so the other tests see the original matching mode.
        game.run("close", "wait 5", "/invsearch gui", "wait 5", "click 356 27", "press Advanced Settings", "press NBT Match: Strict");
    }

    @Test
    void customColoursShowInChestBoxesAndSlotOutlinesAndInvalidHexIsIgnored() throws Exception {
        String screen = show("click 356 27", "press Advanced Settings", "press Highlight Style: Default");
        assertTrue(screen.contains("\"Customize Highlights\"") && screen.contains("text 377,143 \"#FFC38A\""), screen);
        // Seven backspaces clear all seven characters of "#FFC38A", and "12345G" is typed. The G
        // makes it invalid, so the style stays Default and the saved colour is unchanged.
        String invalid = show("press Item slots", "backspace", "backspace", "backspace", "backspace", "backspace", "backspace",
                "backspace", "type 12345G");
        assertTrue(invalid.contains("\"Highlight Style: Default\"") && settings().contains("\"item\": \"#FFC38A\""), invalid);
        // One backspace drops the G, and typing 0 makes "123450", which is valid and is drawn as
        // #FF123450. The container field is cleared the same way and set to FF0000.
        String valid = show("backspace", "type 0", "press Container outline", "backspace", "backspace", "backspace", "backspace",
                "backspace", "backspace", "backspace", "type FF0000");
        assertTrue(valid.contains("\"Highlight Style: Custom\"") && valid.contains("fill 354,141-366,153 #FF123450"), valid);
        String api = settings();
        assertTrue(api.contains("\"highlight_style\": \"custom\"") && api.contains("\"container\": \"#FF0000\""), api);
        assertTrue(show("press Done").contains("\"Highlight Style: Custom\" at 230,176"));
        String world = String.join("\n", game.run("/invsearch search diamond", "wait 2", "world"));
        // The chest box in the world now carries the container colour, and #FF8A64FF no longer
        // appears.
        assertTrue(world.contains("AABB[1.99, 63.99, 2.99] -> [3.01, 65.01, 4.01] color=#FFFF0000") && !world.contains("#FF8A64FF"), world);
        // The slot outline inside the chest uses the item colour set above.
        assertTrue(chest(2).contains("fill 239,113-257,114 #FF123450"));
        String reset = show("close", "wait 5", "/invsearch gui", "wait 5", "click 356 27", "press Advanced Settings",
                "press Highlight Style", "press Reset Palette", "press Highlight Style: Custom");
        // Reset Palette restores the starting colours, and a press moves the style from Custom
        // back to Default.
        assertTrue(reset.contains("\"#FFC38A\"") && reset.contains("\"#FFFFFF\"") && reset.contains("\"Highlight Style: Default\""), reset);
        assertTrue(settings().contains("\"highlight_style\": \"default\""));
        assertTrue(show("escape").contains("\"Advanced Settings\""));
        assertTrue(show("press Highlight Style", "click 5 5 3").contains("\"Advanced Settings\""));
    }

    @Test
    void highlightDelayHoldsBackTheSlotOutlines() throws Exception {
        String slider = show("click 356 27", "press Advanced Settings", "click 320 215");
        // A click at 320,215 sets the delay slider to 1000 ms.
        assertTrue(slider.contains("\"Highlight Delay: 1000 ms\"") && slider.contains("Highlights wait 1000 ms after the chest"), slider);
        assertTrue(settings().contains("\"item_highlight_delay_millis\": 1000"));
        // The two escapes return to the main screen, where the search is typed before the chest
        // opens. Right after the chest opens, no outline is drawn yet.
        assertFalse(chest(2, "escape", "escape", "click 100 27", "type diamond").contains(COPPER));
        // After the wait, the held-back outline appears.
        assertTrue(show("wait 30").contains("fill 239,113-248,114 " + COPPER));
        // A click at 230,215 sets the slider back to 0 so later outlines are not delayed.
        game.run("close", "wait 5", "/invsearch gui", "wait 5", "click 356 27", "press Advanced Settings", "click 230 215");
        assertTrue(settings().contains("\"item_highlight_delay_millis\": 0"));
    }

    @Test
    void storedItemsRangeLimitsTheGridToNearbyChests() throws Exception {
        // From -20 64 0, a click at 235,155 limits Stored Items to 16 blocks.
        String ranged = show("tp -20 64 0", "click 356 27", "click 235 155");
        assertTrue(ranged.contains("\"Stored Items: 16 blocks\"") && ranged.contains("Stored Items uses chests within 16 blocks."), ranged);
        assertTrue(settings().contains("\"stored_items_max_distance_blocks\": 16"));
        String grid = show("press Done");
        // No chest is within range, so the grid shows the empty message and a hint.
        assertTrue(grid.contains("\"No matches within 16 blocks.\"") && grid.contains("\"Increase Settings > Stored Items.\""), grid);
        // Returns to the start position and clicks at 230,155 to set the range back to All, which
        // restores the full grid.
        String all = show("tp 0.5 64 0.5", "click 356 27", "click 230 155", "press Done");
        assertTrue(all.contains("\"Stored Items: All\"") && all.contains("minecraft:oak_log"), all);
    }
}
