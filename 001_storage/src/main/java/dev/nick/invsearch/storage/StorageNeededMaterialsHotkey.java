/*
 * Hotkey that toggles the needed-materials highlight. If the highlight is on, it clears it by
 * setting an empty item-id list. Otherwise it fetches the remaining materials asynchronously,
 * hands the rows to the repository, and reports the item and chest counts from the map that comes
 * back. A static flag prevents overlapping fetches.
 */
package dev.nick.invsearch.storage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class StorageNeededMaterialsHotkey {
	private static boolean requestInFlight;

	private StorageNeededMaterialsHotkey() {
	}

	static void toggle(Minecraft client) {
		StorageRepository repository = StorageIndexerMod.repository();
		if (client == null || client.player == null || repository == null) {
			send(client, Component.literal("[InvSearch] Storage index is not ready yet.").withStyle(ChatFormatting.YELLOW));
			return;
		}

		// Clearing needs no fetch and works even without the materials mod.
		if (repository.activeHighlightMaterialsEnabled()) {
			repository.setActiveHighlightItemIds(List.of());
			send(client, Component.literal("[InvSearch] Cleared needed materials highlight.").withStyle(ChatFormatting.AQUA));
			return;
		}
		if (!StorageIndexerMod.strutrAapeInstalled()) {
			return;
		}
		if (requestInFlight) {
			return;
		}

		requestInFlight = true;
		CompletableFuture.supplyAsync(StrutrAapeMaterialsClient::remainingMaterialsSnapshot)
			.whenComplete((snapshot, error) -> client.execute(() -> {
				// The flag is reset before any early return, so a failed fetch does not lock the
				// hotkey.
				requestInFlight = false;
				StorageRepository currentRepository = StorageIndexerMod.repository();
				if (currentRepository == null) {
					return;
				}
				if (error != null || snapshot == null || !snapshot.available()) {
					// Fetch failures end silently here, unlike the auto-craft hotkey.
					return;
				}
				// The result is read by the keys "itemIds" and "matchingChests"; an absent or
				// wrongly typed value reads as an empty list or 0.
				Map<String, Object> result = currentRepository.setActiveHighlightMaterials(snapshot.rows());
				List<String> itemIds = listValue(result.get("itemIds"));
				int matchingChests = number(result.get("matchingChests"));
				if (itemIds.isEmpty()) {
					send(client, Component.literal("[InvSearch] Needed materials highlight is on. No materials are missing right now.").withStyle(ChatFormatting.AQUA));
					return;
				}
				// Singular or plural is chosen per count: 1 gives "1 needed material" and 3 gives
				// "3 needed materials".
				send(client, Component.literal("[InvSearch] Highlighting chests with " + itemIds.size() + " needed material" + (itemIds.size() == 1 ? "" : "s") + ". ")
					.withStyle(ChatFormatting.GREEN)
					.append(Component.literal(matchingChests + " matching chest" + (matchingChests == 1 ? "" : "s") + ".").withStyle(ChatFormatting.GRAY)));
			}));
	}

	private static void send(Minecraft client, Component message) {
		ClientUi.sendSystemMessage(client, message);
	}

	private static int number(Object value) {
		return value instanceof Number number ? number.intValue() : 0;
	}

	private static List<String> listValue(Object value) {
		// Elements that are not strings are dropped rather than failing the cast.
		if (value instanceof List<?> list) {
			return list.stream()
				.filter(String.class::isInstance)
				.map(String.class::cast)
				.toList();
		}
		return List.of();
	}
}
