// Stand-in (stubs/) for the game's StonecutterRecipe: the result stack its one input item is cut into.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/**
 * Holds no input Ingredient, unlike the game's, which keeps and tests one.
 */
public class StonecutterRecipe implements Recipe<SingleRecipeInput> {
    private final ItemStack result;

    public StonecutterRecipe(ItemStack result) {
        this.result = result;
    }

    public ItemStack assemble(SingleRecipeInput recipeInput) {
        return result.copy();
    }
}
