// Stand-in (stubs/) for the game's container block entities (chest, barrel, shulker box): N stacks and the menu they open.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    private final SimpleContainer items;

    public BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        items = new SimpleContainer(size);
    }

    @Override
    public int getContainerSize() {
        return items.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.getItem(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.setItem(slot, stack);
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The game picks the menu in each container subclass; this stub picks it by the block's
        // type.
        if (getBlockState().getBlock() instanceof ShulkerBoxBlock) {
            return new ShulkerBoxMenu(containerId, inventory, this);
        }
        return new ChestMenu(containerId, inventory, this, getContainerSize() / 9);
    }

    @Override
    public Component getDisplayName() {
        // No custom name is kept, so the title always comes from the block's id, where the game
        // prefers a set custom name.
        return Component.literal(BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock()).readableName());
    }
}
