// Stand-in (stubs/) launcher extension for the backpack mod: using a backpack item opens its screen on the item's contents.
package net.p3pp3rf1y.sophisticatedbackpacks.standin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.p3pp3rf1y.sophisticatedbackpacks.client.gui.BackpackScreen;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;

import standin.WorldExtension;

public final class BackpackWorldExtension implements WorldExtension {
    /**
     * Every backpack item gets 27 slots in this stub, unlike the backpack mod, whose larger
     * backpack tiers hold more slots.
     */
    private static final int SIZE = 27;

    /** Items "sophisticatedbackpacks:*backpack": 27 slots loaded from the stack's "contents" and written back on every change. */
    @Override
    public boolean useItem(ItemStack backpack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(backpack.getItem());
        if (!id.getNamespace().equals("sophisticatedbackpacks") || !id.getPath().endsWith("backpack")) return false;
        SimpleContainer storage = new SimpleContainer(SIZE) {
            @Override
            public void setItem(int slot, ItemStack stack) {
                super.setItem(slot, stack);
                List<ItemStack> items = new ArrayList<>();
                for (int i = 0; i < getContainerSize(); i++) items.add(getItem(i));
                backpack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
            }
        };
        ItemContainerContents contents = backpack.get(DataComponents.CONTAINER);
        if (contents != null) {
            NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
            contents.copyInto(items);
            for (int i = 0; i < SIZE; i++) storage.setItem(i, items.get(i));
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        player.openMenu(new SimpleMenuProvider((containerId, inventory, user) -> new BackpackContainer(containerId, inventory, storage),
                backpack.getHoverName()));
        minecraft.setScreen(new BackpackScreen((BackpackContainer) player.containerMenu, player.getInventory(), backpack.getHoverName()));
        return true;
    }
}
