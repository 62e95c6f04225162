// Stand-in (stubs/) for Create's InventorySummary: the stock of a network, one entry per item and components.
package com.simibubi.create.content.logistics.packager;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.logistics.BigItemStack;

import net.minecraft.world.item.ItemStack;

public class InventorySummary {
    private final List<BigItemStack> stacks = new ArrayList<>();

    /** Stand-in: adds count of the stack to the entry of the same item and components (a new entry if none). */
    public void add(ItemStack stack, int count) {
        if (stack.isEmpty() || count <= 0) return;
        for (BigItemStack entry : stacks) {
            if (ItemStack.isSameItemSameComponents(entry.stack, stack)) {
                entry.count = (int) Math.min(BigItemStack.INF, (long) entry.count + count);
                return;
            }
        }
        stacks.add(new BigItemStack(stack.copyWithCount(1), Math.min(count, BigItemStack.INF)));
    }

    public List<BigItemStack> getStacks() {
        return stacks;
    }

    public int getCountOf(ItemStack stack) {
        int count = 0;
        for (BigItemStack entry : stacks) {
            if (ItemStack.isSameItemSameComponents(entry.stack, stack)) count += entry.count;
        }
        return count;
    }
}
