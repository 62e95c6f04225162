/*
 * Indexes the contents of an open Create Stock Keeper screen into the storage repository. At the
 * end of every client tick, tick checks that the open StockKeeperRequestScreen owns the player's
 * container menu and that its ticker has a client-side stock summary. It then builds a JSON
 * snapshot with snapshot and upserts it. The static fields hold the current screen and level and
 * the last summary and contents written, so unchanged stock is not written twice; reset clears
 * them whenever the screen closes or changes.
 */
package dev.nick.invsearch.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.stockTicker.StockKeeperRequestScreen;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

final class CreateStockKeeperIndexer {
	/**
	 * The screen and level of the current session; a change in either starts a new session with
	 * cleared state.
	 */
	private static StockKeeperRequestScreen activeScreen;
	private static Object activeLevel;
	/**
	 * Compared by identity, so the same summary object is never rebuilt on later ticks.
	 */
	private static InventorySummary indexedSummary;
	/**
	 * The inventorySource and slots text last written; null means nothing was written this
	 * session, which marks the next write as the first scan.
	 */
	private static String indexedContents;

	private CreateStockKeeperIndexer() {
	}

	static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(CreateStockKeeperIndexer::tick);
	}

	private static void tick(Minecraft client) {
		StorageRepository repository = StorageIndexerMod.repository();
		if (client.player == null || client.level == null || repository == null
				|| !(client.screen instanceof StockKeeperRequestScreen screen)
				|| client.player.containerMenu != screen.getMenu()) {
			reset();
			return;
		}
		// Clearing here makes the first snapshot of a new screen or level always get written and
		// announced.
		if (activeScreen != screen || activeLevel != client.level) {
			reset();
			activeScreen = screen;
			activeLevel = client.level;
		}
		StockTickerBlockEntity ticker = screen.getMenu().contentHolder;
		// No snapshot yet means stock has not arrived; state is kept and the check repeats next
		// tick.
		if (ticker.getClientStockSnapshot() == null)
			return;
		InventorySummary summary = ticker.getLastClientsideStockSnapshotAsSummary();
		if (summary == null || summary == indexedSummary)
			return;
		BlockPos position = ticker.getBlockPos();
		// Skip unless isLoaded accepts the position and the block there still reports as
		// create:stock_ticker.
		if (!client.level.isLoaded(position)
				|| !"create:stock_ticker".equals(StorageContainerTargets.blockId(client, position)))
			return;
		StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(client);
		// indexedSummary is not updated on this path, so the same summary is tried again next
		// tick.
		if (world == null)
			return;
		JsonObject snapshot = snapshot(world, client.level.dimension().identifier().toString(),
				position, summary);
		if (ticker.behaviour != null && ticker.behaviour.freqId != null)
			snapshot.addProperty("inventorySource", ticker.behaviour.freqId.toString());
		// The key leaves out scannedAt, which changes on every call, so identical stock yields an
		// equal string. With no frequency, get returns null and the key reads "null|[...]".
		String contents = snapshot.get("inventorySource") + "|" + snapshot.getAsJsonArray("slots");
		// Set before the comparison so an equal summary in a new object is also skipped on later
		// ticks.
		indexedSummary = summary;
		if (contents.equals(indexedContents))
			return;
		// Read before indexedContents is overwritten; only the first write of a session sends the
		// chat message.
		boolean firstScan = indexedContents == null;
		repository.upsertChestSnapshot(snapshot);
		indexedContents = contents;
		if (firstScan && StorageIndexerClientSettings.indexedMessagesEnabled())
			ClientUi.sendSystemMessage(client, Component.literal("[InvSearch] Indexed Create Stock Keeper at ")
					.withStyle(ChatFormatting.GREEN)
					.append(Component.literal(position.getX() + ", " + position.getY()
							+ ", " + position.getZ())
							.withStyle(ChatFormatting.GRAY)));
	}

	/**
	 * Null and infinite entries are skipped. The other entries become rows through
	 * stockItemSnapshot, and the rows are sorted and then numbered. Each row must carry string
	 * itemId and nbtHash values for the sort.
	 */
	static JsonObject snapshot(StorageChestScanner.WorldScope world, String dimension, BlockPos position,
			InventorySummary summary) {
		JsonObject snapshot = new JsonObject();
		JsonObject worldObject = new JsonObject();
		worldObject.addProperty("key", world.key());
		worldObject.addProperty("name", world.name());
		snapshot.add("world", worldObject);
		JsonObject chest = new JsonObject();
		chest.addProperty("dimension", dimension);
		chest.addProperty("x", position.getX());
		chest.addProperty("y", position.getY());
		chest.addProperty("z", position.getZ());
		snapshot.add("chest", chest);
		snapshot.addProperty("containerType", "create:stock_ticker");
		snapshot.addProperty("scannedBy", "minecraft-client:create-stock-keeper");
		snapshot.addProperty("scannedAt", Instant.now().toString());
		JsonArray slots = new JsonArray();
		List<JsonObject> rows = new ArrayList<>();
		for (BigItemStack entry : summary.getStacks()) {
			if (entry == null || entry.isInfinite())
				continue;
			JsonObject slot = StorageChestScanner.stockItemSnapshot(entry.stack, 0, entry.count);
			if (slot != null)
				rows.add(slot);
		}
		// Sorting before numbering makes the same stock always give the same slots array, whatever
		// order getStacks returns.
		rows.sort(Comparator.comparing((JsonObject row) -> row.get("itemId").getAsString())
				.thenComparing(row -> row.get("nbtHash").getAsString())
				.thenComparing((Function<JsonObject, String>) JsonElement::toString));
		for (JsonObject row : rows) {
			// Numbering follows the sorted order: three rows get slotIndex 0, 1, 2 and slotPath
			// "Stock 1" to "Stock 3".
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
