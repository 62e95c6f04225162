// Stand-in (stubs/) for the game's RecipeDisplayId: the number the client and server name a recipe by.
package net.minecraft.world.item.crafting.display;

public record RecipeDisplayId(int index) {
}
