/*
 * Decides whether a stored block observation matches the block seen now. The block id must be
 * equal, while a null or blank stored chest type or facing counts as unknown and matches any
 * value.
 */
package dev.nick.invsearch.storage;

import java.util.Objects;

final class StorageContainerObservation {
    private StorageContainerObservation() {
    }

    /**
     * A null observation never matches, and Objects.equals lets a null blockId match only a null
     * stored id.
     */
    static boolean matches(
            StorageRepository.ObservedBlockRecord observation,
            String blockId,
            String chestType,
            String chestFacing
    ) {
        return observation != null
                && Objects.equals(observation.block_id, blockId)
                && (unknown(observation.chest_type) || Objects.equals(observation.chest_type, chestType))
                && (unknown(observation.chest_facing) || Objects.equals(observation.chest_facing, chestFacing));
    }

    private static boolean unknown(String value) {
        return value == null || value.isBlank();
    }
}
