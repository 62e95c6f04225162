/*
 * Runs one Fabric game of the sample world and calls its embedded storage web API over HTTP,
 * checking routes, stored counts, settings and error answers. Because the lifecycle is per class,
 * a single game and its index, settings and chest areas carry over between tests, so tests that
 * count rows clear the data first. The `call` and `error` helpers split the "status body" string
 * that `game.http` returns. `snapshot` posts a chest at a fixed y and z with only x varying, which
 * lets `chest` and `total` pick results out of the API's lists.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The web API of the Fabric part, in one game of the sample world. Chests are posted to the nether, where the
 * client's stale-chest sweep of the player's dimension does not touch them. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ApiTest {
    private static final String NETHER = "minecraft:the_nether";
    /**
     * Shared by every test and closed once in stop.
     */
    private GameSession game;
    private String world;

    @BeforeAll
    void start() throws Exception {
        game = GameSession.start("fabric", "sample-world.json");
        game.run("wait 5");
        // The world key is read once here and put into every snapshot, removal, area and terrain
        // body below.
        world = call("GET", "/api/current-world", null).getAsJsonObject().get("key").getAsString();
    }

    @AfterAll
    void stop() throws Exception {
        game.close();
    }

    @Test
    void versionNamesTheServiceAndOnlySameOriginCallsAreServed() throws Exception {
        JsonObject version = call("GET", "/api/version", null).getAsJsonObject();
        assertEquals("invsearch-storage-indexer-mod", version.get("service").getAsString());
        assertEquals("production", version.get("version").getAsString());
        // A same-origin Origin header is served, while the same port under a foreign host name
        // gets 403 with the error text in its body.
        assertEquals(200, get(game.port, "/api/version", "http://localhost:" + game.port).statusCode());
        HttpResponse<String> foreign = get(game.port, "/api/version", "http://evil.example:" + game.port);
        assertEquals(403, foreign.statusCode());
        assertTrue(foreign.body().contains("Cross-origin requests are not allowed."), foreign.body());
    }

    @Test
    void snapshotsReplaceAChestsSlotsAndRemovalDropsIt() throws Exception {
        // Clearing first keeps chests left by other tests out of the totals below.
        call("POST", "/api/admin/clear-data", "{}");
        snapshot(100, "{\"slotIndex\":0,\"itemId\":\"minecraft:diamond\",\"count\":12}");
        // Chest 110 holds a shulker box in slot 40 and one row nested inside it, tied to the box
        // by parentSlotIndex 40 and nestedSlotIndex 0.
        snapshot(110, "{\"slotIndex\":0,\"itemId\":\"minecraft:oak_log\",\"count\":64},"
                + "{\"slotIndex\":40,\"itemId\":\"minecraft:shulker_box\",\"count\":1},"
                + "{\"slotIndex\":104000,\"itemId\":\"minecraft:diamond\",\"count\":5,\"parentSlotIndex\":40,\"nestedSlotIndex\":0}");
        // Diamonds add up across chests: 12 at x 100 plus the 5 nested at x 110 gives 17 in 2
        // chests.
        assertEquals("17 in 2", total("minecraft:diamond"));
        assertEquals("64 in 1", total("minecraft:oak_log"));
        JsonObject shulkerChest = chest(110);
        // Only slots 0 and 40 are counted here.
        assertEquals(2, shulkerChest.get("slot_count").getAsInt(), "nested rows are no slots of the chest");
        JsonArray nested = call("GET", "/api/chests/" + shulkerChest.get("id").getAsString() + "/slots", null).getAsJsonArray();
        // The slot list still returns the nested row, third, with its path written as
        // parent>nested.
        assertEquals("40>0", nested.get(2).getAsJsonObject().get("slot_path").getAsString());

        // A new snapshot of a chest replaces its slots rather than adding to them: 3 plus 5 gives
        // 8, not 20.
        snapshot(100, "{\"slotIndex\":3,\"itemId\":\"minecraft:diamond\",\"count\":3}");
        assertEquals("8 in 2", total("minecraft:diamond"));
        // Removal names the chest by world key, dimension and position. Dropping chest 100 leaves
        // only the 5 nested diamonds and one chest record.
        assertEquals("{\"ok\":true}", call("POST", "/api/chests/removed", "{\"world\":{\"key\":\"" + world
                + "\"},\"chest\":{\"dimension\":\"" + NETHER + "\",\"x\":100,\"y\":64,\"z\":100}}").toString());
        assertEquals("5 in 1", total("minecraft:diamond"));
        assertEquals(1, call("GET", "/api/chests", null).getAsJsonArray().size());
    }

    @Test
    void anOpenedDoubleChestIsOneRecordCountingItsShulkerContents() throws Exception {
        call("POST", "/api/admin/clear-data", "{}");
        // Opening the double chest through its half at x 5 yields one record, stored at x 4, and
        // the totals below all come from that single record.
        game.run("use 5 64 3", "wait 10", "close");
        JsonArray chests = call("GET", "/api/chests", null).getAsJsonArray();
        assertEquals(1, chests.size(), chests.toString());
        assertEquals(4, chests.get(0).getAsJsonObject().get("x").getAsInt());
        assertEquals("84 in 1", total("minecraft:oak_log"));
        assertEquals("42 in 1", total("minecraft:iron_ingot"));
        assertEquals("5 in 1", total("minecraft:diamond"));
    }

    @Test
    void metricsCountWhatIsStoredAndClearDataEmptiesTheIndex() throws Exception {
        call("POST", "/api/admin/clear-data", "{}");
        snapshot(200, "{\"slotIndex\":0,\"itemId\":\"minecraft:coal\",\"count\":3},{\"slotIndex\":1,\"itemId\":\"minecraft:stick\",\"count\":2}");
        call("PUT", "/api/storage/chest-assignments/n-200", "{\"label\":\"Fuel\"}");
        // This is the single-chunk body form, with x and z at the top level.
        call("POST", "/api/terrain/chunks", "{\"worldKey\":\"" + world + "\",\"dimension\":\"" + NETHER + "\",\"x\":12,\"z\":6}");
        JsonObject tables = call("GET", "/api/admin/db-metrics", null).getAsJsonObject().getAsJsonObject("tables");
        assertEquals(1, tables.get("chests").getAsInt());
        assertEquals(2, tables.get("chest_slots").getAsInt());
        assertEquals(1, tables.get("chest_assignments").getAsInt());
        assertEquals(1, tables.get("terrain_chunks").getAsInt());
        JsonObject metrics = call("GET", "/api/admin/metrics", null).getAsJsonObject();
        // The general metrics route repeats the same table counts as db-metrics.
        assertEquals(tables, metrics.getAsJsonObject("tables"));
        // The data file lies under this game's own config directory.
        assertEquals(game.configDir.resolve("invsearch-storage/storage-state.json").toString(), metrics.get("dataFile").getAsString());

        // A second clear empties all four tables and leaves the global inventory as an empty list.
        call("POST", "/api/admin/clear-data", "{}");
        tables = call("GET", "/api/admin/db-metrics", null).getAsJsonObject().getAsJsonObject("tables");
        for (String table : new String[] {"chests", "chest_slots", "chest_assignments", "terrain_chunks"}) {
            assertEquals(0, tables.get(table).getAsInt(), table);
        }
        assertEquals("[]", call("GET", "/api/inventory/global", null).toString());
    }

    @Test
    void settingsPutChangesVariantModeAndRebindsForLanAccess() throws Exception {
        // The mode sent as "Strict" comes back lowercased. Auto pull stays false even though true
        // was sent.
        JsonObject settings = call("PUT", "/api/settings", "{\"variantHighlightMode\":\"Strict\",\"autoPullHighlightedEnabled\":true}").getAsJsonObject();
        assertEquals("strict", settings.get("variantHighlightMode").getAsString());
        assertEquals(false, settings.get("autoPullHighlightedEnabled").getAsBoolean(), "auto pull needs StrutrAape");
        assertEquals("strict", call("GET", "/api/client-highlight", null).getAsJsonObject().get("variantHighlightMode").getAsString());
        // An unknown mode answers 500 with this message, and the GET after it shows the stored
        // mode is still strict.
        assertEquals("500 variantHighlightMode must be strict or loose.", error("PUT", "/api/settings", "{\"variantHighlightMode\":\"fuzzy\"}"));
        assertEquals("strict", call("GET", "/api/settings", null).getAsJsonObject().get("variant_highlight_mode").getAsString());

        settings = call("PUT", "/api/settings", "{\"lan_access_allowed\":true}").getAsJsonObject();
        assertEquals("0.0.0.0", settings.get("bind_host").getAsString());
        game.expect("[InvSearch] Storage indexer web/API rebound on 0.0.0.0:" + game.port);
        assertEquals(true, call("GET", "/api/settings", null).getAsJsonObject().get("lanAccessAllowed").getAsBoolean());
        call("PUT", "/api/settings", "{\"lanAccessAllowed\":false,\"variantHighlightMode\":\"loose\"}");
        game.expect("[InvSearch] Storage indexer web/API rebound on 127.0.0.1:" + game.port);
    }

    @Test
    void chestAreasAreCreatedListedAndDeleted() throws Exception {
        // No clear here, so earlier chests may remain. The nether chest at x 110 from the snapshot
        // test lies outside this area's x range.
        snapshot(300, "{\"slotIndex\":0,\"itemId\":\"minecraft:glowstone\",\"count\":9}");
        // The corners are given reversed. The stored area orders each axis, so min_x is 290 and
        // max_z is 110, and the chest at 300, 64, 100 falls inside 290..310, 60..70, 90..110.
        JsonObject area = call("POST", "/api/chest-areas", "{\"worldKey\":\"" + world + "\",\"dimension\":\"" + NETHER
                + "\",\"name\":\"Glow\",\"minX\":310,\"minY\":70,\"minZ\":110,\"maxX\":290,\"maxY\":60,\"maxZ\":90}").getAsJsonObject();
        assertEquals(290, area.get("min_x").getAsInt());
        assertEquals(110, area.get("max_z").getAsInt());
        String id = area.get("id").getAsString();
        assertTrue(call("GET", "/api/chest-areas", null).toString().contains(id));
        JsonArray inside = call("GET", "/api/chest-areas/" + id + "/chests", null).getAsJsonArray();
        assertEquals(1, inside.size(), inside.toString());
        assertEquals(300, inside.get(0).getAsJsonObject().get("x").getAsInt());
        assertEquals("{\"ok\":true}", call("DELETE", "/api/chest-areas/" + id, null).toString());
        assertFalse(call("GET", "/api/chest-areas", null).toString().contains(id));
        // Once the area is deleted, its chest query answers an empty list with status 200, not an
        // error.
        assertEquals("[]", call("GET", "/api/chest-areas/" + id + "/chests", null).toString());
    }

    @Test
    void chestAssignmentsAreWrittenReadAndDeleted() throws Exception {
        // The position is percent-encoded in the path. Each %3A decodes to a colon, so the stored
        // chestPos is overworld:1:64:2.
        JsonObject stored = call("PUT", "/api/storage/chest-assignments/overworld%3A1%3A64%3A2", "{\"label\":\"Ores\"}").getAsJsonObject();
        assertEquals("overworld:1:64:2", stored.get("chestPos").getAsString());
        assertTrue(call("GET", "/api/storage/chest-assignments", null).toString().contains("\"label\":\"Ores\""));
        call("DELETE", "/api/storage/chest-assignments/overworld%3A1%3A64%3A2", null);
        assertFalse(call("GET", "/api/storage/chest-assignments", null).toString().contains("Ores"));
    }

    @Test
    void terrainChunksAreStoredReadByDimensionAndCleared() throws Exception {
        // This is the batch form with a chunks array; the second chunk carries no heights.
        call("POST", "/api/terrain/chunks", "{\"worldKey\":\"" + world + "\",\"dimension\":\"minecraft:the_end\","
                + "\"chunks\":[{\"x\":0,\"z\":0,\"heights\":[60]},{\"x\":1,\"z\":0}]}");
        // Posting chunk 0,0 again replaces it, so there are still two chunks and the first now
        // holds [61].
        call("POST", "/api/terrain/chunks", "{\"worldKey\":\"" + world + "\",\"dimension\":\"minecraft:the_end\",\"x\":0,\"z\":0,\"heights\":[61]}");
        JsonArray chunks = call("GET", "/api/terrain/chunks?dimension=minecraft:the_end", null).getAsJsonObject().getAsJsonArray("chunks");
        assertEquals(2, chunks.size(), chunks.toString());
        assertEquals("[61]", chunks.get(0).getAsJsonObject().get("heights").toString());
        call("POST", "/api/admin/clear-terrain", null);
        // The request without a dimension filter is also empty after the clear.
        assertEquals("{\"chunks\":[]}", call("GET", "/api/terrain/chunks", null).toString());
    }

    @Test
    void badRequestsAnswerErrorsAndTheServerKeepsServing() throws Exception {
        assertEquals("500 A chest snapshot needs world.key and chest.", error("POST", "/api/chests/snapshot",
                "{\"chest\":{\"dimension\":\"" + NETHER + "\",\"x\":1,\"y\":2,\"z\":3}}"));
        // Malformed JSON answers 500 with Gson's exception name at the start of the message.
        assertTrue(error("POST", "/api/chests/snapshot", "this is not json").startsWith("500 com.google.gson.stream.MalformedJsonException"));
        assertEquals("404 No embedded storage route for GET /api/nothing", error("GET", "/api/nothing", null));
        // This call must still answer 200, which shows the server keeps serving after the errors
        // above.
        call("GET", "/api/version", null);
    }

    @Test
    void aBusyPortMovesTheServerToTheNextAndSaysSo() throws Exception {
        // The busy socket holds its port for the whole second game, and the port after it was free
        // when checked.
        try (ServerSocket busy = busyPortWithFreeNext()) {
            int port = busy.getLocalPort();
            // The port property points the second game at the held port, so it must move up by one
            // and log both the move and the new address.
            try (GameSession other = GameSession.start("fabric", "sample-world.json", "-Dinvsearch.storage.port=" + port)) {
                other.expect("[InvSearch] Port " + port + " was busy; using " + (port + 1) + " for the embedded storage dashboard.");
                other.expect("listening on 127.0.0.1:" + (port + 1) + " at http://127.0.0.1:" + (port + 1) + "/");
                assertTrue(get(port + 1, "/api/version", null).body().contains("invsearch-storage-indexer-mod"));
            }
        }
    }

    /**
     * game.http returns the status and body in one string. The three-digit status plus a space
     * means the JSON starts at index 4, and any status other than 200 fails with the method, path
     * and full response.
     */
    private JsonElement call(String method, String path, String body) throws Exception {
        String response = game.http(method, path, body);
        assertTrue(response.startsWith("200 "), method + " " + path + ": " + response);
        return JsonParser.parseString(response.substring(4));
    }

    /** "status error-message" of a failing call. */
    private String error(String method, String path, String body) throws Exception {
        String response = game.http(method, path, body);
        // The first four characters keep the status and its space, so a result reads like "404 No
        // embedded storage route for GET /api/nothing".
        return response.substring(0, 4) + JsonParser.parseString(response.substring(4)).getAsJsonObject().get("error").getAsString();
    }

    private void snapshot(int x, String slots) throws Exception {
        // Every snapshot sits at y 64, z 100 in the nether with only x varying, so x alone
        // identifies the chest in the chest helper.
        call("POST", "/api/chests/snapshot", "{\"world\":{\"key\":\"" + world + "\",\"name\":\"New World\"},\"chest\":{\"dimension\":\""
                + NETHER + "\",\"x\":" + x + ",\"y\":64,\"z\":100},\"slots\":[" + slots + "]}");
    }

    private JsonObject chest(int x) throws Exception {
        for (JsonElement chest : call("GET", "/api/chests", null).getAsJsonArray()) {
            if (chest.getAsJsonObject().get("x").getAsInt() == x) {
                return chest.getAsJsonObject();
            }
        }
        throw new AssertionError("no chest at x " + x);
    }

    /** "total in chests" of the item's global inventory row. */
    private String total(String itemId) throws Exception {
        // Returns the first row whose item_id matches, and "none" when no chest holds the item.
        for (JsonElement row : call("GET", "/api/inventory/global", null).getAsJsonArray()) {
            JsonObject item = row.getAsJsonObject();
            if (item.get("item_id").getAsString().equals(itemId)) {
                return item.get("total_count").getAsInt() + " in " + item.get("chest_count").getAsInt();
            }
        }
        return "none";
    }

    private static HttpResponse<String> get(int port, String path, String origin) throws Exception {
        // This request bypasses game.http so it can reach any port and set an Origin header;
        // callers read the raw status and body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (origin != null) {
            request.header("Origin", origin);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static ServerSocket busyPortWithFreeNext() throws Exception {
        while (true) {
            // Port 0 lets the system pick a free port.
            ServerSocket busy = new ServerSocket(0);
            // The next port is bound and closed at once only to prove it free. The busy socket is
            // returned still open, and the caller closes it.
            try (ServerSocket next = new ServerSocket(busy.getLocalPort() + 1)) {
                return busy;
            } catch (java.io.IOException taken) {
                // When the next port is taken, the busy socket is released and another free port
                // is tried.
                busy.close();
            }
        }
    }
}
