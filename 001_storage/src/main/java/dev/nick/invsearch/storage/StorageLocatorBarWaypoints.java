/*
 * Shows stored chest positions as waypoints on the client's locator bar, refreshing at most once
 * every 250 ms. sync builds the set of positions to show. If a chest is actively being located,
 * only that one is considered; otherwise every highlight match is. Each position must be in the
 * player's current dimension and pass the known-chest validator. A static set remembers which
 * waypoint IDs earlier passes registered, so track registers only new IDs and removeStale untracks
 * those no longer wanted. Each ID is a name-based UUID of world, dimension and coordinates, so one
 * chest keeps one ID from pass to pass.
 */
package dev.nick.invsearch.storage;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.core.Vec3i;
import net.minecraft.world.waypoints.TrackedWaypoint;
import net.minecraft.world.waypoints.Waypoint;
import net.minecraft.world.waypoints.WaypointStyleAssets;

final class StorageLocatorBarWaypoints {
	/**
	 * Tint given to every icon built by waypointIcon.
	 */
	private static final int INVSEARCH_WAYPOINT_COLOR = 0xFFF38E78;
	private static final long SYNC_INTERVAL_MS = 250;
	/**
	 * IDs registered with the waypoint manager by earlier passes; removeStale replaces the whole
	 * set at the end of each pass that is not throttled.
	 */
	private static final Set<UUID> TRACKED_WAYPOINTS = new LinkedHashSet<>();
	/**
	 * Wall-clock time before which sync returns early; shared by all calls.
	 */
	private static long nextSyncMillis;

	private StorageLocatorBarWaypoints() {
	}

	static void sync(Minecraft client) {
		StorageRepository repository = StorageIndexerMod.repository();
		ClientWaypointManager waypoints = waypointManager(client);
		// The manager may be null here, for example after a disconnect. In that case clear only
		// forgets the remembered IDs without untracking them.
		if (client.player == null || client.level == null || repository == null || waypoints == null) {
			clear(waypoints);
			return;
		}

		if (!repository.locatorBarEnabled()) {
			clear(waypoints);
			return;
		}

		// The throttle runs after the enable checks, so turning the bar off clears waypoints at
		// once. Example: a pass at 1000 ms sets the next to 1250 ms, and a call at 1100 ms
		// returns.
		long now = System.currentTimeMillis();
		if (now < nextSyncMillis) {
			return;
		}
		nextSyncMillis = now + SYNC_INTERVAL_MS;

		StorageChestScanner.WorldScope world = StorageChestScanner.worldScope(client);
		if (world == null) {
			clear(waypoints);
			return;
		}

		String currentDimension = client.level.dimension().identifier().toString();
		Set<UUID> nextWaypoints = new LinkedHashSet<>();
		StorageRepository.LocatedChestTarget locatedChest = repository.activeLocatedChest();
		// A located chest takes priority over highlight matches. If it fails the checks, the empty
		// next set makes removeStale untrack everything.
		if (locatedChest != null) {
			// The located target carries no container type, so null is passed as the expected
			// type.
			if (locatedChest.world_key().equals(world.key()) && isTrackablePosition(
				client,
				repository,
				locatedChest.world_key(),
				locatedChest.dimension(),
				locatedChest.x(),
				locatedChest.y(),
				locatedChest.z(),
				null,
				currentDimension
			)) {
				track(waypoints, nextWaypoints, waypointTarget(
					world.key(),
					locatedChest.dimension(),
					locatedChest.x(),
					locatedChest.y(),
					locatedChest.z()
				));
			}
			removeStale(waypoints, nextWaypoints);
			return;
		}

		StorageHighlightCache.MatchSet matches = StorageHighlightCache.matches(repository, world.key());
		for (StorageRepository.ChestRecord chest : matches.all()) {
			if (!isTrackableChest(client, repository, chest, currentDimension)) {
				continue;
			}
			track(waypoints, nextWaypoints, waypointTarget(
				chest.world_key,
				chest.dimension,
				chest.x,
				chest.y,
				chest.z
			));
		}

		removeStale(waypoints, nextWaypoints);
	}

	private static ClientWaypointManager waypointManager(Minecraft client) {
		ClientPacketListener connection = client.getConnection();
		return connection == null ? null : connection.getWaypointManager();
	}

	private static void track(
		ClientWaypointManager waypoints,
		Set<UUID> nextWaypoints,
		LocatorWaypointTarget target
	) {
		// The ID is added to the next set even when already tracked, so removeStale keeps it; only
		// new IDs reach trackWaypoint.
		UUID waypointId = target.uuid();
		nextWaypoints.add(waypointId);
		if (TRACKED_WAYPOINTS.contains(waypointId)) {
			return;
		}

		waypoints.trackWaypoint(TrackedWaypoint.setPosition(
			waypointId,
			waypointIcon(),
			new Vec3i(target.x(), target.y(), target.z())
		));
	}

	/**
	 * Untracks each previously tracked ID absent from the next set, then the next set becomes the
	 * tracked set.
	 */
	private static void removeStale(ClientWaypointManager waypoints, Set<UUID> nextWaypoints) {
		if (waypoints != null) {
			for (UUID waypointId : TRACKED_WAYPOINTS) {
				if (!nextWaypoints.contains(waypointId)) {
					waypoints.untrackWaypoint(TrackedWaypoint.empty(waypointId));
				}
			}
		}

		TRACKED_WAYPOINTS.clear();
		TRACKED_WAYPOINTS.addAll(nextWaypoints);
	}

	private static void clear(ClientWaypointManager waypoints) {
		removeStale(waypoints, Set.of());
	}

	private static boolean isTrackableChest(
		Minecraft client,
		StorageRepository repository,
		StorageRepository.ChestRecord chest,
		String currentDimension
	) {
		return isTrackablePosition(
			client,
			repository,
			chest.world_key,
			chest.dimension,
			chest.x,
			chest.y,
			chest.z,
			chest.container_type,
			currentDimension
		);
	}

	private static boolean isTrackablePosition(
		Minecraft client,
		StorageRepository repository,
		String worldKey,
		String dimension,
		int x,
		int y,
		int z,
		String expectedContainerType,
		String currentDimension
	) {
		// Positions in other dimensions and in dimensions prefixed "invsearch:" are rejected
		// before the validator is consulted; its boolean decides the rest.
		return dimension != null
			&& dimension.equals(currentDimension)
			&& !dimension.startsWith("invsearch:")
			&& StorageKnownChestValidator.keepOrRemove(
				client,
				repository,
				worldKey,
				dimension,
				x,
				y,
				z,
				expectedContainerType
			);
	}

	private static Waypoint.Icon waypointIcon() {
		Waypoint.Icon icon = new Waypoint.Icon();
		icon.style = WaypointStyleAssets.BOWTIE;
		icon.color = Optional.of(INVSEARCH_WAYPOINT_COLOR);
		return icon;
	}

	private static LocatorWaypointTarget waypointTarget(
		String worldKey,
		String dimension,
		int x,
		int y,
		int z
	) {
		return new LocatorWaypointTarget(worldKey, dimension, x, y, z);
	}

	private record LocatorWaypointTarget(String worldKey, String dimension, int x, int y, int z) {
		/**
		 * Version-3 UUID of "invsearch|world|dimension|x|y|z". A chest at 10, 64, -3 gets the same
		 * ID every pass, while the same coordinates in another dimension get a different one.
		 */
		UUID uuid() {
			return UUID.nameUUIDFromBytes(("invsearch|" + worldKey + "|" + dimension + "|" + x + "|" + y + "|" + z)
				.getBytes(StandardCharsets.UTF_8));
		}
	}
}
