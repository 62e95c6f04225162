/*
 * On each client tick, watches an open Create stock keeper request screen and stores its stock
 * summary in the repository as a chest snapshot. Static fields hold the screen and level being
 * watched, the last summary object seen and the last contents string upserted. Any failed
 * precondition clears them through reset. A new summary becomes JSON rows in a fixed sorted order.
 * The upsert happens only when the inventory source plus slots text differs from the previous
 * upsert, and a chat message announces only the first upsert for a screen.
 */
package dev.nick.invsearch.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.stockTicker.StockKeeperRequestScreen;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

final class CreateStockKeeperIndexer {
    /**
     * Tick state, touched only from the client tick listener. indexedContents is null until the
     * first upsert for the current screen.
     */
    private static StockKeeperRequestScreen activeScreen;
    private static Object activeLevel;
    private static InventorySummary indexedSummary;
    private static String indexedContents;

    private CreateStockKeeperIndexer() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, CreateStockKeeperIndexer::tick);
    }

    private static void tick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        var repository = StorageIndexerMod.repository();
        // Leaving the screen, or a menu that no longer belongs to it, clears the state, so
        // reopening the screen indexes and announces again.
        if (minecraft.player == null
                || minecraft.level == null
                || repository == null
                || !(minecraft.screen instanceof StockKeeperRequestScreen screen)
                || minecraft.player.containerMenu != screen.getMenu()) {
            reset();
            return;
        }

        // A different screen object or level starts over, so the previous screen's dedup state
        // cannot suppress the new one.
        if (activeScreen != screen || activeLevel != minecraft.level) {
            reset();
            activeScreen = screen;
            activeLevel = minecraft.level;
        }

        var ticker = screen.getMenu().contentHolder;
        if (ticker.getClientStockSnapshot() == null) {
            return;
        }
        var summary = ticker.getLastClientsideStockSnapshotAsSummary();
        // Compared by identity, so each summary object is processed at most once, even when its
        // contents are unchanged.
        if (summary == null || summary == indexedSummary) {
            return;
        }

        var pos = ticker.getBlockPos();
        // Writes only when the ticker's block is loaded and its block id is create:stock_ticker.
        if (!minecraft.level.isLoaded(pos)
                || !"create:stock_ticker".equals(StorageContainerTargets.blockId(minecraft, pos))) {
            return;
        }
        var world = StorageChestScanner.worldScope(minecraft);
        if (world == null) {
            return;
        }

        var snapshot = snapshot(world, minecraft.level.dimension().identifier().toString(), pos, summary);
        if (ticker.behaviour != null && ticker.behaviour.freqId != null) {
            snapshot.addProperty("inventorySource", ticker.behaviour.freqId.toString());
        }
        // The dedup key leaves out scannedAt, so a new timestamp alone never causes an upsert.
        // Without a frequency, the key begins with "null".
        var contents = snapshot.get("inventorySource") + "|" + snapshot.getAsJsonArray("slots");
        // Recorded before the comparison, so an unchanged summary is still marked handled and is
        // not serialized again on later ticks.
        indexedSummary = summary;
        if (contents.equals(indexedContents)) {
            return;
        }

        boolean announce = indexedContents == null;
        repository.upsertChestSnapshot(snapshot);
        indexedContents = contents;
        if (announce && StorageIndexerClientSettings.indexedMessagesEnabled()) {
            ClientUi.sendSystemMessage(minecraft, Component.literal("[InvSearch] Indexed Create Stock Keeper at ")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(pos.getX() + ", " + pos.getY() + ", " + pos.getZ()).withStyle(ChatFormatting.GRAY)));
        }
    }

    /**
     * Builds the snapshot without reading any tick state, which lets other callers use it.
     */
    static JsonObject snapshot(
            StorageChestScanner.WorldScope world,
            String dimension,
            BlockPos pos,
            InventorySummary summary) {
        var snapshot = new JsonObject();
        var worldObject = new JsonObject();
        worldObject.addProperty("key", world.key());
        worldObject.addProperty("name", world.name());
        snapshot.add("world", worldObject);
        var chest = new JsonObject();
        chest.addProperty("dimension", dimension);
        chest.addProperty("x", pos.getX());
        chest.addProperty("y", pos.getY());
        chest.addProperty("z", pos.getZ());
        snapshot.add("chest", chest);
        snapshot.addProperty("containerType", "create:stock_ticker");
        snapshot.addProperty("scannedBy", "minecraft-client:create-stock-keeper");
        snapshot.addProperty("scannedAt", Instant.now().toString());

        var slots = new JsonArray();
        var rows = new ArrayList<JsonObject>();
        for (BigItemStack entry : summary.getStacks()) {
            // Infinite entries have no real count, so they are left out of the snapshot.
            if (entry == null || entry.isInfinite()) {
                continue;
            }
            var row = StorageChestScanner.stockItemSnapshot(entry.stack, 0, entry.count);
            if (row != null) {
                rows.add(row);
            }
        }
        // Sorting by itemId, then nbtHash, then the full JSON text makes the slot order, and so
        // the dedup string, independent of the summary's order. Each row needs itemId and nbtHash
        // strings.
        rows.sort(Comparator.comparing((JsonObject row) -> row.get("itemId").getAsString())
                .thenComparing(row -> row.get("nbtHash").getAsString())
                .thenComparing((Function<JsonObject, String>) JsonElement::toString));
        for (var row : rows) {
            // Slot numbers follow the sorted order: the third row gets slotIndex 2 and slotPath
            // "Stock 3".
            row.addProperty("slotIndex", slots.size());
            row.addProperty("slotPath", "Stock " + (slots.size() + 1));
            slots.add(row);
        }
        snapshot.add("slots", slots);
        return snapshot;
    }

    private static void reset() {
        activeScreen = null;
        activeLevel = null;
        indexedSummary = null;
        indexedContents = null;
    }
}
