/*
 * Shares one Fabric game across its tests and waits for the server's "listening on" line before
 * any request. The tests check the static side of the HTTP server: the same dashboard page for any
 * page path, missing embedded assets, and item icons with their path checks.
 */
package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DashboardTest {
    private GameSession game;

    @BeforeAll
    void start() throws Exception {
        game = GameSession.start("fabric", "sample-world.json");
        game.expect("listening on");
    }

    @AfterAll
    void stop() throws Exception {
        game.close();
    }

    @Test
    void servesTheDashboardPageForEveryPagePath() throws Exception {
        for (String path : new String[] {"/", "/items/minecraft:diamond"}) {
            String page = game.http("GET", path, null);
            // Each page path returns the dashboard, recognised by its reference to the global
            // inventory route.
            assertTrue(page.startsWith("200 ") && page.contains("/api/inventory/global"), path);
        }
        assertEquals("404 Embedded asset not found.", game.http("GET", "/theme-art/missing.png", null));
    }

    @Test
    void servesItemIconsFromTexturesAndModels() throws Exception {
        // The body is read as UTF-8 text, so the first PNG signature byte, which is not valid
        // UTF-8, shows as U+FFFD before "PNG".
        assertTrue(game.http("GET", "/minecraft-assets/item-icon/minecraft/diamond.png", null).startsWith("200 \uFFFDPNG"));
        // A .webp request is still answered with PNG bytes.
        assertTrue(game.http("GET", "/minecraft-assets/item-icon/minecraft/chest.webp", null).startsWith("200 \uFFFDPNG"));
        assertEquals("404 Item icon not found.", game.http("GET", "/minecraft-assets/item-icon/minecraft/no_such_item.png", null));
        // A ".." segment gets 400 rather than 404.
        assertEquals("400 Invalid item icon path.", game.http("GET", "/minecraft-assets/item-icon/minecraft/../diamond.png", null));
    }
}
