/*
 * Runs each tick while a non-inventory container is open and auto pull is enabled, and moves
 * wanted items from at most one container slot per pull into the player's slots. It stores fresh
 * counts from PlayerInventoryMaterials on the repository, then fetches the active targets keyed by
 * item id. Container slots are scanned in index order until one pull succeeds. Static fields
 * throttle pulls to one per PULL_INTERVAL_MS, and they reset when the container changes or any
 * precondition fails. Moves are sent as simulated slot clicks through the client's gameMode.
 */
package dev.nick.invsearch.storage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Pulls wanted items from an open container into the player's inventory when StrutrAape is installed.
 */
final class StorageAutoPuller {
    /**
     * Minimum gap in milliseconds between successful pulls; 160 ms allows about six pulls a
     * second.
     */
    private static final long PULL_INTERVAL_MS = 160;

    /**
     * lastPullAt and lastContainerId carry state from one tick to the next.
     */
    private static long lastPullAt;
    private static int lastContainerId = -1;

    private StorageAutoPuller() {
    }

    static boolean supported() {
        return true;
    }

    static void tick(Minecraft minecraft) {
        StorageRepository repository = StorageIndexerMod.repository();
        if (minecraft == null || minecraft.player == null || minecraft.gameMode == null || repository == null) {
            reset();
            return;
        }
        if (!StorageIndexerMod.strutrAapeInstalled()) {
            reset();
            return;
        }
        if (!repository.autoPullHighlightedEnabled()) {
            reset();
            return;
        }

        AbstractContainerMenu menu = minecraft.player.containerMenu;
        if (menu == minecraft.player.inventoryMenu) {
            reset();
            return;
        }
        // Menu slots below this index are treated as container slots and those from it on as
        // player slots, here and in the helpers below.
        int containerSlots = StorageChestScanner.containerSlotCount(menu);
        if (containerSlots <= 0) {
            reset();
            return;
        }
        // A different container clears the throttle so its first pull can happen at once.
        if (menu.containerId != lastContainerId) {
            lastContainerId = menu.containerId;
            lastPullAt = 0;
        }

        long now = System.currentTimeMillis();
        // Example: last pull at 1000 ms and now 1100 gives 100 < 160, so the pull is skipped,
        // while at 1160 it proceeds. lastPullAt changes only after a successful pull, so an
        // attempt that moves nothing is retried on the next tick.
        if (now - lastPullAt < PULL_INTERVAL_MS) return;
        // Counts are stored on the repository on every throttled tick, before the targets are
        // read.
        repository.setCurrentPlayerInventoryCounts(PlayerInventoryMaterials.counts(minecraft));
        Map<String, Integer> targets = new HashMap<>(repository.activeAutoPullTargets());
        if (targets.isEmpty()) return;

        for (int slotIndex = 0; slotIndex < containerSlots && slotIndex < menu.slots.size(); slotIndex++) {
            ItemStack stack = menu.slots.get(slotIndex).getItem();
            if (stack.isEmpty()) continue;
            String itemId = itemId(stack);
            int wanted = targets.getOrDefault(itemId, 0);
            if (wanted <= 0) continue;
            // A copy is passed because the clicks inside change the live slot stack. The method
            // returns after the first success, so at most one slot is handled per pull.
            if (pullOnlyNeeded(minecraft, menu, containerSlots, slotIndex, stack.copy(), wanted)) {
                lastPullAt = now;
                return;
            }
        }
    }

    /**
     * If the wanted amount covers the whole source stack, a single QUICK_MOVE (shift-click) moves
     * it. Otherwise it needs an empty cursor and caps the amount at free inventory capacity,
     * shift-clicking if that still covers the stack. If not, it picks the stack up, right-clicks
     * one item at a time into player slots and left-clicks the rest back. Example: 64 in the
     * source, 10 wanted, capacity 200 → pick up 64, place 10, return 54. Returns true only if
     * something moved.
     */
    private static boolean pullOnlyNeeded(
            Minecraft minecraft,
            AbstractContainerMenu menu,
            int containerSlots,
            int sourceSlot,
            ItemStack sourceStack,
            int wanted) {
        if (wanted <= 0 || sourceStack.isEmpty()) return false;
        int amount = Math.min(wanted, sourceStack.getCount());
        if (amount >= sourceStack.getCount()) {
            minecraft.gameMode.handleContainerInput(menu.containerId, sourceSlot, 0, ContainerInput.QUICK_MOVE, minecraft.player);
            return true;
        }
        // Picking up the source needs an empty cursor, so the partial move is not tried while
        // something is already carried.
        if (!menu.getCarried().isEmpty()) return false;
        int capacity = inventoryCapacity(menu, containerSlots, sourceStack);
        if (capacity <= 0) return false;
        amount = Math.min(amount, capacity);
        if (amount >= sourceStack.getCount()) {
            minecraft.gameMode.handleContainerInput(menu.containerId, sourceSlot, 0, ContainerInput.QUICK_MOVE, minecraft.player);
            return true;
        }

        click(minecraft, menu, sourceSlot, 0);
        int placed = 0;
        for (int slotIndex = containerSlots; slotIndex < menu.slots.size() && placed < amount; slotIndex++) {
            Slot slot = menu.slots.get(slotIndex);
            // canPlaceOne is rechecked before each right-click, so a slot that fills moves the
            // loop on to the next slot. The loop also stops if the cursor runs empty.
            while (placed < amount && canPlaceOne(slot, sourceStack) && !menu.getCarried().isEmpty()) {
                click(minecraft, menu, slotIndex, 1);
                placed++;
            }
        }
        // Left-clicking the source returns whatever is left on the cursor.
        if (!menu.getCarried().isEmpty()) {
            click(minecraft, menu, sourceSlot, 0);
        }
        return placed > 0;
    }

    /**
     * Sums the room across player slots that accept the item: a full max stack per empty slot plus
     * the headroom in matching stacks. Example: max 64, one empty slot and a matching stack of 40
     * → 64 + 24 = 88.
     */
    private static int inventoryCapacity(AbstractContainerMenu menu, int containerSlots, ItemStack stack) {
        int capacity = 0;
        for (int slotIndex = containerSlots; slotIndex < menu.slots.size(); slotIndex++) {
            Slot slot = menu.slots.get(slotIndex);
            if (!slot.mayPlace(stack)) continue;
            ItemStack existing = slot.getItem();
            if (existing.isEmpty()) {
                capacity += stack.getMaxStackSize();
            } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                capacity += Math.max(0, stack.getMaxStackSize() - existing.getCount());
            }
        }
        return capacity;
    }

    private static boolean canPlaceOne(Slot slot, ItemStack stack) {
        if (!slot.mayPlace(stack)) return false;
        ItemStack existing = slot.getItem();
        return existing.isEmpty()
                || ItemStack.isSameItemSameComponents(existing, stack) && existing.getCount() < existing.getMaxStackSize();
    }

    /**
     * In PICKUP mode button 0 is a left click, which takes or drops the whole stack, and button 1
     * is a right click, which places one item.
     */
    private static void click(Minecraft minecraft, AbstractContainerMenu menu, int slot, int button) {
        minecraft.gameMode.handleContainerInput(menu.containerId, slot, button, ContainerInput.PICKUP, minecraft.player);
    }

    /**
     * Cleared state makes the next open container count as new and unthrottled.
     */
    private static void reset() {
        lastContainerId = -1;
        lastPullAt = 0;
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase(Locale.ROOT);
    }
}
