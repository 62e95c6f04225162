/*
 * Resolves blocks in the client's world into storage targets: whether a block counts as a storage
 * container, its registry id, one canonical position shared by both halves of a double chest, and
 * per-block observation records (id, chest type, facing). The observation records can be written
 * to JSON and later checked against the world again. isLoadedStorageContainer,
 * isStorageContainerOrUnloaded, observedBlocks and canonicalPosition first check for a null level
 * or an unloaded position. blockId(Minecraft, BlockPos) and observationMatches read client.level
 * without that check, so callers must already know the level is present and loaded.
 */
package dev.nick.invsearch.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

final class StorageContainerTargets {
    /**
     * Compared against the registry id so that air is rejected before any other container test.
     */
    private static final String AIR_BLOCK_ID = "minecraft:air";

    private StorageContainerTargets() {
    }

    /**
     * True only when a level exists, the position is loaded, and the block passes
     * isStorageContainer.
     */
    static boolean isLoadedStorageContainer(Minecraft client, BlockPos pos) {
        return client.level != null
                && client.level.isLoaded(pos)
                && isStorageContainer(client, pos, client.level.getBlockState(pos));
    }

    /**
     * Treats uncertainty the opposite way: with no level or an unloaded position the answer is
     * true, so a caller keeps a target it cannot check right now.
     */
    static boolean isStorageContainerOrUnloaded(Minecraft client, BlockPos pos) {
        if (client.level == null || !client.level.isLoaded(pos)) {
            return true;
        }

        return isStorageContainer(client, pos, client.level.getBlockState(pos));
    }

    /**
     * Reads client.level directly, so a null level throws here.
     */
    static String blockId(Minecraft client, BlockPos pos) {
        return blockId(client.level.getBlockState(pos));
    }

    /**
     * Returns one record for a non-chest block or a single chest, and two records for a consistent
     * double chest. It returns an empty list when the position or the partner half is unloaded, or
     * when the partner does not pair up.
     */
    static List<StorageRepository.ObservedBlockRecord> observedBlocks(Minecraft client, BlockPos pos) {
        if (client.level == null || !client.level.isLoaded(pos)) {
            return List.of();
        }

        List<StorageRepository.ObservedBlockRecord> blocks = new ArrayList<>();
        BlockState state = client.level.getBlockState(pos);
        blocks.add(observedBlock(pos, state));
        // The TYPE property is read only after the instanceof check, because other blocks do not
        // have it.
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
            return blocks;
        }

        BlockPos connectedPos = ChestBlock.getConnectedBlockPos(pos, state);
        // An unloaded partner cannot be verified, so nothing is returned rather than half of a
        // pair.
        if (!client.level.isLoaded(connectedPos)) {
            return List.of();
        }
        BlockState connectedState = client.level.getBlockState(connectedPos);
        // The partner must be a chest with the same block id, it must be a half rather than
        // SINGLE, it must be the opposite half, and it must share the same FACING; otherwise the
        // pair is rejected as a whole.
        if (!(connectedState.getBlock() instanceof ChestBlock)
                || !blockId(state).equals(blockId(connectedState))
                || connectedState.getValue(ChestBlock.TYPE) == ChestType.SINGLE
                || connectedState.getValue(ChestBlock.TYPE) == state.getValue(ChestBlock.TYPE)
                || connectedState.getValue(ChestBlock.FACING) != state.getValue(ChestBlock.FACING)) {
            return List.of();
        }

        blocks.add(observedBlock(connectedPos, connectedState));
        return blocks;
    }

    /**
     * Rebuilds id, type and facing from the current state at the recorded coordinates, and lets
     * StorageContainerObservation.matches compare them with the stored record.
     */
    static boolean observationMatches(
            Minecraft client,
            StorageRepository.ObservedBlockRecord observation
    ) {
        BlockPos pos = new BlockPos(observation.x, observation.y, observation.z);
        BlockState state = client.level.getBlockState(pos);
        return StorageContainerObservation.matches(
                observation,
                blockId(state),
                chestType(state),
                chestFacing(state)
        );
    }

    /**
     * Writes one object per record with keys x, y, z and blockId; chestType and chestFacing are
     * added only when they are non-null, that is, only for chest blocks.
     */
    static JsonArray observationJson(List<StorageRepository.ObservedBlockRecord> observations) {
        JsonArray blocks = new JsonArray();
        for (StorageRepository.ObservedBlockRecord observation : observations) {
            JsonObject block = new JsonObject();
            block.addProperty("x", observation.x);
            block.addProperty("y", observation.y);
            block.addProperty("z", observation.z);
            block.addProperty("blockId", observation.block_id);
            if (observation.chest_type != null) {
                block.addProperty("chestType", observation.chest_type);
            }
            if (observation.chest_facing != null) {
                block.addProperty("chestFacing", observation.chest_facing);
            }
            blocks.add(block);
        }
        return blocks;
    }

    private static StorageRepository.ObservedBlockRecord observedBlock(BlockPos pos, BlockState state) {
        StorageRepository.ObservedBlockRecord observation = new StorageRepository.ObservedBlockRecord();
        observation.x = pos.getX();
        observation.y = pos.getY();
        observation.z = pos.getZ();
        observation.block_id = blockId(state);
        observation.chest_type = chestType(state);
        observation.chest_facing = chestFacing(state);
        return observation;
    }

    /**
     * Null for non-chest blocks, otherwise the serialized name of the TYPE property, which
     * observedBlocks stores as chest_type.
     */
    private static String chestType(BlockState state) {
        return state.getBlock() instanceof ChestBlock
                ? state.getValue(ChestBlock.TYPE).getSerializedName()
                : null;
    }

    private static String chestFacing(BlockState state) {
        return state.getBlock() instanceof ChestBlock
                ? state.getValue(ChestBlock.FACING).getName()
                : null;
    }

    /**
     * Both halves of a double chest map to whichever half has the smaller coordinates, compared by
     * X, then Y, then Z. Example: halves at (10,64,5) and (11,64,5). Starting from the first half,
     * the X comparison gives -1, so it returns itself. Starting from the second, the comparison
     * gives 1, so it returns the connected half (10,64,5).
     */
    static BlockPos canonicalPosition(Minecraft client, BlockPos pos) {
        if (client.level == null || !client.level.isLoaded(pos)) {
            return pos;
        }

        BlockState state = client.level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
            return pos;
        }

        BlockPos connected = ChestBlock.getConnectedBlockPos(pos, state);
        int comparison = Integer.compare(pos.getX(), connected.getX());
        if (comparison == 0) {
            comparison = Integer.compare(pos.getY(), connected.getY());
        }
        if (comparison == 0) {
            comparison = Integer.compare(pos.getZ(), connected.getZ());
        }
        // The two positions differ, so a zero comparison cannot occur; the <= only makes the
        // choice total.
        return comparison <= 0 ? pos : connected;
    }

    /**
     * Ender chests and the stock ticker id qualify by type or id alone. Any other block qualifies
     * only through a block entity that is a MenuProvider.
     */
    private static boolean isStorageContainer(Minecraft client, BlockPos pos, BlockState state) {
        if (AIR_BLOCK_ID.equals(blockId(state))) {
            return false;
        }

        return state.getBlock() instanceof EnderChestBlock
                || "create:stock_ticker".equals(blockId(state))
                || client.level.getBlockEntity(pos) instanceof MenuProvider;
    }

    /**
     * Namespaced registry key of the block, such as minecraft:chest, used both in comparisons and
     * in the stored records.
     */
    private static String blockId(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }
}
