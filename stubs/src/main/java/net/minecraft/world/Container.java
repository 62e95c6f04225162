// Stand-in (stubs/) for the game's Container: a fixed number of item stacks.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** Whether the stack may go into this slot; shulker boxes refuse shulker boxes. */
    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }
}
