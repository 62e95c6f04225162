/*
 * While the needed-materials highlight is on, this refetches the remaining-materials snapshot off
 * the main thread every two seconds. It stores the rows with a positive count in the repository.
 * Session fields hold the player, level and world key; any change bumps the generation, drops the
 * in-flight flag and allows an immediate refresh. Callbacks run back on the client thread through
 * execute and are dropped when their generation or session no longer matches. A row signature
 * skips repository writes when nothing changed.
 */
package dev.nick.invsearch.storage;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

final class StorageMaterialHighlightRefresher {
	private static final long REFRESH_INTERVAL_MS = 2_000;
	private static boolean requestInFlight;
	private static long nextRefreshMillis;
	private static String lastAppliedSignature = "";
	private static Object sessionPlayer;
	private static Object sessionLevel;
	private static String sessionWorldKey;
	private static long requestGeneration;

	private StorageMaterialHighlightRefresher() {
	}

	static void tick(Minecraft client) {
		StorageRepository repository = StorageIndexerMod.repository();
		StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(client);
		Object player = client == null ? null : client.player;
		Object level = client == null ? null : client.level;
		String worldKey = world == null ? null : world.key();
		// Player and level are compared by identity, so any replacement object counts as a new
		// session.
		if (sessionPlayer != player || sessionLevel != level || !Objects.equals(sessionWorldKey, worldKey)) {
			sessionPlayer = player;
			sessionLevel = level;
			sessionWorldKey = worldKey;
			requestGeneration++;
			requestInFlight = false;
			nextRefreshMillis = 0L;
			lastAppliedSignature = "";
		}
		if (world == null || repository == null) {
			return;
		}
		if (!repository.activeHighlightMaterialsEnabled()) {
			// Clearing the signature makes re-enabling apply the rows again even if they are
			// identical.
			lastAppliedSignature = "";
			return;
		}

		long now = System.currentTimeMillis();
		if (requestInFlight || now < nextRefreshMillis) {
			return;
		}
		requestInFlight = true;
		// The generation moves on with each request as well as each session change, so only the
		// newest callback can apply.
		long request = ++requestGeneration;
		nextRefreshMillis = now + REFRESH_INTERVAL_MS;

		CompletableFuture.supplyAsync(StrutrAapeMaterialsClient::remainingMaterialsSnapshot)
			.whenComplete((snapshot, error) -> client.execute(() -> {
				// A stale callback leaves requestInFlight alone; it was already reset when the
				// generation moved on through a session change.
				if (request != requestGeneration) {
					return;
				}
				requestInFlight = false;
				StorageChestScanner.WorldScope currentWorld = StorageChestScanner.worldScope(client);
				// The session captured at request time must still be current, or the result
				// belongs to another world.
				if (client.player != player || client.level != level || currentWorld == null || !Objects.equals(worldKey, currentWorld.key())) {
					return;
				}
				StorageRepository currentRepository = StorageIndexerMod.repository();
				if (currentRepository == null || !currentRepository.activeHighlightMaterialsEnabled()) {
					return;
				}
				if (error != null || snapshot == null || !snapshot.available()) {
					return;
				}

				List<StrutrAapeMaterialsClient.MaterialRow> rows = snapshot.rows().stream()
					.filter(row -> row.count() > 0)
					.toList();
				String signature = signature(rows);
				if (signature.equals(lastAppliedSignature)) {
					return;
				}
				currentRepository.setActiveHighlightMaterials(rows);
				lastAppliedSignature = signature;
			}));
	}

	private static String signature(List<StrutrAapeMaterialsClient.MaterialRow> rows) {
		// Builds an order-independent key from sorted "id:count" strings, each prefixed by "|".
		// Rows b:2 and a:5 give "|a:5|b:2" in either order.
		return rows.stream()
			.map(row -> (row.itemId().isBlank() ? row.blockId() : row.itemId()) + ":" + row.count())
			.sorted()
			.reduce("", (left, right) -> left + "|" + right);
	}
}
