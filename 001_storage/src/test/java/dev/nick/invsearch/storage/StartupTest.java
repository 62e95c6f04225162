package dev.nick.invsearch.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartupTest {
    @Test
    void startsTheWebApiAndAnswersItsVersion() throws Exception {
        try (GameSession game = GameSession.start("fabric", "sample-world.json")) {
            game.expect("[InvSearch] Storage indexer web/API listening on 127.0.0.1:" + game.port
                    + " at http://127.0.0.1:" + game.port + "/");
            String version = game.http("GET", "/api/version", null);
            assertTrue(version.startsWith("200 ") && version.contains("\"service\": \"invsearch-storage-indexer-mod\""), version);
        }
    }
}
