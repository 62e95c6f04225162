// Stand-in (stubs/) for the game's Ingredient: the items one recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public final class Ingredient {
    private final List<Item> items;

    /**
     * No check for an empty list here, unlike the game's Ingredient, which throws when given no
     * items.
     */
    private Ingredient(List<Item> items) {
        this.items = List.copyOf(items);
    }

    /** Stand-in: item ids separated by '|', e.g. "minecraft:oak_planks|minecraft:birch_planks". */
    public static Ingredient of(String ids) {
        List<Item> items = new ArrayList<>();
        for (String id : ids.split("\\|")) {
            if (!id.isBlank()) {
                items.add(BuiltInRegistries.ITEM.getValue(Identifier.parse(id.trim())));
            }
        }
        return new Ingredient(items);
    }

    public Stream<Holder<Item>> items() {
        return items.stream().map(BuiltInRegistries.ITEM::wrapAsHolder);
    }

    public boolean test(ItemStack stack) {
        return !stack.isEmpty() && items.contains(stack.getItem());
    }

    /**
     * The game shows every accepted item (or the tag), while this stub shows only the first.
     */
    public SlotDisplay display() {
        return items.isEmpty() ? SlotDisplay.Empty.INSTANCE : new SlotDisplay.ItemStackSlotDisplay(new ItemStack(items.get(0)));
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
