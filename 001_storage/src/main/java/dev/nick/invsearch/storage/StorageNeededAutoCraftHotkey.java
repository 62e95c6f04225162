/*
 * Hotkey handler that fetches the remaining-materials snapshot asynchronously and subtracts what
 * the player's inventory already holds. Only if something is still missing does it pass the
 * snapshot rows to NeededAutoCrafter and post its chat output. A static flag blocks overlapping
 * requests; the callback clears it on the client thread. Chat messages report no world, a failed
 * read or nothing missing.
 */
package dev.nick.invsearch.storage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class StorageNeededAutoCraftHotkey {
	private static boolean requestInFlight;

	private StorageNeededAutoCraftHotkey() {
	}

	static void craft(Minecraft client) {
		// Without the materials mod, the hotkey does nothing and sends no message.
		if (!StorageIndexerMod.strutrAapeInstalled()) {
			return;
		}
		if (client == null || client.player == null) {
			send(client, Component.literal("[InvSearch] Join a world before auto crafting.").withStyle(ChatFormatting.YELLOW));
			return;
		}
		// A second press while a fetch is pending is ignored silently.
		if (requestInFlight) {
			return;
		}

		requestInFlight = true;
		send(client, Component.literal("[InvSearch] Checking StrutrAape needed materials...").withStyle(ChatFormatting.GRAY));
		CompletableFuture.supplyAsync(StrutrAapeMaterialsClient::remainingMaterialsSnapshot)
			.whenComplete((snapshot, error) -> client.execute(() -> {
				requestInFlight = false;
				if (error != null || snapshot == null || !snapshot.available()) {
					// When the snapshot is null or its error text is blank, the reason reads
					// "Unavailable", including when the future failed with no snapshot.
					String reason = snapshot == null || snapshot.error().isBlank() ? "Unavailable" : snapshot.error();
					send(client, Component.literal("[InvSearch] Could not read StrutrAape needed materials: " + reason).withStyle(ChatFormatting.YELLOW));
					return;
				}
				List<StrutrAapeMaterialsClient.MaterialRow> missing = missingAfterInventory(client, snapshot.rows());
				if (missing.isEmpty()) {
					send(client, Component.literal("[InvSearch] No needed materials are missing right now.").withStyle(ChatFormatting.AQUA));
					return;
				}

				// The full snapshot rows are passed, not the reduced missing list; the missing
				// list only decides whether to craft.
				NeededAutoCrafter.sendChat(NeededAutoCrafter.craftNow(snapshot.rows()));
			}));
	}

	private static List<StrutrAapeMaterialsClient.MaterialRow> missingAfterInventory(
		Minecraft client,
		List<StrutrAapeMaterialsClient.MaterialRow> materials
	) {
		// The map is a copy, so decrements stay local. Rows with the same id draw from one running
		// count. Needing 10 and then 5 of an id with 12 held leaves 2 after the first row, so the
		// second row is missing 3.
		Map<String, Integer> inventoryCounts = new HashMap<>(PlayerInventoryMaterials.counts(client));
		List<StrutrAapeMaterialsClient.MaterialRow> missing = new ArrayList<>();
		for (StrutrAapeMaterialsClient.MaterialRow material : materials) {
			String itemId = materialItemId(material);
			int needed = Math.max(0, material.count());
			// Rows with no id or a non-positive count are skipped.
			if (itemId.isBlank() || needed <= 0) {
				continue;
			}
			int available = Math.max(0, inventoryCounts.getOrDefault(itemId, 0));
			int covered = Math.min(needed, available);
			if (covered > 0) {
				inventoryCounts.put(itemId, available - covered);
			}
			int missingCount = needed - covered;
			if (missingCount > 0) {
				missing.add(materialWithCount(material, missingCount));
			}
		}
		// Largest shortfall first.
		missing.sort(Comparator.comparingInt(StrutrAapeMaterialsClient.MaterialRow::count).reversed());
		return missing;
	}

	private static StrutrAapeMaterialsClient.MaterialRow materialWithCount(
		StrutrAapeMaterialsClient.MaterialRow material,
		int count
	) {
		// The stack size is clamped to at least 1 so the division cannot fail. A count of 70 with
		// stack size 64 fills the last two fields with 1 and 6.
		int maxStackSize = Math.max(1, material.maxStackSize());
		return new StrutrAapeMaterialsClient.MaterialRow(
			material.blockId(),
			material.itemId(),
			count,
			maxStackSize,
			count / maxStackSize,
			count % maxStackSize
		);
	}

	private static String materialItemId(StrutrAapeMaterialsClient.MaterialRow material) {
		// Falls back to the block id when the item id is blank.
		return material.itemId().isBlank() ? material.blockId() : material.itemId();
	}

	private static void send(Minecraft client, Component message) {
		ClientUi.sendSystemMessage(client, message);
	}
}
