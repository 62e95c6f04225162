/*
 * Checks a remembered container against the loaded world and deletes its record when the block is
 * gone, has changed type, or a recorded observed block no longer matches. It returns false only
 * after such a removal. Any case it cannot judge keeps the record and returns true: no player or
 * level, another world or dimension, an unloaded position, or a dimension starting with
 * invsearch:.
 */
package dev.nick.invsearch.storage;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

final class StorageKnownChestValidator {
    private StorageKnownChestValidator() {
    }

    static boolean keepOrRemove(Minecraft minecraft, StorageRepository repository, String worldKey,
                                String dimension, int x, int y, int z, String expectedContainerType) {
        // Passes no observed blocks, so only the container block itself is checked.
        return keepOrRemove(minecraft, repository, worldKey, dimension, x, y, z, expectedContainerType, List.of());
    }

    static boolean keepOrRemove(Minecraft minecraft, StorageRepository repository, StorageRepository.ChestRecord chest) {
        return keepOrRemove(minecraft, repository, chest.world_key, chest.dimension, chest.x, chest.y, chest.z, chest.container_type, chest.observed_blocks);
    }

    static boolean keepOrRemove(Minecraft minecraft, StorageRepository repository, String worldKey,
                                String dimension, int x, int y, int z, String expectedContainerType,
                                List<StorageRepository.ObservedBlockRecord> observedBlocks) {
        if (minecraft.player == null || minecraft.level == null || repository == null) {
            return true;
        }
        if (dimension == null) {
            return true;
        }
        if (dimension.startsWith("invsearch:")) {
            return true;
        }

        StorageChestScanner.WorldScope activeWorld = StorageChestScanner.worldScope(minecraft);
        if (activeWorld == null) {
            return true;
        }
        String activeDimension = minecraft.level.dimension().identifier().toString();
        // Records from another world key or dimension cannot be inspected from the current level,
        // so they are kept.
        if (!Objects.equals(worldKey, activeWorld.key()) || !Objects.equals(dimension, activeDimension)) {
            return true;
        }

        BlockPos pos = new BlockPos(x, y, z);
        if (!minecraft.level.isLoaded(pos)) {
            return true;
        }

        String blockId = StorageContainerTargets.blockId(minecraft, pos);
        boolean missing = "minecraft:air".equals(blockId)
                || "minecraft:cave_air".equals(blockId)
                || "minecraft:void_air".equals(blockId);
        // A null or blank expected type accepts any block that is not air.
        boolean typeMatches = expectedContainerType == null
                || expectedContainerType.isBlank()
                || Objects.equals(blockId, expectedContainerType);
        if (missing || !typeMatches) {
            repository.removeChest(worldKey, dimension, x, y, z);
            return false;
        }

        if (observedBlocks == null) {
            return true;
        }
        // Observations without a block id or in unloaded chunks are skipped; the first loaded one
        // that no longer matches removes the chest.
        for (StorageRepository.ObservedBlockRecord observed : observedBlocks) {
            if (observed == null || observed.block_id == null || observed.block_id.isBlank()) {
                continue;
            }
            BlockPos observedPos = new BlockPos(observed.x, observed.y, observed.z);
            if (!minecraft.level.isLoaded(observedPos)) {
                continue;
            }
            if (!StorageContainerTargets.observationMatches(minecraft, observed)) {
                repository.removeChest(worldKey, dimension, x, y, z);
                return false;
            }
        }
        return true;
    }
}
