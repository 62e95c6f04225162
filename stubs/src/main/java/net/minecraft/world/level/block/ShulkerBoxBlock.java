// Stand-in (stubs/) for the game's ShulkerBoxBlock (any colour): a 27-slot container block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(Identifier id) {
        super(id);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Gives a plain container entity, not the game's ShulkerBoxBlockEntity.
        return new BaseContainerBlockEntity(pos, state, 27);
    }
}
