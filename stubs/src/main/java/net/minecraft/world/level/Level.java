// Stand-in (stubs/) for the game's Level: block states and block entities by position, loaded chunks and the dimension.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("minecraft:overworld");

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    /** Stand-in: the dimension key for an id such as "minecraft:the_nether". */
    public static ResourceKey<Level> dimensionKey(String id) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** Every chunk is loaded. */
    public boolean isLoaded(BlockPos pos) {
        // Always true here; the game's checks whether the chunk at the position is loaded.
        return true;
    }

    public synchronized BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Block.stateOf("minecraft:air");
    }

    public synchronized BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Places a state; a new block gets the block entity its block makes, the same block keeps its entity. */
    public synchronized boolean setBlock(BlockPos pos, BlockState state) {
        BlockState old = blocks.get(pos);
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        BlockEntity entity = blockEntities.get(pos);
        if (old == null || old.getBlock() != state.getBlock() || entity == null) {
            blockEntities.remove(pos);
            BlockEntity made = state.getBlock().newBlockEntity(pos, state);
            if (made != null) {
                blockEntities.put(pos, made);
            }
        } else {
            entity.setBlockState(state);
        }
        return true;
    }

    /** Puts a block entity at its position (for blocks whose entity another stand-in makes). */
    public synchronized void setBlockEntity(BlockEntity entity) {
        blockEntities.put(entity.getBlockPos(), entity);
    }
}
