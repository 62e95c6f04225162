// Stand-in (stubs/) for the game's player Inventory: 36 main slots (0-8 hotbar), armour 36-39, offhand 40.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    private final NonNullList<ItemStack> items = NonNullList.withSize(41, ItemStack.EMPTY);
    private int selected;

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        // Out-of-range slots are clamped to 0-8 here; the game throws for them.
        selected = Math.max(0, Math.min(8, slot));
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }

    /** Merges into matching main-slot stacks, then fills empty main slots; what does not fit is dropped (lost). */
    public void placeItemBackInInventory(ItemStack stack) {
        // Plain slot order here; the game first tries the selected slot and the offhand.
        int left = stack.getCount();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int slot = 0; slot < INVENTORY_SIZE && left > 0; slot++) {
                ItemStack here = items.get(slot);
                boolean fits = pass == 0 ? !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) : here.isEmpty();
                int moved = fits ? Math.min(left, stack.getMaxStackSize() - here.getCount()) : 0;
                if (moved > 0) {
                    items.set(slot, stack.copyWithCount(here.getCount() + moved));
                    left -= moved;
                }
            }
        }
    }
}
