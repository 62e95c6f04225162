// Stand-in (stubs/) for Create's BigItemStack: an item with a count that may exceed a stack (only the members this project calls).
package com.simibubi.create.content.logistics;

import net.minecraft.world.item.ItemStack;

public class BigItemStack {
    /** Counts at or above this stand for an endless supply. */
    public static final int INF = 1_000_000_000;

    public ItemStack stack;
    public int count;

    public BigItemStack(ItemStack stack, int count) {
        this.stack = stack;
        this.count = count;
    }

    public boolean isInfinite() {
        return count >= INF;
    }

    @Override
    public String toString() {
        return count + " x " + stack;
    }
}
