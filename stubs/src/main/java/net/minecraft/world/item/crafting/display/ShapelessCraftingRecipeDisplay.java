// Stand-in (stubs/) for the game's ShapelessCraftingRecipeDisplay: ingredients in any grid position.
package net.minecraft.world.item.crafting.display;

import java.util.List;

/**
 * Lacks the game's craftingStation component.
 */
public record ShapelessCraftingRecipeDisplay(List<SlotDisplay> ingredients, SlotDisplay result) implements RecipeDisplay {
}
