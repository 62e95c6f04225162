// Stand-in (stubs/) for the game's SingleRecipeInput: the one input stack of a stonecutting recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/**
 * Does not implement RecipeInput here, so it has no getItem or size.
 */
public record SingleRecipeInput(ItemStack item) {
}
