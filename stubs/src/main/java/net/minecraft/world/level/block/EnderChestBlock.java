// Stand-in (stubs/) for the game's EnderChestBlock: opens the player's own ender chest items.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class EnderChestBlock extends Block {
    public EnderChestBlock(Identifier id) {
        super(id);
    }

    @Override
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        // The title is a fixed literal here, where the game uses the translatable
        // container.enderchest key.
        return new SimpleMenuProvider((containerId, inventory, player) -> new ChestMenu(containerId, inventory, player.getEnderChestInventory(), 3),
                Component.literal("Ender Chest"));
    }
}
