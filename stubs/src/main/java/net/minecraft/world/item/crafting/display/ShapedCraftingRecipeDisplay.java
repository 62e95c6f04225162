// Stand-in (stubs/) for the game's ShapedCraftingRecipeDisplay: a grid pattern of width x height slots.
package net.minecraft.world.item.crafting.display;

import java.util.List;

/**
 * Lacks the game's craftingStation component.
 */
public record ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients, SlotDisplay result) implements RecipeDisplay {
}
