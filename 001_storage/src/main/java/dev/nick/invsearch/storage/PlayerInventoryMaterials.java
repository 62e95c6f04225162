/*
 * Tallies item counts for the local player, keyed by lowercase registry id. Menu slots that map
 * onto the player's inventory are counted first and their indices remembered. The remaining
 * inventory slots are counted next, then the stack carried on the cursor. Every stack goes through
 * addStack, which also descends into shulker-box contents, multiplied by the outer stack size.
 * Each call builds a fresh HashMap, and no state is kept between calls.
 */
package dev.nick.invsearch.storage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/**
 * Counts items in the player's inventory, the carried stack and the contents of held shulker boxes.
 */
final class PlayerInventoryMaterials {
    private PlayerInventoryMaterials() {
    }

    /**
     * Returns an empty map when there is no client or player. The open menu is counted before the
     * inventory loop, and the slot set it returns stops the same inventory index from being
     * counted twice.
     */
    static Map<String, Integer> counts(Minecraft minecraft) {
        Map<String, Integer> counts = new HashMap<>();
        if (minecraft == null || minecraft.player == null) return counts;
        Inventory inventory = minecraft.player.getInventory();
        Set<Integer> countedSlots = addOpenMenuInventoryStacks(counts, minecraft.player.containerMenu, inventory);
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (countedSlots.contains(slot)) continue;
            addStack(counts, inventory.getItem(slot), 1);
        }
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        if (menu != null) {
            // The cursor stack sits in no slot, so an item held mid-move is counted only here.
            addStack(counts, menu.getCarried(), 1);
        }
        return counts;
    }

    /**
     * The counts above with complete always true (backpack contents are not counted here) and
     * available true when there is a player.
     */
    static Snapshot snapshot(Minecraft minecraft) {
        // available is computed apart from counts, so a missing player gives an empty map with
        // available false.
        return new Snapshot(counts(minecraft), true, minecraft != null && minecraft.player != null);
    }

    /**
     * The counts above, which never include backpack contents.
     */
    static Map<String, Integer> countsWithoutBackpacks(Minecraft minecraft) {
        return counts(minecraft);
    }

    record Snapshot(Map<String, Integer> counts, boolean complete, boolean available) {
    }

    /**
     * Only slots whose container is this exact Inventory instance (reference comparison) are
     * counted, so chest slots in the same menu are skipped. Out-of-range indices are ignored, and
     * HashSet.add returning false skips a second menu slot that maps to an index already counted.
     */
    private static Set<Integer> addOpenMenuInventoryStacks(
            Map<String, Integer> counts,
            AbstractContainerMenu menu,
            Inventory inventory) {
        Set<Integer> countedSlots = new HashSet<>();
        if (menu == null || inventory == null) return countedSlots;
        for (Slot slot : menu.slots) {
            if (slot.container != inventory) continue;
            int inventorySlot = slot.getContainerSlot();
            if (inventorySlot < 0 || inventorySlot >= inventory.getContainerSize()) continue;
            if (countedSlots.add(inventorySlot)) {
                addStack(counts, slot.getItem(), 1);
            }
        }
        return countedSlots;
    }

    private static void addStack(Map<String, Integer> counts, ItemStack stack, int multiplier) {
        if (stack == null || stack.isEmpty()) return;
        // Math.max turns a zero or negative multiplier into 1. Example: 3 shulker boxes each
        // holding 64 stone add 3 to the box id, then each nested stack is added with multiplier 3,
        // giving 192 stone.
        int count = stack.getCount() * Math.max(1, multiplier);
        counts.merge(itemId(stack), count, Integer::sum);
        addNestedShulkerStacks(counts, stack, count);
    }

    /**
     * Returns early unless the item is a shulker box block item with a CONTAINER component. The
     * box total is passed down as the multiplier, so a box inside a box multiplies through both
     * levels.
     */
    private static void addNestedShulkerStacks(Map<String, Integer> counts, ItemStack stack, int parentCount) {
        if (!(stack.getItem() instanceof BlockItem blockItem)) return;
        if (!(blockItem.getBlock() instanceof ShulkerBoxBlock)) return;
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents == null) return;
        // A shulker box holds 27 stacks.
        NonNullList<ItemStack> nestedStacks = NonNullList.withSize(27, ItemStack.EMPTY);
        // Entries that copyInto leaves unfilled stay EMPTY and are skipped by the isEmpty check in
        // addStack.
        contents.copyInto(nestedStacks);
        for (ItemStack nestedStack : nestedStacks) {
            addStack(counts, nestedStack, parentCount);
        }
    }

    private static String itemId(ItemStack stack) {
        // Locale.ROOT keeps the lowercase keys the same whatever the user's locale is.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase(Locale.ROOT);
    }
}
