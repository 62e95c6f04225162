// Stand-in (stubs/) for the game's SelectableRecipe: a recipe button of the stonecutter, with what it shows.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public record SelectableRecipe<T extends Recipe<?>>(SlotDisplay optionDisplay, Optional<RecipeHolder<T>> recipe) {
    public record SingleInputEntry<T extends Recipe<?>>(Ingredient input, SelectableRecipe<T> recipe) {
    }

    public record SingleInputSet<T extends Recipe<?>>(List<SingleInputEntry<T>> entries) {
        /** The entries whose input accepts the stack, in order. */
        public SingleInputSet<T> selectByInput(ItemStack stack) {
            return new SingleInputSet<>(entries.stream().filter(entry -> entry.input().test(stack)).toList());
        }

        public boolean isEmpty() {
            return entries.isEmpty();
        }

        public int size() {
            return entries.size();
        }
    }
}
