// Stand-in (stubs/) for the game's StonecutterRecipe: one input item cut into a result stack.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class StonecutterRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient input;
    private final ItemStack result;

    public StonecutterRecipe(Ingredient input, ItemStack result) {
        this.input = input;
        this.result = result;
    }

    public Ingredient input() {
        return input;
    }

    public boolean matches(SingleRecipeInput recipeInput) {
        return input.test(recipeInput.item());
    }

    public ItemStack assemble(SingleRecipeInput recipeInput) {
        return result.copy();
    }
}
