/*
 * Reuses MaterialsHighlightTest.startIndexed for one shared session with both chests of the
 * materials world indexed and the StrutrAape server running. The tests drive auto-crafting from
 * the key, the crafting table and stonecutter buttons, and the HTTP routes. Key and button tests
 * first write the list through needs(), while the route tests send their materials in the request
 * body. Crafted and consumed items stay in the player inventory for the rest of the session.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * StrutrAape: auto-craft (key on the 2x2 grid, the crafting table's Auto button, the HTTP route), the
 * ingredient calculation, auto-stonecut and the routes passed through to StrutrAape. Each test needs its own items.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MaterialsCraftingTest {
    private GameSession game;

    @BeforeAll
    void start() throws Exception {
        game = MaterialsHighlightTest.startIndexed();
    }

    @AfterAll
    void stop() throws Exception {
        game.close();
    }

    private String inventory() throws IOException {
        // "inv" prints the player inventory, one line per stack.
        return String.join("\n", game.run("inv"));
    }

    private JsonObject json(String method, String path, String body) throws Exception {
        // Asserts a 200 reply and parses the JSON object after the status prefix.
        String reply = game.http(method, path, body);
        assertTrue(reply.startsWith("200 "), reply);
        return JsonParser.parseString(reply.substring(4)).getAsJsonObject();
    }

    @Test
    void autoCraftKeyCraftsPlanksFromLogsInTheInventoryGrid() throws Exception {
        // 8 planks take 2 log crafts of 4 planks each, so the carried logs drop from 8 to 6.
        game.needs("oak_planks oak_planks 8");
        game.send("key auto_craft_needed_materials");
        game.expect("[chat] [InvSearch] Auto craft started for 2 recipe crafts.");
        game.expect("[chat] [InvSearch] Crafted 8 item(s) from 2 recipe craft(s).");
        String inventory = inventory();
        assertTrue(inventory.contains(" 6 minecraft:oak_log") && inventory.contains(" 8 minecraft:oak_planks"), inventory);
    }

    @Test
    void craftingTableAutoButtonCraftsA3x3RecipeAndTheInventoryGridHasNone() throws Exception {
        game.needs("chest 1");
        // The 2x2 inventory screen shows no Auto button.
        assertFalse(String.join("\n", game.run("inventory", "wait 2", "screen", "close")).contains("\"Auto\""));
        String table = String.join("\n", game.run("use 2 64 -3", "wait 3", "screen"));
        // The crafting table at 2 64 -3 places its Auto button at a fixed spot.
        assertTrue(table.contains("widget Button \"Auto\" at 590,6 44x18"), table);
        game.send("press Auto");
        game.expect("[chat] [InvSearch] Auto craft started for 1 recipe craft.");
        game.expect("[chat] [InvSearch] Crafted 1 item(s) from 1 recipe craft(s).");
        String inventory = String.join("\n", game.run("close", "wait 3", "inv"));
        // The chest is crafted and no birch planks are left in the inventory.
        assertTrue(inventory.contains(" 1 minecraft:chest") && !inventory.contains("birch_planks"), inventory);
    }

    @Test
    void stonecutterAutoButtonCutsStoneBricksFromStone() throws Exception {
        // Four stone bricks need four cuts, one stone each.
        game.needs("stone_bricks stone_bricks 4");
        assertTrue(String.join("\n", game.run("use 4 64 -3", "wait 3", "screen")).contains("widget Button \"Auto\""));
        game.send("press Auto");
        game.expect("[chat] [InvSearch] Stonecutter auto craft started for 4 cuts.");
        game.expect("[chat] [InvSearch] Stonecut 4 item(s) from 4 cut(s).");
        String inventory = String.join("\n", game.run("close", "wait 3", "inv"));
        // The trailing space and quote keep " 4 minecraft:stone" from matching the stone_bricks
        // line.
        assertTrue(inventory.contains(" 4 minecraft:stone_bricks") && inventory.contains(" 4 minecraft:stone \""), inventory);
    }

    @Test
    void autocraftRouteCraftsTheGivenMaterials() throws Exception {
        // The reply carries the same start message that the key prints in chat; the finish message
        // still arrives in chat.
        JsonObject reply = json("POST", "/api/client-materials/autocraft", "{\"materials\": [{\"itemId\": \"minecraft:torch\", \"count\": 4}]}");
        assertTrue(reply.get("ok").getAsBoolean(), reply.toString());
        assertEquals("Auto craft started for 1 recipe craft.", reply.get("message").getAsString());
        game.expect("[chat] [InvSearch] Crafted 4 item(s) from 1 recipe craft(s).");
        assertTrue(inventory().contains(" 4 minecraft:torch"));
    }

    @Test
    void autocraftRoutePlansASharedIngredientForOneTargetOnly() throws Exception {
        // The 4 honeycombs make the block; none is left for the candle, which is not planned.
        JsonObject reply = json("POST", "/api/client-materials/autocraft", "{\"materials\": [{\"itemId\": \"minecraft:honeycomb_block\", \"count\": 1},"
                + " {\"itemId\": \"minecraft:candle\", \"count\": 1}]}");
        // Only the block is planned, so one craft starts and one item is made.
        assertEquals("Auto craft started for 1 recipe craft.", reply.get("message").getAsString());
        game.expect("[chat] [InvSearch] Crafted 1 item(s) from 1 recipe craft(s).");
    }

    @Test
    void craftingRouteSplitsIngredientsIntoStoredAndMissing() throws Exception {
        // 3 iron blocks need 27 ingots; 20 are stored: 2 crafts take 18, the third lacks 7. Diamonds are in storage.
        JsonObject reply = json("POST", "/api/client-materials/crafting", "{\"materials\": [{\"itemId\": \"minecraft:iron_block\", \"count\": 3},"
                + " {\"itemId\": \"minecraft:diamond\", \"count\": 3}]}");
        // One target can be crafted, the iron block, and one is already stored, the diamonds.
        assertEquals(1, reply.get("craftableTargets").getAsInt());
        assertEquals(1, reply.get("storedTargets").getAsInt());
        assertEquals("minecraft:iron_ingot 18", row(reply.getAsJsonArray("rows")));
        assertEquals("minecraft:iron_ingot 7", row(reply.getAsJsonArray("missingRows")));
        // Ingots that already cover a needed row are not ingredients for the block as well.
        reply = json("POST", "/api/client-materials/crafting", "{\"materials\": [{\"itemId\": \"minecraft:iron_ingot\", \"count\": 20},"
                + " {\"itemId\": \"minecraft:iron_block\", \"count\": 1}]}");
        assertEquals(0, reply.get("craftableTargets").getAsInt());
        assertEquals(0, reply.getAsJsonArray("rows").size());
        // The 20 ingots cover their own row, so the block's whole recipe of 9 ingots is missing
        // and nothing can be crafted.
        assertEquals("minecraft:iron_ingot 9", row(reply.getAsJsonArray("missingRows")));
    }

    private static String row(JsonArray rows) {
        // Fails unless there is exactly one row, then formats that row as "itemId count".
        assertEquals(1, rows.size(), rows.toString());
        JsonObject row = rows.get(0).getAsJsonObject();
        return row.get("itemId").getAsString() + " " + row.get("count").getAsInt();
    }

    @Test
    void strutrAapeRoutesPassItsAnswersThrough() throws Exception {
        game.needs("oak_planks oak_planks 130");
        JsonObject remaining = json("GET", "/api/strutraape/materials/remaining", null);
        // available is true because the StrutrAape server answered.
        assertTrue(remaining.get("available").getAsBoolean(), remaining.toString());
        assertEquals("minecraft:oak_planks 130", row(remaining.getAsJsonArray("rows")));
        // An unknown rules route is forwarded; StrutrAape's 404 comes back as the error field of a
        // 200 reply.
        assertEquals("StrutrAape returned HTTP 404", json("POST", "/api/materials/rules/unknown", "{\"source\": \"x\"}").get("error").getAsString());
    }
}
