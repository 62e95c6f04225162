// Stand-in (stubs/) for the game's StonecutterRecipeDisplay: one input, one result.
package net.minecraft.world.item.crafting.display;

public record StonecutterRecipeDisplay(SlotDisplay input, SlotDisplay result) implements RecipeDisplay {
}
