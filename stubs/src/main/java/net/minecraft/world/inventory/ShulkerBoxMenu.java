// Stand-in (stubs/) for the game's ShulkerBoxMenu: 27 slots that refuse shulker boxes, then main 27 and hotbar 9.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ShulkerBoxBlock;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    /**
     * This skips the container size check and the startOpen call that the game's ShulkerBoxMenu
     * constructor makes.
     */
    public ShulkerBoxMenu(int containerId, Inventory inventory, Container container) {
        super(containerId);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(container, row * 9 + column, 8 + column * 18, 18 + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return !(stack.getItem() instanceof BlockItem item && item.getBlock() instanceof ShulkerBoxBlock);
                    }
                });
            }
        }
        addStandardInventorySlots(inventory, 8, 84);
    }
}
