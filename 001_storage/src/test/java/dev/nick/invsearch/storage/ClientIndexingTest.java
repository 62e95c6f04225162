/*
 * Runs scripted player input in one Fabric game of the sample world and checks both the InvSearch
 * chat lines and what the storage API reports afterwards. `game.run` returns the output lines of a
 * script, and `chat` filters them down to InvSearch chat. `call` and `chest` read the API's JSON.
 * One game is shared by all tests, so indexed chests and the messages setting carry over between
 * them, and tests that need the Indexed lines switch messages on themselves.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** What the Fabric client indexes as the player opens containers of the sample world, one game. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClientIndexingTest {
    private GameSession game;

    @BeforeAll
    void start() throws Exception {
        game = GameSession.start("fabric", "sample-world.json");
        game.run("wait 5");
    }

    @AfterAll
    void stop() throws Exception {
        game.close();
    }

    @Test
    void openingEachKindOfContainerIndexesItUnderItsBlock() throws Exception {
        // Each container is used, given time to index, then closed. Messages are switched on first
        // so every indexing prints a line.
        List<String> chat = game.run("/invsearch messages true", "use 2 64 3", "wait 6", "close", "use 5 64 3", "wait 6", "close",
                "use 7 64 3", "wait 6", "close", "use 11 64 3", "wait 6", "close", "use 9 64 3", "wait 6", "close");
        assertTrue(chat.containsAll(List.of("[chat] [InvSearch] Indexed 3 item stacks at 2, 64, 3",
                "[chat] [InvSearch] Indexed 7 item stacks at 4, 64, 3", // the double chest under its smaller half, shulker items too
                "[chat] [InvSearch] Indexed 2 item stacks at 7, 64, 3", "[chat] [InvSearch] Indexed 2 item stacks at 11, 64, 3",
                "[chat] [InvSearch] Indexed 2 item stacks at Ender Chest (Steve)")), chat.toString());
        // Ender chest records are found by dimension prefix, because their dimension continues
        // after invsearch:ender_chest/. Type, slot count and item count are joined into one string
        // for a single comparison.
        JsonObject ender = chest("invsearch:ender_chest/", 0);
        assertEquals("minecraft:ender_chest 2 24", ender.get("container_type").getAsString() + " " + ender.get("slot_count") + " "
                + ender.get("item_count"));
        // The ender chest block at x 9 in the overworld still has a record, but with zero slots.
        assertEquals(0, chest("minecraft:overworld", 9).get("slot_count").getAsInt(), "the block itself is only a marker");
        // The double chest record at x 4 lists a full stack of cobblestone among its slots.
        JsonArray slots = call("GET", "/api/chests/" + chest("minecraft:overworld", 4).get("id").getAsString() + "/slots").getAsJsonArray();
        assertTrue(slots.toString().contains("\"item_id\":\"minecraft:cobblestone\",\"count\":64"), slots.toString());
    }

    @Test
    void messagesCommandTogglesTheIndexedLines() throws Exception {
        // The first command sets messages on and the second, an alias with no argument, toggles
        // them. So the second chat line, picked by subList(1, 2), reports off.
        assertEquals(List.of("[chat] [InvSearch] Indexed chest messages are off"), chat(game.run("/invsearch messages true", "/InvS messages")).subList(1, 2));
        List<String> silent = game.run("use 7 64 3", "wait 6", "close", "wait 2");
        // With messages off the chest is still opened, but no Indexed line appears.
        assertFalse(silent.stream().anyMatch(line -> line.contains("Indexed")), silent.toString());
        // The bare command toggles messages back on, and the next opening prints again.
        assertEquals(List.of("[chat] [InvSearch] Indexed chest messages are on", "[chat] [InvSearch] Indexed 2 item stacks at 7, 64, 3"),
                chat(game.run("/invsearch messages", "use 7 64 3", "wait 6", "close")));
    }

    @Test
    void theIndexFollowsTheChestContentsThePlayerAndTheWorld() throws Exception {
        // Quick-moving slot 4 of the chest at 13 moves its stone bricks into the player's
        // inventory before the teleport.
        game.run("use 13 64 3", "wait 6", "slot 4 quick", "wait 6", "close", "tp 20 70 -4", "wait 10");
        // No chest holds stone bricks any more, and the player holds 8.
        assertEquals("[]", call("GET", "/api/inventory/items/minecraft:stone_bricks").toString());
        assertEquals(8, call("GET", "/api/player/inventory").getAsJsonObject().get("minecraft:stone_bricks").getAsInt());
        JsonObject player = call("GET", "/api/current-player").getAsJsonObject();
        assertEquals("20.0 70.0 -4.0 minecraft:overworld", player.get("x") + " " + player.get("y") + " " + player.get("z") + " "
                + player.get("dimension").getAsString());
        // The world key must be singleplayer, the world name in lowercase with a hyphen, and 12
        // hex digits.
        assertTrue(call("GET", "/api/current-world").toString().matches("\\{\"key\":\"singleplayer:new-world:[0-9a-f]{12}\",\"name\":\"New World\"}"));
    }

    @Test
    void aChestWhoseBlockIsGoneOrChangedIsDropped() throws Exception {
        game.send("/invsearch messages true", "use 15 64 3", "wait 6", "close", "wait 10", "break 15 64 3");
        // expect waits for the chat line after the block is broken.
        game.expect("[chat] [InvSearch] Removed stale chest index at 15, 64, 3");
        // Replacing the chest with a barrel also marks the index at 15, 64, 3 as stale.
        game.send("setblock 15 64 3 minecraft:chest", "use 15 64 3", "wait 6", "close", "wait 10", "setblock 15 64 3 minecraft:barrel");
        game.expect("[chat] [InvSearch] Removed stale chest index at 15, 64, 3");
        assertFalse(call("GET", "/api/chests").toString().contains("\"x\":15,"));
    }

    @Test
    void clearingTheWorldDataEmptiesTheIndexUntilChestsAreOpenedAgain() throws Exception {
        game.run("use 7 64 3", "wait 6", "close");
        String world = call("GET", "/api/current-world").getAsJsonObject().get("key").getAsString();
        // The raw response is used here because its body echoes the cleared worldKey.
        String cleared = game.http("POST", "/api/admin/clear-world-data", "{\"worldKey\":\"" + world + "\"}");
        assertEquals(world, JsonParser.parseString(cleared.substring(4)).getAsJsonObject().get("worldKey").getAsString(), cleared);
        assertEquals("[]", call("GET", "/api/chests").toString());
        game.run("use 7 64 3", "wait 6", "close");
        // Opening the container again indexes it anew, now as a barrel.
        assertEquals("minecraft:barrel", chest("minecraft:overworld", 7).get("container_type").getAsString());
    }

    @Test
    void withoutALoadableIndexTheCommandsSayItIsNotReady() throws Exception {
        Path config = Files.createTempDirectory("invsearch-config");
        // A regular file sits where the storage folder is expected, so the index cannot load.
        Files.writeString(config.resolve("invsearch-storage"), "not a folder");
        try (GameSession broken = GameSession.start("fabric", "sample-world.json", config)) {
            // The gui command, the open key and hide each answer "not ready". Aim prints nothing,
            // and search still answers with its own line.
            List<String> chat = broken.run("/invsearch gui", "key open_storage_gui", "wait 2", "aim 2 64 3", "/invsearch hide",
                    "/invsearch search diamond");
            assertEquals(List.of("[chat] [InvSearch] Storage index is not ready yet.", "[chat] [InvSearch] Storage index is not ready yet.",
                    "[chat] [InvSearch] Storage index is not ready yet.", "[chat] [InvSearch] Searching for ."),
                    chat(chat));
        }
    }

    private static List<String> chat(List<String> lines) {
        // Keeps only InvSearch chat lines, in their original order.
        return lines.stream().filter(line -> line.startsWith("[chat] [InvSearch]")).toList();
    }

    private JsonElement call(String method, String path) throws Exception {
        String response = game.http(method, path, null);
        assertTrue(response.startsWith("200 "), path + ": " + response);
        return JsonParser.parseString(response.substring(4));
    }

    private JsonObject chest(String dimension, int x) throws Exception {
        for (JsonElement element : call("GET", "/api/chests").getAsJsonArray()) {
            JsonObject chest = element.getAsJsonObject();
            // The prefix match lets ender chest records match, and the first matching record is
            // returned.
            if (chest.get("dimension").getAsString().startsWith(dimension) && chest.get("x").getAsInt() == x) {
                return chest;
            }
        }
        throw new AssertionError("no chest at x " + x + " in " + dimension);
    }
}
