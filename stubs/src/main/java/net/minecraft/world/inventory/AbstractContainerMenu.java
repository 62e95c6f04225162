// Stand-in (stubs/) for the game's AbstractContainerMenu: slots, the carried stack and clicks that really move items.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The 27 main inventory slots in 3 rows from (left, top), then the hotbar 58 px lower. */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + row * 9 + column, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, left + column * 18, top + 58));
        }
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    /** A menu button (the stonecutter's recipe list); false when the menu has none. */
    public boolean clickMenuButton(Player player, int buttonId) {
        return false;
    }

    /**
     * A click on slot slotId (-999: outside the panel). PICKUP: button 0 takes / puts / swaps the whole stack, button 1 half /
     * one; QUICK_MOVE: the stack to the other part of the menu (a result: craft after craft); SWAP: with hotbar slot button (40: offhand); THROW: one
     * (button 0) or all (button 1) dropped. Other kinds do nothing here.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId == -999) {
            // Outside the panel the game drops the cursor items into the world; here they just
            // vanish, all of them for button 0 and one for button 1.
            if (input == ContainerInput.PICKUP) {
                setCarried(withCount(carried, button == 0 ? 0 : carried.getCount() - 1));
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        switch (input) {
            case PICKUP -> pickup(slot, button, player);
            case QUICK_MOVE -> {
                // As in the game, a result slot is crafted again while it still shows the same item.
                ItemStack moved = quickMoveStack(player, slotId);
                while (slot instanceof ResultSlot && !moved.isEmpty() && ItemStack.isSameItemSameComponents(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            }
            case SWAP -> swap(slot, button, player);
            case THROW -> {
                // Thrown items vanish here instead of dropping into the world, and a result slot
                // cannot be thrown from, which the game allows.
                ItemStack stack = slot.getItem();
                if (carried.isEmpty() && !stack.isEmpty() && slot.mayPickup(player) && !(slot instanceof ResultSlot)) {
                    slot.set(withCount(stack, button == 0 ? stack.getCount() - 1 : 0));
                }
            }
            default -> {
            }
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack stack = slot.getItem();
        if (slot instanceof ResultSlot) {
            // A result is taken whole, onto an empty cursor or onto the same item if it fits.
            if (stack.isEmpty()) {
                return;
            }
            if (carried.isEmpty()) {
                setCarried(stack);
            } else if (ItemStack.isSameItemSameComponents(carried, stack) && carried.getCount() + stack.getCount() <= carried.getMaxStackSize()) {
                setCarried(carried.copyWithCount(carried.getCount() + stack.getCount()));
            } else {
                return;
            }
            slot.onTake(player, stack);
            return;
        }
        if (carried.isEmpty()) {
            if (!stack.isEmpty() && slot.mayPickup(player)) {
                int taken = button == 0 ? stack.getCount() : (stack.getCount() + 1) / 2;
                setCarried(stack.copyWithCount(taken));
                slot.set(withCount(stack, stack.getCount() - taken));
            }
        } else if (stack.isEmpty() || ItemStack.isSameItemSameComponents(stack, carried)) {
            if (!slot.mayPlace(carried)) {
                return;
            }
            int room = slot.getMaxStackSize(carried) - stack.getCount();
            int put = Math.min(button == 0 ? carried.getCount() : 1, room);
            if (put > 0) {
                slot.set(carried.copyWithCount(stack.getCount() + put));
                setCarried(withCount(carried, carried.getCount() - put));
            }
        } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            slot.set(carried);
            setCarried(stack);
        }
    }

    private void swap(Slot slot, int button, Player player) {
        Inventory inventory = player.getInventory();
        if (button != Inventory.SLOT_OFFHAND && (button < 0 || button > 8)) {
            return;
        }
        ItemStack held = inventory.getItem(button);
        ItemStack stack = slot.getItem();
        if (slot instanceof ResultSlot) {
            if (held.isEmpty() && !stack.isEmpty()) {
                inventory.setItem(button, stack);
                slot.onTake(player, stack);
            }
            return;
        }
        if (!held.isEmpty() && !slot.mayPlace(held) || !stack.isEmpty() && !slot.mayPickup(player)) {
            return;
        }
        slot.set(held);
        inventory.setItem(button, stack);
    }

    /** Shift-click: moves the slot's stack (a result slot: one craft, only if it fits whole); returns the stack moved or EMPTY. */
    public ItemStack quickMoveStack(Player player, int index) {
        // The game's base menu leaves this abstract for each menu to define; here one rule,
        // through quickMoveTargets, serves every menu.
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        List<Slot> targets = quickMoveTargets(slot);
        if (slot instanceof ResultSlot) {
            if (!moveToSlots(stack, targets, true).isEmpty()) {
                return ItemStack.EMPTY;
            }
            moveToSlots(stack, targets, false);
            slot.onTake(player, stack);
            return stack;
        }
        ItemStack rest = moveToSlots(stack, targets, false);
        slot.set(rest);
        return rest.getCount() == stack.getCount() ? ItemStack.EMPTY : stack;
    }

    /** Where a shift-click sends a slot's stack: player main/hotbar slots to the other slots of the menu and back. */
    protected List<Slot> quickMoveTargets(Slot from) {
        if (isPlayerSlot(from, true, true)) {
            return slots.stream().filter(slot -> !(slot.container instanceof Inventory) && !(slot instanceof ResultSlot)).toList();
        }
        return playerSlots(true, true);
    }

    protected static boolean isPlayerSlot(Slot slot, boolean main, boolean hotbar) {
        int index = slot.getContainerSlot();
        return slot.container instanceof Inventory && (main && index >= 9 && index < Inventory.INVENTORY_SIZE || hotbar && index >= 0 && index < 9);
    }

    /** The menu's player main (9-35) and/or hotbar (0-8) slots, in menu order. */
    protected List<Slot> playerSlots(boolean main, boolean hotbar) {
        return slots.stream().filter(slot -> isPlayerSlot(slot, main, hotbar)).toList();
    }

    /** Merges the stack into matching targets, then empty ones; returns what did not fit (simulate: changes nothing). */
    protected static ItemStack moveToSlots(ItemStack stack, List<Slot> targets, boolean simulate) {
        int left = stack.getCount();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (Slot target : targets) {
                ItemStack here = target.getItem();
                boolean fits = pass == 0 ? !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) : here.isEmpty();
                int moved = fits && target.mayPlace(stack) ? Math.min(left, target.getMaxStackSize(stack) - here.getCount()) : 0;
                if (moved > 0) {
                    if (!simulate) {
                        target.set(stack.copyWithCount(here.getCount() + moved));
                    }
                    left -= moved;
                    if (left == 0) {
                        break;
                    }
                }
            }
        }
        return withCount(stack, left);
    }

    protected static ItemStack withCount(ItemStack stack, int count) {
        return count <= 0 ? ItemStack.EMPTY : stack.copyWithCount(count);
    }

    /** The menu closes: the carried stack goes back into the inventory. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }
}
