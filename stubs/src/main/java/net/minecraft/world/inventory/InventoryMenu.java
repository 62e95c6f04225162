// Stand-in (stubs/) for the game's InventoryMenu: the player's own menu (result 0, 2x2 grid 1-4, armour 5-8, main 9-35, hotbar 36-44, offhand 45).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractCraftingMenu {
    public InventoryMenu(Inventory inventory) {
        super(0, 2, 2);
        addResultSlot(154, 28);
        addCraftingGridSlots(98, 18);
        for (int piece = 0; piece < 4; piece++) {
            // These armour slots take any item, while the game's only accept what fits each
            // equipment slot.
            addSlot(new Slot(inventory, 39 - piece, 8, 8 + piece * 18) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }
}
