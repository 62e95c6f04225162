/*
 * Memoizes the chests to highlight for the active search. Every input the result could depend on
 * (repository instance, data revision, world, query, variant, item ids, loose-variant flag,
 * maximum distance and player position) is gathered into a CacheKey. When that key equals the
 * previous one, the stored MatchSet is returned; otherwise the repository is queried again. Only
 * one entry is kept; it is static and guarded by the synchronized matches method.
 */
package dev.nick.invsearch.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StorageHighlightCache {
    /**
     * Starts as null, so the first call never equals it and always computes.
     */
    private static CacheKey cachedKey;
    private static MatchSet cachedMatches = MatchSet.EMPTY;

    private StorageHighlightCache() {
    }

    static synchronized MatchSet matches(StorageRepository repository, String worldKey) {
        CacheKey key = CacheKey.from(repository, worldKey);
        if (key.equals(cachedKey)) {
            return cachedMatches;
        }
        cachedKey = key;
        cachedMatches = findMatches(repository, worldKey, key);
        return cachedMatches;
    }

    /**
     * With a variant set, it collects exact variant matches and, in loose mode, family matches as
     * related. Without one, it merges the query matches and the item-id matches into exact. Keying
     * by location means a chest found by both searches appears once, at its first-seen position in
     * the LinkedHashMap order.
     */
    private static MatchSet findMatches(StorageRepository repository, String worldKey, CacheKey key) {
        Map<String, StorageRepository.ChestRecord> exact = new LinkedHashMap<>();
        Map<String, StorageRepository.ChestRecord> related = new LinkedHashMap<>();
        if (key.variant() != null) {
            addAll(exact, repository.chestsMatchingItemVariant(worldKey, key.variant()));
            if (key.looseVariantHighlights()) {
                addAll(related, repository.chestsMatchingItemVariantFamily(worldKey, key.variant()));
                // Drops exact locations from related, so that no chest appears in both lists.
                exact.keySet().forEach(related::remove);
            }
        } else {
            if (!key.query().isBlank()) {
                addAll(exact, repository.chestsMatchingItemQuery(worldKey, key.query()));
            }
            if (!key.itemIds().isEmpty()) {
                addAll(exact, repository.chestsMatchingItemIds(worldKey, Set.copyOf(key.itemIds())));
            }
        }
        return new MatchSet(List.copyOf(exact.values()), List.copyOf(related.values()));
    }

    private static void addAll(
            Map<String, StorageRepository.ChestRecord> target,
            List<StorageRepository.ChestRecord> chests
    ) {
        for (StorageRepository.ChestRecord chest : chests) {
            target.put(locationKey(chest), chest);
        }
    }

    /**
     * Location identity used for deduplication; two records for the same spot in the same world
     * and dimension collapse into one.
     */
    private static String locationKey(StorageRepository.ChestRecord chest) {
        return chest.world_key + "|" + chest.dimension + "|" + chest.x + "|" + chest.y + "|" + chest.z;
    }

    record MatchSet(
            List<StorageRepository.ChestRecord> exact,
            List<StorageRepository.ChestRecord> related
    ) {
        private static final MatchSet EMPTY = new MatchSet(List.of(), List.of());

        /**
         * Exact matches come first, then related ones. When related is empty, the exact list
         * itself is returned without copying.
         */
        List<StorageRepository.ChestRecord> all() {
            if (related.isEmpty()) {
                return exact;
            }
            List<StorageRepository.ChestRecord> all = new ArrayList<>(exact.size() + related.size());
            all.addAll(exact);
            all.addAll(related);
            return List.copyOf(all);
        }
    }

    private record CacheKey(
            StorageRepository repository,
            long dataRevision,
            String worldKey,
            String query,
            StorageRepository.HighlightVariant variant,
            List<String> itemIds,
            boolean looseVariantHighlights,
            int maxDistanceBlocks,
            PlayerPositionKey playerPosition
    ) {
        static CacheKey from(StorageRepository repository, String worldKey) {
            // Sorting makes the same ids in a different order produce equal keys, so the cache is
            // not invalidated needlessly.
            List<String> itemIds = repository.activeHighlightItemIds().stream().sorted().toList();
            return new CacheKey(
                    repository,
                    repository.dataRevision(),
                    worldKey == null ? "" : worldKey,
                    repository.activeHighlightQuery(),
                    repository.activeHighlightVariant(),
                    itemIds,
                    repository.looseVariantHighlightsEnabled(),
                    repository.activeHighlightMaxDistanceBlocks(),
                    PlayerPositionKey.from(repository.currentPlayerPosition())
            );
        }
    }

    private record PlayerPositionKey(
            String worldKey,
            String dimension,
            double x,
            double y,
            double z
    ) {
        /**
         * Passes null through for an unknown position. Coordinates are compared exactly in the
         * record's equals, so any movement at all produces a new key and a fresh query.
         */
        static PlayerPositionKey from(StorageRepository.PlayerPositionRecord position) {
            if (position == null) {
                return null;
            }
            return new PlayerPositionKey(position.world_key, position.dimension, position.x, position.y, position.z);
        }
    }
}
