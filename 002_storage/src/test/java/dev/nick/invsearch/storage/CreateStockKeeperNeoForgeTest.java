/*
 * Checks the Create stock keeper against one shared NeoForge session with Create and StrutrAape.
 * The Order annotations fix the sequence: indexing first, then the order button twice, then the
 * button after the StrutrAape process is killed. Killing the process cannot be undone within the
 * session, so that test must stay last.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The stock keeper's indexing and its order button on NeoForge, with Create 6 and StrutrAape loaded; the last test
 * stops the StrutrAape server.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CreateStockKeeperNeoForgeTest {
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
    @Order(1)
    void indexesTheStockOfAnOpenStockKeeper() throws Exception {
        // Turning messages on makes indexing print the chat line that is expected next.
        game.send("/invsearch messages true", "use 6 64 -3");
        game.expect("[chat] [InvSearch] Indexed Create Stock Keeper at 6, 64, -3");
        // The HTTP API must list the stock keeper as a diamond container with a total of 3. This
        // shows the stock entered the index itself.
        String diamonds = game.http("GET", "/api/inventory/items/minecraft:diamond", null);
        assertTrue(diamonds.contains("\"container_type\": \"create:stock_ticker\"") && diamonds.contains("\"total_count\": 3"), diamonds);
        // After the screen is closed, the indexed stock keeper must count as the one matching
        // chest for stone bricks.
        assertTrue(game.run("close", "/invsearch search stone bricks").contains("[chat] [InvSearch] Searching for stone bricks. 1 matching chest."));
    }

    @Test
    @Order(2)
    void theButtonOrdersTheMissingNeededItemsInStock() throws Exception {
        game.send("use 6 64 -3", "wait 2", "press Order missing build materials");
        // 9 items of 2 kinds means 6 stone bricks plus 3 diamonds, as orderLines confirms below;
        // the planks and sticks are reported short instead of being ordered.
        assertEquals("[chat] [InvSearch] Order set to 9 items of 2 kinds.", game.expect("Order set to"));
        game.expect("[chat] [InvSearch] 2 materials are not fully in stock:");
        game.expect("[chat] [InvSearch] Oak Planks: 12 short");
        game.expect("[chat] [InvSearch] Stick: 8 short");
        assertEquals(List.of("Order: Stone Bricks x6", "Order: Diamond x3"), orderLines());
        // A second press finds the cart already holding them: the order stays as it is.
        game.send("press Order missing build materials");
        game.expect("[chat] [InvSearch] Stick: 8 short");
        assertEquals(List.of("Order: Stone Bricks x6", "Order: Diamond x3"), orderLines());
        game.send("close");
    }

    private List<String> orderLines() throws Exception {
        // Filters the screen dump down to lines with a quoted Order: label, keeps the text between
        // the first and last quote, and returns these in dump order.
        return game.run("screen").stream().filter(line -> line.contains("\"Order: "))
                .map(line -> line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'))).toList();
    }

    @Test
    @Order(3)
    void saysSoWhenTheStrutrAapeServerIsStopped() throws Exception {
        // Kills the StrutrAape process and waits for it to exit, so the button's next materials
        // request cannot reach it.
        game.strutrAape.process().destroyForcibly().waitFor();
        game.send("use 6 64 -3", "wait 2", "press Order missing build materials");
        game.expect("[chat] [InvSearch] The materials list is not available.");
        game.send("close");
    }
}
