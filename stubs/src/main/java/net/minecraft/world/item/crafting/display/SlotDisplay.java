// Stand-in (stubs/) for the game's SlotDisplay: what one recipe slot shows.
package net.minecraft.world.item.crafting.display;

import java.util.List;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;

/**
 * Only Empty and ItemStackSlotDisplay exist here; the game also has item, tag and composite
 * displays.
 */
public interface SlotDisplay {
    List<ItemStack> resolveForStacks(ContextMap context);

    default ItemStack resolveForFirstStack(ContextMap context) {
        List<ItemStack> stacks = resolveForStacks(context);
        return stacks.isEmpty() ? ItemStack.EMPTY : stacks.get(0);
    }

    /** Shows nothing. */
    enum Empty implements SlotDisplay {
        INSTANCE;

        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return List.of();
        }
    }

    /** Shows one stack. */
    record ItemStackSlotDisplay(ItemStack stack) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return List.of(stack.copy());
        }
    }
}
