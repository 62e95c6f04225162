/*
 * Tests how the mod behaves when StrutrAape cannot be used, driving a GameSession through chat
 * commands, keys, screen dumps and HTTP calls. One test starts the StrutrAape world with a server
 * that never answers. It checks that the command and the key both report a ConnectException in
 * chat, that the materials routes report themselves unavailable, and that the storage screen drops
 * its needed-materials panel. The other test starts the plain sample world and checks that every
 * StrutrAape key, command, chest button, setting and route is absent or refused.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** StrutrAape: its server not answering, and the mod not loaded at all. */
class MaterialsUnavailableTest {
    @Test
    void withTheServerStoppedTheMaterialsJobsSayTheyCouldNotReadTheList() throws Exception {
        // GameSession points StrutrAape at a dead port.
        try (GameSession game = GameSession.start("fabric", "sample-world-strutraape.json")) {
            game.send("/invsearch materials");
            // The key path must print the same chat line as the command path, so both are checked
            // against one exact string.
            game.expect("[chat] [InvSearch] Could not read StrutrAape needed materials: ConnectException");
            game.send("key auto_craft_needed_materials");
            game.expect("[chat] [InvSearch] Could not read StrutrAape needed materials: ConnectException");
            String remaining = game.http("GET", "/api/strutraape/materials/remaining", null);
            // Both fragments must appear in the same response body. The body is passed as the
            // failure message so that a mismatch shows all of it.
            assertTrue(remaining.contains("\"available\": false") && remaining.contains("\"error\": \"ConnectException\""), remaining);
            assertTrue(game.http("GET", "/api/materials/rules", null).contains("\"available\": false"));
            assertFalse(String.join("\n", game.run("key open_storage_gui", "wait 10", "screen")).contains("Needed materials"));
        }
    }

    @Test
    void withoutStrutrAapeItsKeysCommandsButtonsAndRoutesAreAbsent() throws Exception {
        try (GameSession game = GameSession.start("fabric", "sample-world.json")) {
            String keys = game.run("key").toString();
            // hide_container acts as a control: it proves the key list is not empty, so the
            // missing StrutrAape keys cannot pass by accident.
            assertTrue(keys.contains("hide_container") && !keys.contains("needed_materials") && !keys.contains("auto_pull"), keys);
            assertFalse(game.run("/invsearch materials", "wait 5").toString().contains("StrutrAape"));
            // Opens two chests in turn and dumps each screen; neither screen may draw an "Auto"
            // button.
            assertFalse(String.join("\n", game.run("use 2 64 -3", "wait 3", "screen", "close", "use 4 64 -3", "wait 3", "screen", "close"))
                    .contains("\"Auto\""));
            String settings = String.join("\n", game.run("key open_storage_gui", "wait 5", "click 356 27", "wait 2", "screen"));
            // The Auto Pull button stays hidden: no text of it is drawn.
            assertTrue(settings.contains("\"Advanced Settings\" #") && !settings.contains("\"Auto Pull: Off\" #")
                    && !settings.contains("Needed materials"), settings);
            for (String route : new String[] {"GET /api/materials/rules", "GET /api/strutraape/materials/rules", "POST /api/materials/rules/ignore",
                    "POST /api/strutraape/materials/rules/clear", "POST /api/client-materials/crafting", "POST /api/client-materials/autocraft"}) {
                // Each entry is "METHOD path". Splitting on the single space puts the method at
                // index 0 and the path at index 1, so "POST /api/materials/rules/ignore" gives
                // "POST" and "/api/materials/rules/ignore".
                String[] parts = route.split(" ");
                // The status and the pretty-printed JSON body are compared as one exact string.
                // "{}" is sent as the body even on the GET routes.
                assertEquals("404 {\n  \"error\": \"StrutrAape is not installed.\"\n}", game.http(parts[0], parts[1], "{}"), route);
            }
            assertTrue(game.http("GET", "/api/strutraape/materials/remaining", null).contains("\"installed\": false"));
            // The toggle route still answers without StrutrAape, but it reports Auto Pull as not
            // enabled.
            assertTrue(game.http("POST", "/api/auto-pull/toggle", null).contains("\"enabled\": false"));
        }
    }
}
