// Stand-in (stubs/) for the backpack mod's menu: the backpack's storage slots, then the 36 player slots.
package net.p3pp3rf1y.sophisticatedbackpacks.common.gui;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public class BackpackContainer extends AbstractContainerMenu {
    private final int storageSlots;

    /** storage: the backpack's contents, shown in rows of 9 from (8, 18); the player's slots follow below. */
    public BackpackContainer(int containerId, Inventory inventory, Container storage) {
        super(containerId);
        storageSlots = storage.getContainerSize();
        for (int slot = 0; slot < storageSlots; slot++) {
            addSlot(new Slot(storage, slot, 8 + slot % 9 * 18, 18 + slot / 9 * 18));
        }
        addStandardInventorySlots(inventory, 8, getRows() * 18 + 32);
    }

    /** Rows of storage slots. */
    public int getRows() {
        return (storageSlots + 8) / 9;
    }

    public int getNumberOfStorageInventorySlots() {
        return storageSlots;
    }
}
